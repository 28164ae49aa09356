/*
 * Serializable bean of per-sensor threshold settings with generated Java getters and setters;
 * every numeric field starts at zero.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

class WorkSensorThresholdInfo extends Serializable {
  @BeanProperty var vcId: String = _
  @BeanProperty var sensorId: String = _
  @BeanProperty var baudCnt: Int = 0
  @BeanProperty var buadThreshold: Double = 0.0
  @BeanProperty var speedThreshold: Double = 0.0
  @BeanProperty var detectionMode: Int = 0
  @BeanProperty var sensorOutId: Int = 0
}
