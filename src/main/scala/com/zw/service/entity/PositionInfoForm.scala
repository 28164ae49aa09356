/*
 * Mutable per-vehicle state built up over a day's positions. It holds start and end markers as
 * strings, GPS mileage readings as strings and sensor readings as doubles, and online tracking. It
 * also holds travel and down windows with their running durations and counts, plus the alarm
 * counters. The window start and end strings stay null until a stretch is recorded.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
 * Day accumulator of one vehicle's positions for the integrated statistics.
 * Times of day are datetime strings, gps times epoch seconds, durations seconds.
 */
class PositionInfoForm extends Serializable {
  /**
   * Held as a BigInteger, whereas IntegratedStatisticsInfo holds dayTime as a Long.
   */
  @BeanProperty var dayTime: java.math.BigInteger = _
  @BeanProperty var vehicleId: String = _
  @BeanProperty var vehicleIdInHbase: Array[Byte] = _
  @BeanProperty var plateNumber: String = _
  @BeanProperty var startTime: String = _
  @BeanProperty var endTime: String = _
  /**
   * These mileage readings are strings and must be parsed before any arithmetic; the sensor
   * readings below are already doubles.
   */
  @BeanProperty var lastMileage: String = _
  @BeanProperty var startMileage: String = _
  @BeanProperty var endMileage: String = _
  @BeanProperty var firstOnlineGpsTime: Long = 0L
  @BeanProperty var lastGpsTime: Long = 0L
  @BeanProperty var sensorFlag: Int = 0
  @BeanProperty var sensorLastMile: Double = 0.0
  @BeanProperty var sensorStartMile: Double = 0.0
  @BeanProperty var sensorEndMile: Double = 0.0
  @BeanProperty var onlineCount: Int = 0
  /**
   * Starts as an empty list, not null, so items can be added without a null check. Each instance
   * gets its own list.
   */
  @BeanProperty var firstDataTime: java.util.List[String] = new java.util.ArrayList[String]()
  @BeanProperty var gpsMile: Double = 0.0
  @BeanProperty var deviceMile: Double = 0.0
  @BeanProperty var sensorMile: Double = 0.0
  @BeanProperty var travelTimeStart: String = _
  @BeanProperty var travelTimeEnd: String = _
  /**
   * This is a Double, while the sensor durations below are Long.
   */
  @BeanProperty var travelTime: Double = 0.0
  @BeanProperty var travelTimes: Int = 0
  @BeanProperty var downTimeStart: String = _
  @BeanProperty var downTimeEnd: String = _
  @BeanProperty var downTime: Double = 0.0
  @BeanProperty var sensorTravelTimeStart: String = _
  @BeanProperty var sensorTravelTimeEnd: String = _
  @BeanProperty var sensorTravelTime: Long = 0L
  @BeanProperty var sensorTravelTimes: Long = 0L
  @BeanProperty var sensorDownTimeStart: String = _
  @BeanProperty var sensorDownTimeEnd: String = _
  @BeanProperty var sensorDownTime: Long = 0L
  // "0" so that the first 0 -> 1 change counts as an overspeed
  @BeanProperty var overSpeedAlarmStatus: String = "0"
  @BeanProperty var overSpeedTimes: Int = 0
  @BeanProperty var alarmTimes: Int = 0
  @BeanProperty var onlineDuration: Long = 0L
  @BeanProperty var nightTravelMile: Double = 0.0
  @BeanProperty var travelMile: Double = 0.0
  @BeanProperty var downMile: Double = 0.0
  @BeanProperty var downTimes: Int = 0
  @BeanProperty var sensorTravelMile: Double = 0.0
  @BeanProperty var sensorDownMile: Double = 0.0
  @BeanProperty var sensorDownTimes: Long = 0L
}
