/*
 * Serializable bean for one travel or stop segment. The Scala bean annotations generate Java
 * accessors, so the flag is read through isTravelState and not through getTravelState.
 */
package com.zw.service.entity

import scala.beans.{BeanProperty, BooleanBeanProperty}

/**
 * One travel or stop segment. Times in epoch seconds, travelTime in milliseconds, mileage in km.
 */
class TravelDetail extends Serializable {
  /**
   * Defaults to false, which marks a stop segment.
   */
  @BooleanBeanProperty var travelState: Boolean = false
  @BeanProperty var vehicleId: String = _
  @BeanProperty var vehicleIdHbase: Array[Byte] = _
  @BeanProperty var sensorFlag: Int = 0
  @BeanProperty var startTime: Long = 0L
  @BeanProperty var endTime: Long = 0L
  @BeanProperty var startDateTime: String = _
  @BeanProperty var endDateTime: String = _
  /**
   * A segment from second 100 to second 160 stores 60000 here.
   */
  @BeanProperty var travelTime: Long = 0L
  @BeanProperty var travelTimeStr: String = _
  @BeanProperty var totalGpsMile: Double = 0.0
  @BeanProperty var totalOilWearOne: Double = 0.0
  @BeanProperty var startLocation: String = _
  @BeanProperty var endLocation: String = _
  @BeanProperty var travelNum: Int = 0
}
