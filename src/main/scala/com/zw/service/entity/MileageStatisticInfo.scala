package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One monitor's daily mileage and fuel figures (MILEAGE_STATISTIC_yyyyMM).
  */
class MileageStatisticInfo extends Serializable {
  @BeanProperty var monitorId: String = _
  @BeanProperty var monitorIdHBase: Array[Byte] = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var groupName: String = _
  // Sensor mileage in km; stays 0 when the monitor has no mileage sensor.
  @BeanProperty var mileage: Double = 0.0
  @BeanProperty var sensorFlag: Int = 0
  @BeanProperty var gpsMile: Double = 0.0
  @BeanProperty var fuelAmount: java.lang.Double = _
  @BeanProperty var fuelSpill: java.lang.Double = _
  @BeanProperty var oilTank: Double = 0.0
  @BeanProperty var startTime: Long = 0L
  @BeanProperty var startLon: Double = 0.0
  @BeanProperty var startLat: Double = 0.0
  @BeanProperty var endTime: Long = 0L
  @BeanProperty var endLon: Double = 0.0
  @BeanProperty var endLat: Double = 0.0
}
