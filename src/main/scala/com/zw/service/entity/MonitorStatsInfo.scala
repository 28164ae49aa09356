/*
 * Mutable bean with one monitor's daily statistics: identity and group, status flags, track
 * mileage and full rate, position counts and pass rate, and drift and overspeed counts. Numbers
 * start at zero.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One monitor's daily statistics, written to MONITOR_INFO_STATS_yyyyMM.
  */
class MonitorStatsInfo extends Serializable {
  // Epoch seconds of the day start
  @BeanProperty var day: Long = 0L
  /**
   * Raw id bytes; monitorIdStr holds the text form.
   */
  @BeanProperty var monitorId: Array[Byte] = _
  @BeanProperty var monitorIdStr: String = _
  @BeanProperty var monitorName: String = _
  /**
   * Boxed, so it stays null when unset instead of reading as 0.
   */
  @BeanProperty var plateColor: java.lang.Integer = _
  @BeanProperty var groupId: String = _
  @BeanProperty var groupName: String = _
  @BeanProperty var accessStatus: Int = 0
  @BeanProperty var operation: Int = 0
  @BeanProperty var uplineStatus: Int = 0
  @BeanProperty var trackTotalMile: Double = 0.0
  @BeanProperty var trackTotalMileFull: Double = 0.0
  @BeanProperty var trackFullRate: Double = 0.0
  @BeanProperty var positionalNum: Int = 0
  @BeanProperty var positionalPassNum: Int = 0
  @BeanProperty var positionalPassRate: Double = 0.0
  @BeanProperty var driftNum: Int = 0
  @BeanProperty var overSpeedNum: Int = 0
  // Seconds
  @BeanProperty var fatigueDuration: Long = 0L
}
