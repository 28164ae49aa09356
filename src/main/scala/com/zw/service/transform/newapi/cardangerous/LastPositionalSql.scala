package com.zw.service.transform.newapi.cardangerous

object LastPositionalSql {

  /** Last valid location of a vehicle per DAY (epoch seconds), keyed by (DAY, MONITOR_ID). */
  val saveMysql: String = "INSERT INTO LAST_VALID_LOCATION_OFFLINE(DAY,MONITOR_ID,MONITOR_NAME,LAST_LOCATION,LAST_TIME,LAST_SPEED) " +
    "VALUES(?,?,?,?,?,?) ON DUPLICATE KEY UPDATE MONITOR_NAME = VALUES(MONITOR_NAME),LAST_LOCATION = VALUES(LAST_LOCATION)," +
    "LAST_TIME = VALUES(LAST_TIME),LAST_SPEED = VALUES(LAST_SPEED)"
}
