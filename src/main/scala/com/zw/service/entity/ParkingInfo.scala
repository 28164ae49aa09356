/*
 * Mutable bean with a vehicle's stop figures in unprefixed, device-prefixed and sensor-prefixed
 * sets. Each set has stop mileage, time, count and location. The vehicle's name, assignment and
 * contact fields sit beside them, and the id is kept as text and as bytes.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One vehicle's daily stop figures (STOPPED_REPORT_yyyyMM). Times are in seconds.
  */
class ParkingInfo extends Serializable {
  @BeanProperty var vehicleId: String = _
  @BeanProperty var vehicleIdInHbase: Array[Byte] = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var assignmentName: String = _
  @BeanProperty var professionalsName: String = _
  @BeanProperty var phone: String = _
  @BeanProperty var stopTime: Long = 0L
  @BeanProperty var stopNumber: Int = 0
  @BeanProperty var stopLocation: String = _
  @BeanProperty var stopMile: Double = 0.0
  @BeanProperty var sensorFlag: Int = 0
  @BeanProperty var deviceStopMile: Double = 0.0
  @BeanProperty var deviceStopTime: Long = 0L
  @BeanProperty var deviceStopNumber: Int = 0
  @BeanProperty var deviceStopLocation: String = _
  @BeanProperty var sensorStopMile: Double = 0.0
  @BeanProperty var sensorStopTime: Long = 0L
  @BeanProperty var sensorStopNumber: Int = 0
  @BeanProperty var sensorStopLocation: String = _
}
