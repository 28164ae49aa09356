/*
 * Mutable output bean with a vehicle's day figures. It holds alarm and overspeed counts, night and
 * GPS mileage, and online duration and count. Travel and down mileage, time and counts come in
 * unprefixed, device-prefixed and sensor-prefixed sets. Its unprefixed travelTime and downTime are
 * Int, while PositionInfoForm holds them as Double, so copying across needs a conversion.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
 * One row of INTEGRATED_STATISTICS_yyyyMM: a vehicle's day figures.
 */
class IntegratedStatisticsInfo extends Serializable {
  @BeanProperty var alarmTimes: Int = 0
  @BeanProperty var dayTime: Long = 0L
  @BeanProperty var nightTravelMile: Double = 0.0
  @BeanProperty var overSpeedTimes: Int = 0
  @BeanProperty var plateNumber: String = _
  @BeanProperty var vehicleId: String = _
  @BeanProperty var vehicleIdInHbase: Array[Byte] = _
  /**
   * Starts as null, whereas PositionInfoForm starts its firstDataTime as an empty list.
   */
  @BeanProperty var firstDataTime: java.util.List[String] = _
  @BeanProperty var onlineDuration: Long = 0L
  @BeanProperty var onlineCount: Int = 0
  @BeanProperty var gpsMile: Double = 0.0
  @BeanProperty var travelMile: Double = 0.0
  @BeanProperty var travelTime: Int = 0
  @BeanProperty var travelTimes: Int = 0
  @BeanProperty var downMile: Double = 0.0
  @BeanProperty var downTime: Int = 0
  @BeanProperty var downTimes: Int = 0
  @BeanProperty var sensorFlag: Int = 0
  @BeanProperty var deviceMile: Double = 0.0
  @BeanProperty var deviceTravelMile: Double = 0.0
  @BeanProperty var deviceTravelTime: Long = 0L
  @BeanProperty var deviceTravelTimes: Long = 0L
  @BeanProperty var deviceDownMile: Double = 0.0
  @BeanProperty var deviceDownTime: Long = 0L
  @BeanProperty var deviceDownTimes: Long = 0L
  @BeanProperty var sensorMile: Double = 0.0
  @BeanProperty var sensorTravelMile: Double = 0.0
  @BeanProperty var sensorTravelTime: Long = 0L
  @BeanProperty var sensorTravelTimes: Long = 0L
  @BeanProperty var sensorDownMile: Double = 0.0
  @BeanProperty var sensorDownTime: Long = 0L
  @BeanProperty var sensorDownTimes: Long = 0L
}
