/*
 * Serializable bean of one monitor's daily working-hour totals, with generated Java getters and
 * setters.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One monitor's daily working-hour totals for both sensors, in seconds.
  */
class WorkingInfo extends Serializable {
  @BeanProperty var monitorId: String = _
  /**
   * A byte-array id kept beside the string monitorId; the two are set separately.
   */
  @BeanProperty var monitorIdInHbase: Array[Byte] = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var orgName: String = _
  /**
   * Fields ending in One belong to the first sensor and fields ending in Two to the second; each
   * starts at zero.
   */
  @BeanProperty var workTimeOne: Long = 0L
  @BeanProperty var stopTimeOne: Long = 0L
  @BeanProperty var awaitTimeOne: Long = 0L
  @BeanProperty var stopMoveTimeOne: Long = 0L
  @BeanProperty var workTimeTwo: Long = 0L
  @BeanProperty var stopTimeTwo: Long = 0L
  @BeanProperty var awaitTimeTwo: Long = 0L
  @BeanProperty var stopMoveTimeTwo: Long = 0L
}
