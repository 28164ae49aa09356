/*
 * Mutable bean for a vehicle's daily travel figures, in unprefixed, sensor-prefixed and
 * device-prefixed sets. Each set has mileage, travel time and travel count. sensorFlag and the
 * totals sit alongside, and the id is kept as text and as bytes.
 */
package com.zw.platform.domain.reportManagement

import scala.beans.BeanProperty

/**
  * One vehicle's daily travel figures (TRAVLLED_DISTANCE_REPORT_yyyyMM). Times are in seconds.
  */
class MileageReport extends Serializable {
  @BeanProperty var vehicleId: String = _
  @BeanProperty var vehicleIdHbase: Array[Byte] = _
  @BeanProperty var mileage: Double = 0.0
  @BeanProperty var totalMileage: Double = 0.0
  @BeanProperty var totalGpsMile: Double = 0.0
  @BeanProperty var totalOilWearOne: Double = 0.0
  @BeanProperty var travelTime: Long = 0L
  @BeanProperty var travelNum: Int = 0
  @BeanProperty var sensorFlag: Int = 0
  @BeanProperty var sensorMile: Double = 0.0
  @BeanProperty var sensorTravelTime: Long = 0L
  @BeanProperty var sensorTravelNum: Int = 0
  @BeanProperty var deviceMile: Double = 0.0
  @BeanProperty var deviceTravelTime: Long = 0L
  @BeanProperty var deviceTravelNum: Int = 0
}
