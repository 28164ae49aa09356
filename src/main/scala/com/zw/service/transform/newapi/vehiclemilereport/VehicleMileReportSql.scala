package com.zw.service.transform.newapi.vehiclemilereport

object VehicleMileReportSql {

  /**
    * All three %s are the day column, e.g. DAY5; it holds that day's km.
    */
  val saveMysql: String = "INSERT INTO VEHICLE_MILE_MONTH(MONITOR_ID,GROUP_ID,MONTH,GROUP_NAME,PLATE_COLOR,VEHICLE_TYPE," +
    "MONITOR_NAME,%s) VALUES(?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE GROUP_NAME = VALUES(GROUP_NAME)," +
    "PLATE_COLOR = VALUES(PLATE_COLOR),VEHICLE_TYPE = VALUES(VEHICLE_TYPE),MONITOR_NAME = VALUES(MONITOR_NAME)," +
    "%s = VALUES(%s)"
}
