package com.zw.service.transform.newapi.onlinemonthreport

object OnlineMonthReportSql {

  /**
    * All three %s are the day column, e.g. DAY5; it holds the online minutes of that day.
    */
  val monitorSql: String = "INSERT INTO MONITOR_ONLINE_MONTH(MONTH,MONITOR_ID,GROUP_NAME,PLATE_COLOR,VEHICLE_TYPE," +
    "MONITOR_NAME,%s) VALUES(?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE GROUP_NAME = VALUES(GROUP_NAME)," +
    "PLATE_COLOR = VALUES(PLATE_COLOR),VEHICLE_TYPE = VALUES(VEHICLE_TYPE),MONITOR_NAME = VALUES(MONITOR_NAME)," +
    "%s = VALUES(%s)"

  val groupSql: String = "INSERT INTO GROUP_ONLINE_MONTH(MONTH,GROUP_ID,GROUP_NAME,%s) VALUES(?,?,?,?) " +
    "ON DUPLICATE KEY UPDATE GROUP_NAME = VALUES(GROUP_NAME),%s = VALUES(%s)"

  /**
    * The three codes are the province id and the two halves of the 4-character city id.
    */
  val areaSql: String = "INSERT INTO AREA_ONLINE_MONTH(MONTH,PROVINCE_ID,CITY_ID,COUNTY_ID,PROVINCE,CITY,COUNTY,%s) " +
    "VALUES(?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE PROVINCE = VALUES(PROVINCE),CITY = VALUES(CITY)," +
    "COUNTY = VALUES(COUNTY),%s = VALUES(%s)"
}
