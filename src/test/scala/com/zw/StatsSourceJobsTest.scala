/*
 * Runs each statistics source by class name against the shared fixture database, then reads the
 * written rows back through select and compares whole rows in column order. Monitor ids come from
 * id, and daySec, month and monthSec pick the day and month tables and keys. Some tests need an
 * order inside them: the cleanup source runs before the dynamic monitor source, and monitor
 * statistics are written before group statistics read them. The missing-table test renames a day
 * table and restores it in finally, so later tests still find it.
 */
package com.zw

import com.zw.JobFixture._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Jobs 25 to 36 (shared/jobs.md), the sources that write their own statistics, each started as `main` starts it, on
 * the fixture (files *-jobs25to36.*: monitors 901 and 902 of org9a, 903 and 904 of org9b).
 */
class StatsSourceJobsTest {
  private val pkg = "com.zw.service.source.newapi."
  /**
   * Pads the number to three digits at the end of the last group, so id(901) ends in 000000000901.
   */
  private def id(n: Int) = f"00000000-0000-0000-0000-000000000$n%03d"
  private val (m1, m2, m3, m4) = (id(901), id(902), id(903), id(904))
  /**
   * Start of the month of day, in seconds; it is the key of the MONTH and month-level DAY columns.
   */
  private val monthSec = day.withDayOfMonth(1).getMillis / 1000

  /** The rows of `SELECT cols FROM rest`, values in the order of cols, doubles rounded to two decimals. */
  private def select(cols: String, rest: String, args: Any*): Seq[Seq[Any]] =
    // Row keys are column names with backquotes removed and upper-cased, so `RANK` is read as
    // RANK.
    query(s"SELECT $cols FROM $rest", args: _*).map(r => cols.split(",").toSeq.map(c => r(c.trim.replace("`", "")
      .toUpperCase) match {
      // Rounds to two decimals, e.g. 20.634 gives round(2063.4) / 100.0 = 20.63, so rates compare
      // exactly.
      case d: java.lang.Double => math.round(d * 100) / 100.0
      case v => v
    }))

  @Test def dynamicMonitorRewritesTheDayAfterItIsCleared(): Unit = {
    run(pkg + "DeleteMysqlDataSource")
    // After the cleanup source, m3's only row is the one for the previous day.
    assertEquals(Seq(Seq(daySec - 86400)), select("time", "zw_s_orgnization_alarms WHERE vid = ?", m3))
    run(pkg + "dynamicmonitor.DynamicMonitorSource")
    val cols = "vid,oid,pos_first,pos_last,device_status,msg_num,alarm_handled,alarm_all,alarm_speed,alarm_tired," +
      "alarm_line,alarm_dawn,alarm_camera,alarm_other"
    // m3 gets no row for the day while m1 and m4 do. m1's alarm_all of 7 is the sum of its six
    // typed counts, 2+1+1+1+1+1. Its first and last positions fall 8.5 and 16.5 hours after
    // daySec.
    assertEquals(Seq(Seq(m1, "org9a", daySec + 30600, daySec + 59400, 1, 1, 2, 7, 2, 1, 1, 1, 1, 1),
      Seq(m4, "org9b", daySec + 36000, daySec + 36360, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)),
      select(cols, "zw_s_orgnization_alarms WHERE time = ? AND vid IN (?, ?, ?) ORDER BY vid", daySec, m1, m3, m4))
  }

  @Test def failureFlagCountsUnflaggedForwardedAlarmsPerGroup(): Unit = {
    run(pkg + "failureflagstats.FailureFlagStatsSource")
    assertEquals(Seq(Seq("OrgNine", 1, 1, 1, 2, 2, 1, 1)), select("GROUP_NAME,LINE_DEVIATE,NOT_FOLLOW_LINE,OUT_AREA," +
      "ENTER_AREA,OVER_SPEED,DRIVER_IDENTITY,FATIGUE", "GROUP_FAILURE_ALARM_STATS WHERE DAY = ? AND GROUP_ID = 'org9a'",
      daySec))
  }

  @Test def falseAlarmsAreSplitByTypePerHandler(): Unit = {
    run(pkg + "falsealarmstats.FalseAlarmStatsSource")
    // deal9a: "1,2", "3", "11" (no listed code), "4,6"; a blank handler is left out.
    assertEquals(Seq(Seq("deal9a", "Zhang9", 1, 1, 1, 1, 1), Seq("deal9b", "Li9", 0, 1, 0, 0, 1)),
      select("DEAL_ID,DEAL_NAME,TIRED,DISTRACTION,EXCEPTION,CRASH,INTENSE_DRIVING",
        s"FALSE_ALARM_STATS_$month WHERE DAY = ? AND DEAL_ID IN ('', 'deal9a', 'deal9b') ORDER BY DEAL_ID", daySec))
  }

  @Test def groupStatisticsFollowMonitorStatistics(): Unit = {
    run(pkg + "monitorinfostats.MonitorInfoStatsSource")
    // Rates are percentages of the columns beside them: m1 passes 8 of 9 positions (88.89), and
    // m4's full-track mileage of 11120.2 out of 13344.24 gives 83.33.
    assertEquals(Seq(
      Seq(m1, "org9a", 1, 1, 1, 14011.42, 2891.24, 20.63, 9, 8, 88.89, 2, 3, 120),
      Seq(m2, "org9a", 0, 1, 0, 0.0, 0.0, 0.0, 0, 0, 0.0, 0, 0, 0),
      Seq(m4, "org9b", 1, 1, 1, 13344.24, 11120.2, 83.33, 7, 7, 100.0, 0, 0, 0)),
      select("MONITOR_ID,GROUP_ID,ACCESS_STATUS,OPERATION,UPLINE_STATUS,TRACK_TOTAL_MILE,TRACK_TOTAL_MILE_FULL," +
        "TRACK_FULL_RATE,POSITIONAL_NUM,POSITIONAL_PASS_NUM,POSITIONAL_PASS_RATE,DRIFT_NUM,OVER_SPEED_NUM," +
        "FATIGUE_DURATION",
        s"MONITOR_INFO_STATS_$month WHERE DAY = ? AND MONITOR_ID IN (?, ?, ?) ORDER BY MONITOR_ID", daySec, m1, m2, m4))
    run(pkg + "groupinfostats.GroupInfoStatsSource")
    val cols = "GROUP_ID,MONITOR_NUM,GROUP_NAME,ACCESS_NUM,UPLINE_NUM,ACCESS_RATE,UPLINE_RATE,TRACK_FULL_RATE," +
      "POSITIONAL_PASS_RATE,DRIFT_RATE,OVER_SPEED_NUM,FATIGUE_DURATION"
    // org9a has 2 monitors, 1 accessed and 1 online, which gives 50.0 and 50.0. Its track-full and
    // pass rates, overspeed count of 3 and fatigue of 120 equal m1's row.
    assertEquals(Seq(Seq("org9a", 2, "OrgNine", 1, 1, 50.0, 50.0, 20.63, 88.89, 100.0, 3, 120),
      Seq("org9b", 2, "OrgNineB", 2, 1, 100.0, 50.0, 83.33, 100.0, 0.0, 0, 0)),
      select(cols, s"GROUP_INFO_STATS_$month WHERE DAY = ? AND GROUP_ID LIKE 'org9%' ORDER BY GROUP_ID", daySec))
    // The month: counts and name of the latest day, averaged rates, summed overspeed and fatigue (the day before is
    // in the fixture).
    assertEquals(Seq(Seq("org9a", 2, "OrgNine", 1, 1, 45.0, 35.0, 15.32, 49.45, 50.0, 5, 150)),
      select(cols, "GROUP_INFO_STATS_MONTH WHERE MONTH = ? AND GROUP_ID = 'org9a'", monthSec))
  }

  @Test def groupStatisticsFailOnAMissingDayTableAndReleaseTheConnection(): Unit = {
    // Hides this month's group day table under another name, so the source's work on it fails.
    update(s"RENAME TABLE GROUP_INFO_STATS_$month TO GROUP_INFO_STATS_OFF")
    // Taken after the rename and before the run; a higher count afterwards would mean the failed
    // run kept a connection.
    val before = connections()
    try assertThrows(classOf[Exception], () => run(pkg + "groupinfostats.GroupInfoStatsSource"))
    finally update(s"RENAME TABLE GROUP_INFO_STATS_OFF TO GROUP_INFO_STATS_$month")
    assertTrue(connections() <= before, "the failed run leaves no MySQL connection open")
  }

  @Test def passPointsAreCountedPerMonitorAndGroup(): Unit = {
    run(pkg + "passpointstats.PassPointStatsSource")
    assertEquals(Seq(Seq(m1, "pass9a", "PassA", 2), Seq(m1, "pass9b", "PassB", 1), Seq(m2, "pass9a", "PassA", 1)),
      select("MONITOR_ID,PASS_ID,PASS_NAME,PASS_NUM", "MONITOR_PASS_POINT_STATS WHERE DAY = ? AND " +
        "MONITOR_ID IN (?, ?) ORDER BY MONITOR_ID, PASS_ID", daySec, m1, m2))
    // Group counts add up their monitors: pass9a is 2 from m1 plus 1 from m2, which gives 3.
    assertEquals(Seq(Seq("OrgNine", "pass9a", 3), Seq("OrgNine", "pass9b", 1)), select("GROUP_NAME,PASS_ID,PASS_NUM",
      "GROUP_PASS_POINT_STATS WHERE DAY = ? AND GROUP_ID = 'org9a' ORDER BY PASS_ID", daySec))
  }

  @Test def platformLinksAreOnlineFromTheirLastStateAndRecords(): Unit = {
    run(pkg + "platconnectstats.PlatConnectStatsSource")
    // Creation time in milliseconds, 50400 s (14 h) before daySec, while DAY stays in seconds.
    val created = (daySec - 50400) * 1000
    // Each link splits 86400 s into online and interrupted time, and ONLINE_RATE is online time
    // over 86400: 82800 gives 95.83 and 14400 gives 16.67.
    assertEquals(Seq(
      Seq("plat9a", 1, "PlatNineA", created, 82800, 1, 3600, 95.83),
      Seq("plat9a", 2, "PlatNineA", created, 86400, 0, 0, 100.0),
      Seq("plat9b", 1, "PlatNineB", created, 14400, 1, 72000, 16.67),
      Seq("plat9b", 2, "PlatNineB", created, 0, 1, 86400, 0.0)),
      select("PLATFORM_ID,LINK_TYPE,PLATFORM_NAME,CREATE_TIME,ONLINE_DURATION,INTERRUPT_NUM,INTERRUPT_DURATION," +
        "ONLINE_RATE", s"PLAT_CONNECT_STATS_DAY_$month WHERE DAY = ? AND PLATFORM_ID LIKE 'plat9%' " +
        "ORDER BY PLATFORM_ID, LINK_TYPE", daySec))
    // The month row covers 2 days: 126009 + 46791 = 172800 = 2 × 86400, and 126009 / 172800 gives
    // 72.92.
    assertEquals(Seq(Seq("PlatNineA", 2, 126009, 3, 46791, 72.92)), select("PLATFORM_NAME,STATS_DAYS,ONLINE_DURATION," +
      "INTERRUPT_NUM,INTERRUPT_DURATION,ONLINE_RATE", "PLAT_CONNECT_STATS_MONTH WHERE MONTH = ? AND PLATFORM_ID = " +
      "'plat9a' AND LINK_TYPE = 1", monthSec))
  }

  @Test def scheduledWorkIsCountedInTheItemsOnly(): Unit = {
    // The 1200 s of work is the three listed segments, 10 + 5 + 5 minutes.
    run(pkg + "scheduled.ScheduledNewSource")
    // Items 08:00-10:00 and 14:00-16:00 (both started, so 14400 s planned); segments split by a gap over 600 s and
    // by leaving the fence.
    assertEquals(Seq(Seq(m1, daySec, "京A00901", "OrgNine", "GroupNine",
      "08:30:00 ~ 08:40:00;09:00:00 ~ 09:05:00;14:30:00 ~ 14:35:00;", 1200, 14400, 9.0)),
      select("MONITOR_ID,DAY,MONITOR_NAME,GROUP_NAME,ASSIGNMENT_NAME,ACTUAL_WORKING_PERIOD,ACTUAL_WORKING_DURATION," +
        "SHOULD_WORK_DURATION,DAY_EFFECTIVE_MILEAGE", s"SCHEDULED_REPORT_$month WHERE SCHEDULED_INFO_ID = 'sched9a'"))
  }

  @Test def sichuanOverspeedMonthSumsAndRanks(): Unit = {
    run(pkg + "sichuan.report.SiChuanOverspeedMonthStatSource")
    val counts = "CNT_SUM,CNT_P_20_T_5,CNT_P_20_T_10,CNT_P_20_T_MAX,CNT_P_50_T_5,CNT_P_50_T_10,CNT_P_50_T_MAX," +
      "CNT_P_MAX_5,CNT_P_MAX_10,CNT_P_MAX_T_MAX,`RANK`"
    // m1's CNT_SUM of 5 is made up of 3 in CNT_P_20_T_5, 1 in CNT_P_50_T_10 and 1 in
    // CNT_P_MAX_T_MAX.
    val m1Row = Seq(m1, "org9a", "OrgNine", 5, 3, 0, 0, 0, 1, 0, 0, 0, 1, 1)
    // RANK orders monitors across both organisations by CNT_SUM, largest first: the sums 5, 4 and
    // 1 rank 1, 2 and 3.
    assertEquals(Seq(m1Row, Seq(m2, "org9a", "OrgNine", 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 2),
      Seq(m3, "org9b", "OrgNineB", 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 3)),
      select("MONITOR_ID,ORG_ID,ORG_NAME," + counts, "OVERSPEED_MONITOR_MONTH WHERE DAY = ? AND " +
        "MONITOR_ID IN (?, ?, ?) ORDER BY MONITOR_ID", monthSec, m1, m2, m3))
    assertEquals(Seq(m1Row), select("MONITOR_ID,ORG_ID,ORG_NAME," + counts, "OVERSPEED_MONITOR_MONTH_BY_ORG WHERE " +
      "DAY = ? AND ORG_ID = 'org9a' AND MONITOR_ID = ?", monthSec, m1))
    // Organisation rows add up each bucket of their monitors (org9a: 5 + 4 = 9) and end with
    // CNT_MONITOR; org9a's 9 ranks above org9b's 1.
    assertEquals(Seq(Seq("org9a", "OrgNine", 9, 3, 4, 0, 0, 1, 0, 0, 0, 1, 1, 2),
      Seq("org9b", "OrgNineB", 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 1)),
      select("ORG_ID,ORG_NAME," + counts + ",CNT_MONITOR",
        "OVERSPEED_ORG_MONTH WHERE DAY = ? AND ORG_ID LIKE 'org9%' ORDER BY ORG_ID", monthSec))
  }

  @Test def sichuanTireMonthSumsAndRanks(): Unit = {
    run(pkg + "sichuan.report.SiChuanTireMonthStatSource")
    val counts = "CNT_SUM,CNT_DAY,CNT_NIGHT,CNT_ACC,`RANK`,TIRE_TIME"
    // CNT_SUM is CNT_DAY plus CNT_NIGHT (m1: 1 + 2 = 3); m3's 4 ranks 1 and m1's 3 ranks 2.
    assertEquals(Seq(Seq(m1, "org9a", 3, 1, 2, 1, 2, 900), Seq(m3, "org9b", 4, 4, 0, 0, 1, 1200)),
      select("MONITOR_ID,ORG_ID," + counts, "TIRE_MONITOR_MONTH WHERE DAY = ? AND MONITOR_ID IN (?, ?) ORDER BY " +
        "MONITOR_ID", monthSec, m1, m3))
    // The by-org row keeps m1's overall RANK of 2, though it is the only org9a row returned.
    assertEquals(Seq(Seq(m1, "OrgNine", 3, 1, 2, 1, 2, 900)), select("MONITOR_ID,ORG_NAME," + counts,
      "TIRE_MONITOR_MONTH_BY_ORG WHERE DAY = ? AND ORG_ID = 'org9a'", monthSec))
    // org9a's CNT_MONITOR is 1, not its two monitors; org9b's 4 ranks above org9a's 3.
    assertEquals(Seq(Seq("org9a", 3, 1, 2, 1, 2, 1, 900), Seq("org9b", 4, 4, 0, 0, 1, 1, 1200)),
      select("ORG_ID,CNT_SUM,CNT_DAY,CNT_NIGHT,CNT_ACC,`RANK`,CNT_MONITOR,TIRE_TIME",
        "TIRE_ORG_MONTH WHERE DAY = ? AND ORG_ID LIKE 'org9%' ORDER BY ORG_ID", monthSec))
  }

  @Test def terminalFailuresAreCountedPerMonitor(): Unit = {
    run(pkg + "terminalfailurestats.TerminalFailureStatsSource")
    // The pattern matches ids whose last group ends in 9 followed by two more characters, i.e. 900
    // to 999; only m1 and m3 have rows.
    assertEquals(Seq(Seq(m1, "京A00901", "D901", "TM9", "OrgNine", 1, "T9", 2),
      Seq(m3, "京A00903", "D903", "TM9", "OrgNineB", 3, "T3", 1)),
      select("MONITOR_ID,MONITOR_NAME,DEVICE_NUMBER,TERMINAL_MANUFACTURER,GROUP_NAME,DEVICE_TYPE,TERMINAL_TYPE," +
        "FAILURE_NUM",
        s"TERMINAL_FAILURE_STATS_$month WHERE DAY = ? AND MONITOR_ID LIKE '%0000009__' ORDER BY MONITOR_ID", daySec))
  }
}
