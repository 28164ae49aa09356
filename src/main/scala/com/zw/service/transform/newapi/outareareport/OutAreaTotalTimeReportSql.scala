/*
 * Holds the upsert for the monthly leave-area table; a rerun with the same key overwrites IS_OUT
 * and OUT_TIME.
 */
package com.zw.service.transform.newapi.outareareport

object OutAreaTotalTimeReportSql {

  /**
    * %s is the yyyyMM table suffix.
    */
  val saveMysql: String = "INSERT INTO LEAVE_AREA_TIME_REPORT_%s(MONITOR_ID,DAY,IS_OUT,OUT_TIME) VALUES(?,?,?,?) " +
    "ON DUPLICATE KEY UPDATE IS_OUT = VALUES(IS_OUT),OUT_TIME = VALUES(OUT_TIME)"
}
