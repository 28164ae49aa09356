/*
 * Serializable bean of one sensor reading at one point, with generated Java getters and setters.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * The working-sensor reading of one point for one sensor.
  */
class WorkStatusData extends Serializable {
  /**
   * Every field starts at zero or null, and nothing here checks that it was set.
   */
  @BeanProperty var vcId: String = _
  @BeanProperty var vcIdBytes: Array[Byte] = _
  @BeanProperty var workType: Long = 0L
  @BeanProperty var workStatus: Int = 0
  @BeanProperty var continueTime: Long = 0L
  @BeanProperty var fluctuateValue: Double = 0.0
  @BeanProperty var checkData: Double = 0.0
  @BeanProperty var speed: Double = 0.0
  @BeanProperty var vtime: Long = 0L
}
