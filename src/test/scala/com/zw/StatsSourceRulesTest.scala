package com.zw

import java.time.{LocalDate, ZoneOffset}

import com.zw.service.entity.{PlatformConnectInfo, PlatformInfo, Positional, ScheduledItemInfo, ScheduledStatInfo}
import com.zw.service.source.newapi.platconnectstats.PlatConnectStatsSource
import com.zw.service.source.newapi.scheduled.ScheduledNewSource
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Rules under jobs 32 and 33 that their job tests do not reach.
 */
class StatsSourceRulesTest {

  @Test def platformLinkSpans(): Unit = {
    val source = new PlatConnectStatsSource
    source.time = new DateTime(2024, 3, 5, 0, 0)
    val d = source.time.getMillis / 1000
    def link(t: Long, status: Int) = new PlatformConnectInfo(d + t, "p", "P", 1, status, 1)
    def stats(last: Option[PlatformConnectInfo], records: Option[Seq[PlatformConnectInfo]]): Seq[Any] = {
      val s = source.statsPlatConnect(1, new PlatformInfo("p", "P", null), last.map("p_1" -> _).toMap,
        records.map(r => (r, Nil)))
      Seq(s.getOnlineDuration, s.getInterruptNum, s.getInterruptDuration, s.getOnlineRate)
    }
    // Records out of order: a second connect keeps the first start, a second disconnect only counts; the last
    // connect stays online to midnight. 4000 + 6400 s online.
    assertEquals(Seq(10400, 2, 76000, 12.04),
      stats(None, Some(Seq(link(80000, 1), link(5000, 0), link(1000, 1), link(6000, 0), link(2000, 1)))))
    // No record that day: online all day only if the last connect came before midnight.
    assertEquals(Seq(86400, 0, 0, 100.0), stats(Some(link(-1, 1)), None))
    assertEquals(Seq(0, 1, 86400, 0.0), stats(Some(link(0, 1)), None))
  }

  @Test def scheduleItemsAreWalkedInOrder(): Unit = {
    val source = new ScheduledNewSource
    val day = "2024-03-05"
    val base = LocalDate.parse(day).atStartOfDay.toEpochSecond(ZoneOffset.ofHours(8))
    def at(hour: Double) = { val p = new Positional; p.setVtime(base + (hour * 3600).toLong); p }
    val items = new java.util.ArrayList[ScheduledItemInfo]
    Seq("08:00" -> "10:00", "11:00" -> "12:00", "14:00" -> "16:00").foreach(t => {
      val item = new ScheduledItemInfo; item.setStartTime(t._1); item.setEndTime(t._2); items.add(item)
    })
    val stat = new ScheduledStatInfo
    source.startStat(day, items.get(0), stat)
    assertFalse(source.judgmentWorkTime(at(7), stat, items, day))
    // 15:00 passes two items: all three are planned.
    assertTrue(source.judgmentWorkTime(at(15), stat, items, day))
    assertEquals((2, 18000L), (stat.getPoint, stat.getShouldWorkDuration))
    // Past the last item: the open segment is closed and every later position is outside work time.
    stat.setFirstTime(base + 15 * 3600); stat.setLastTime(base + 15 * 3600 + 1800)
    stat.setFirstMile(10.0); stat.setLastMile(12.5)
    assertFalse(source.judgmentWorkTime(at(17), stat, items, day))
    assertFalse(source.judgmentWorkTime(at(9), stat, items, day))
    assertEquals(Seq(true, "15:00:00 ~ 15:30:00;", 1800L, 2.5, null, 18000L), Seq(stat.isStatEnd,
      stat.getActualWorkingPeriod.toString, stat.getActualWorkingDuration, stat.getDayEffectiveMileage,
      stat.getFirstTime, stat.getShouldWorkDuration))
  }
}
