package com.zw.ws.common.tablename

/**
 * Prefixes of the Sichuan day tables; the month (yyyyMM) is appended.
 */
object SiChuanReport {
  val overspeedMonitorDayYyyymm: String = "OVERSPEED_MONITOR_DAY_"
  val tireMonitorDayYyyymm: String = "TIRE_MONITOR_DAY_"
}
