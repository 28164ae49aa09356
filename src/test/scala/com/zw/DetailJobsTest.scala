package com.zw

import com.zw.JobFixture._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Jobs 1 to 12 (shared/jobs.md), each started as `main` starts it, on the fixture. Expected rows are worked out by hand
 * from tdengine-jobs1to12.sql and mysql-jobs1to12.sql (monitors ...0701 to ...0707) and the base monitors.
 */
class DetailJobsTest {
  private val tf = "com.zw.service.transform.newapi."
  private val cd = tf + "cardangerous."
  private val cs = "com.zw.service.source.newapi.cardangerous."
  private def id(n: Int) = f"00000000-0000-0000-0000-000000000$n%03d"
  private val (a, b, c, d, e, f, h) = (id(701), id(702), id(703), id(704), id(705), id(706), id(707))
  private def t(seconds: Long): Long = daySec + seconds

  /** The rows of SELECT cols FROM rest, each as its values joined by "|". */
  private def rows(cols: String, rest: String, args: Any*): Seq[String] =
    query(s"SELECT $cols FROM $rest", args: _*).map(r => cols.split(",").map(n => r(n.trim)).mkString("|"))

  @Test def alarmReportGroupsTheDaysAlarmsByType(): Unit = {
    run(alarms, tf + "alarmreport.AlarmReportTransform")
    val ms = daySec * 1000
    // 0701, type 1: 07:00 (80 km/h, source 0, not pushed, status 2), 08:00 (70, pushed to part, handled), 09:00-09:05
    // (90, pushed to all); the plateless one and the one of the day before do not count. Type 2: one alarm, source 2.
    assertEquals(Seq(
      s"1|京A00701|Grp71|Qian|黄色|0|3|70.0|90.0|240.0|3|${ms + 25200000}|S1|80.0|${ms + 32700000}|E3|90.0|480000|终端报警|1|1|2",
      s"2|京A00701|Grp71|Qian|黄色|0|1|50.0|50.0|50.0|1|${ms + 43200000}|S5|50.0|${ms + 43800000}|E5|50.0|600000||1|0|0"),
      rows("ALARM_TYPE,MONITOR_NAME,ASSIGNMENT_NAME,PROFESSIONALS_NAME,PLATE_COLOR_NAME,MONITOR_TYPE,ALARM_NUMBER,MIN_SPEED," +
        "MAX_SPEED,TOTAL_SPEED,TOTAL_NUM,ALARM_START_TIME,ALARM_START_LOCATION,ALARM_START_SPEED,ALARM_END_TIME," +
        "ALARM_END_LOCATION,ALARM_END_SPEED,DURATION,ALARM_SOURCE,PART,GLOBAL,PROCESSED",
        s"ALARM_INFO_REPORT_$month WHERE DAY = ? AND MONITOR_ID = ? ORDER BY ALARM_TYPE", daySec, a))
    assertEquals(Seq("1|1|平台报警|1|0|1", "2|1|平台报警|0|1|0"), rows("ALARM_TYPE,ALARM_NUMBER,ALARM_SOURCE,PART,GLOBAL,PROCESSED",
      s"ALARM_INFO_REPORT_$month WHERE DAY = ? AND MONITOR_ID = ? ORDER BY ALARM_TYPE", daySec, V2))
  }

  @Test def accStatsSplitAtSwitchOffAndAtSixMinuteGaps(): Unit = {
    run(positions, tf + "accstatsreport.AccStatsReportTransform")
    // 0702: 06:00-06:15 (gaps of 300 and 359 s; 06:15 has status 2, bit 0 off), 07:00 alone (next point 360 s later,
    // no mileage: dropped), 07:06-07:10 open at the last point. V1 reports every 10 minutes: only one-point segments.
    assertEquals(Seq(s"$b|${t(21600)}|${t(22500)}|京B00702|900|6.0|116.0|40.0|116.03|40.0|B0|B3",
      s"$b|${t(25560)}|${t(25800)}|京B00702|240|1.5|116.05|40.0|116.06|40.0|B5|B6"),
      rows("MONITOR_ID,OPEN_TIME,CLOSE_TIME,MONITOR_NAME,DURATION,MILE,OPEN_LONGITUDE,OPEN_LATITUDE,CLOSE_LONGITUDE," +
        "CLOSE_LATITUDE,OPEN_LOCATION,CLOSE_LOCATION", "ACC_STATS_DETAIL WHERE MONITOR_ID IN (?, ?) ORDER BY OPEN_TIME", b, V1))
    assertEquals(Seq("京B00702|Org71|Grp71|2|1140|7.5"), rows("MONITOR_NAME,ORG_NAME,GROUP_NAME,ACC_NUM,DURATION,MILE",
      s"ACC_STATS_DAY_$month WHERE DAY = ? AND MONITOR_ID = ?", daySec, b))
  }

  @Test def lastValidLocationTakesTheLatestFixOrCarriesTheDayBefore(): Unit = {
    // 0709 has only a row of the day before, stored without a speed.
    val g = id(709)
    update("INSERT INTO LAST_VALID_LOCATION_OFFLINE(DAY, MONITOR_ID, MONITOR_NAME, LAST_LOCATION, LAST_TIME, LAST_SPEED) " +
      s"VALUES (${daySec - 86400}, '$g', '京G00709', '118.0,39.0', ${daySec - 1800}, NULL)")
    val before = connections()
    try run(positions, cd + "LastPositionalTransform")
    finally update(s"DELETE FROM LAST_VALID_LOCATION_OFFLINE WHERE MONITOR_ID = '$g' AND DAY < $daySec")
    assertTrue(connections() <= before, "the job leaves no MySQL connection open")
    // V3 has no fix (no satellite count); 0703's 10:45 point has 2 satellites; 0704 has only the day before's row.
    assertEquals(Seq(s"$V1|京A00001|116.55,39.9|${t(34200)}|0.0", s"$V2|沪B00002|121.51,31.23|${t(39900)}|20.0",
      s"$c|京C00703|116.0,40.9|${t(37800)}|60.0", s"$d|京D00704|117.0,39.0|${daySec - 3600}|0.0",
      s"$g|京G00709|118.0,39.0|${daySec - 1800}|null"),
      rows("MONITOR_ID,MONITOR_NAME,LAST_LOCATION,LAST_TIME,LAST_SPEED", "LAST_VALID_LOCATION_OFFLINE WHERE DAY = ? " +
        "AND MONITOR_ID IN (?, ?, ?, ?, ?, ?) ORDER BY MONITOR_ID", daySec, V1, V2, V3, c, d, g))
  }

  @Test def locationInterruptionsThenTheirCount(): Unit = {
    run(positions, cd + "LocationInterruptDetailTransform")
    // 0705's valid fixes 00:05, 00:14:59, 00:24:59, 00:40 (00:32 has 2 satellites): gaps of 300, 599, 600, 901 s and
    // 84000 s to midnight. V3 has no valid fix: the whole day.
    val cols = "MONITOR_ID,START_TIME,END_TIME,INTERRUPT_TIME,MONITOR_NAME,PLATE_COLOR,MONITOR_TYPE,GROUP_NAME,START_LOCATION,END_LOCATION"
    assertEquals(Seq(s"$V3|${t(0)}|${t(86400)}|86400|京C00003|2|货车|OrgOne|null|null",
      s"$e|${t(899)}|${t(1499)}|600|京E00705|2|货车|Org71|117.01,39.0|117.02,39.0",
      s"$e|${t(1499)}|${t(2400)}|901|京E00705|2|货车|Org71|117.02,39.0|117.03,39.0",
      s"$e|${t(2400)}|${t(86400)}|84000|京E00705|2|货车|Org71|117.03,39.0|null"),
      rows(cols, "LOCATION_INTERRUPT_DETAIL WHERE START_TIME >= ? AND MONITOR_ID IN (?, ?) ORDER BY MONITOR_ID, START_TIME",
        daySec, V3, e))
    val before = connections()
    run(cs + "LocationInterruptDetailSource", cd + "LocationStatsInterruptCntTransform")
    assertTrue(connections() <= before, "the jobs leave no MySQL connection open")
    // The fixture's interruption of the day before does not count.
    assertEquals(Seq(s"$V3|1", s"$e|3"), rows("MONITOR_ID,INTERRUPT",
      "LOCATION_STATS_DETAIL WHERE DAY = ? AND MONITOR_ID IN (?, ?) ORDER BY MONITOR_ID", daySec, V3, e))
  }

  @Test def offlineDisplacementsThenTheirCount(): Unit = {
    run(positions, cd + "OfflineDisplaceDetailTransform")
    // 0703: the day before's last fix (22:00, 39.0 N) and the day's fixes 09:00 (39.5), 09:29:59 (40.0), 09:59:59 (40.5),
    // 10:30 (40.9), all at 116.0 E. Displaced: 22:00 -> 09:00 and 09:29:59 -> 09:59:59 (1800 s, half a degree); not
    // 09:00 -> 09:29:59 (1799 s) nor 09:59:59 -> 10:30 (0.4 degree, 44.5 km). V1 and V2 stay near.
    val where = "OFFLINE_DISPLACE_DETAIL WHERE END_TIME >= ? AND MONITOR_ID IN (?, ?, ?) ORDER BY END_TIME"
    assertEquals(Seq(s"$c|${t(32400)}|${daySec - 7200}|10.0|116.0,39.0|116.0,39.5|京C00703|2|货车|Org71|1|正常",
      s"$c|${t(35999)}|${t(34199)}|40.0|116.0,40.0|116.0,40.5|京C00703|2|货车|Org71|1|正常"),
      rows("MONITOR_ID,END_TIME,START_TIME,SPEED,START_LONLAT,END_LONLAT,MONITOR_NAME,PLATE_COLOR,MONITOR_TYPE,GROUP_NAME," +
        "LEVEL,DATA_STATUS", where, daySec, c, V1, V2))
    // Half a degree of a meridian on the code's sphere of radius 6371393 m.
    rows("DISPLACE_MILE", where, daySec, c, V1, V2).foreach(m => assertEquals(6371393 * math.Pi / 360, m.toDouble, 0.01))
    run(cs + "OfflineDisplaceDetailSource", cd + "LocationStatsOfflineDisplaceCntTransform")
    // The fixture's displacement ending the day before does not count.
    assertEquals(Seq("2"), rows("OFFLINE_DISPLACE", "LOCATION_STATS_DETAIL WHERE DAY = ? AND MONITOR_ID = ?", daySec, c))
  }

  @Test def locationValidityCountsBothKindsOfInvalidFix(): Unit = {
    run(positions, cd + "PositionalValidTransform")
    // INVALID: no fix (under 3 satellites or location status not 1); POS_INVALID: flagged invalid; POS_VALID the rest.
    // V2's 10:05 point is both; V3 has no satellite count; 0705's 00:32 has 2 satellites, its 00:40 is flagged.
    // The displacement count the fixture gives 0705 (as job 7 would) stays.
    assertEquals(Seq(s"$V2|沪B00002|1|客车|OrgTwo|4|1|3|1|0", s"$V3|京C00003|2|货车|OrgOne|2|2|2|0|0",
      s"$e|京E00705|2|货车|Org71|5|1|4|1|7"),
      rows("MONITOR_ID,MONITOR_NAME,PLATE_COLOR,MONITOR_TYPE,GROUP_NAME,TOTAL,INVALID,POS_VALID,POS_INVALID,OFFLINE_DISPLACE",
        "LOCATION_STATS_DETAIL WHERE DAY = ? AND MONITOR_ID IN (?, ?, ?) ORDER BY MONITOR_ID", daySec, V2, V3, e))
  }

  @Test def messageIssueCountsBySuccessAndKind(): Unit = {
    run(cs + "MsgIssueSource", cd + "MsgIssueStatTransform")
    // 0706 on the day: manual ok, manual failed, system ok, system failed, type 2 ok, system with status 2.
    assertEquals(Seq("京F00706|2|货车|Org71|3|2|1|1|1|1|6"), rows("MONITOR_NAME,PLATE_COLOR,MONITOR_TYPE,GROUP_NAME,SUCCESS,FAIL," +
      "MANUAL_ISSUE_SUCCESS,MANUAL_ISSUE_FAIL,SYSTEM_ISSUE_SUCCESS,SYSTEM_ISSUE_FAIL,TOTAL",
      s"ISSUE_MESSAGE_STATS_$month WHERE DAY = ? AND MONITOR_ID = ?", daySec, f))
  }

  @Test def videoPollingCountsTheDaysPollsAndSuccesses(): Unit = {
    run(cs + "VideoPollingDetailSource", cd + "VideoPollingStatTransform")
    assertEquals(Seq("京F00706|2|货车|Org71|3|2"), rows("MONITOR_NAME,PLATE_COLOR,MONITOR_TYPE,GROUP_NAME,TOTAL,SUCCESS",
      s"VIDEO_POLLING_STATS_$month WHERE DAY = ? AND MONITOR_ID = ?", daySec, f))
  }

  @Test def energyConsumptionSplitsDrivingAndIdling(): Unit = {
    run(positions, tf + "energy.EnergyConsumptionTransform")
    // 0707: drives from 08:00 (100 km, oil 50); idles 08:10-08:10:59 (59 s, undone by 08:20's driving); idles from
    // 08:30 (speed 5; 120 km, oil 53), confirmed at 08:31 (60 s); drives from 09:00 (120.5, 54); engine off at 09:30
    // (140.5, 56). The 09:15 point has no oil reading and is left out. V1 has no OBD data.
    // Engine 5400 s, idle 1800 s; driving 20 + 20 km, oil 3 + 2; idle 0.5 km, oil 1.
    val cols = "MONITOR_NAME,TOTAL_MILE,TRAVEL_MILE,IDLE_MILE,ENGINE_WORKING_TIME,TRAVEL_TIME,IDLE_TIME,AVG_SPEED," +
      "TRAVEL_AVG_SPEED,OIL_CAPACITY,TRAVEL_OIL_CAPACITY,IDLE_OIL_CAPACITY,KILOMETERS_OIL_WEAR,TRAVEL_KILOMETERS_OIL_WEAR," +
      "IDLE_OIL_WEAR"
    val where = s"ENERGY_CONSUMPTION_STATS_DAY_$month WHERE DAY = ? AND MONITOR_ID IN (?, ?)"
    assertEquals(Seq("京H00707|40.5|40.0|0.5|5400|3600|1800|27.0|40.0|6.0|5.0|1.0|14.81|12.5|2.0"), rows(cols, where, daySec, h, V1))
    // 0708: engine 15 s, idle 10 s (0.3 km, oil 0.2), driving 5 s (0.3 km, oil 0.2). Under 18 s the hours round to
    // 0.00, so both speeds and the idle oil per hour are 0.
    assertEquals(Seq("京H00708|0.6|0.3|0.3|15|5|10|0.0|0.0|0.4|0.2|0.2|66.67|66.67|0.0"),
      rows(cols, where, daySec, id(708), V1))
  }

  @Test def gatherStatusMarksEveryMonitorWithPositions(): Unit = {
    run(positions, "com.zw.service.transform.newapi.gatherstatus.GatherStatusTransform")
    val rows = query(s"SELECT VEHICLE_ID, STATUS FROM GATHER_STATUS_$month WHERE DAY = ? ORDER BY VEHICLE_ID", daySec)
    assertEquals(Seq(V1 -> "1", V2 -> "1", V3 -> "1"),
      rows.filter(r => Seq(V1, V2, V3).contains(r("VEHICLE_ID"))).map(r => r("VEHICLE_ID") -> r("STATUS")))
  }
}
