package com.zw.service.transform.newapi.gatherstatus

object GatherStatusMysql {

  /** Marks a vehicle as gathered on DAY in the month table (%s = yyyyMM), keyed by (VEHICLE_ID, DAY). */
  val saveMysql: String = "INSERT INTO GATHER_STATUS_%s(VEHICLE_ID,DAY,STATUS) VALUES(?,?,?) " +
    "ON DUPLICATE KEY UPDATE STATUS = VALUES(STATUS)"
}
