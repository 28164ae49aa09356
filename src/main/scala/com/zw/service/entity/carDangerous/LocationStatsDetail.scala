/*
 * Serializable bean of one monitor's per-day location counters, with generated Java accessors;
 * every counter starts at zero.
 */
package com.zw.service.entity.carDangerous

import scala.beans.BeanProperty

class LocationStatsDetail extends Serializable {
  @BeanProperty var day: Long = 0L
  @BeanProperty var monitorId: Array[Byte] = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var plateColor: Int = 0
  @BeanProperty var monitorType: String = _
  @BeanProperty var groupName: String = _
  /**
   * These counters are Int, unlike the Long counters of MsgIssueStat.
   */
  @BeanProperty var total: Int = 0
  @BeanProperty var invalid: Int = 0
  @BeanProperty var interrupt: Int = 0
  @BeanProperty var offlineDisplace: Int = 0
  @BeanProperty var posValid: Int = 0
  @BeanProperty var posInvalid: Int = 0
}
