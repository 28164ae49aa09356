/*
 * Mutable bean with a vehicle's daily energy figures. Mileage, time and fuel are split into total,
 * travel and idle parts, with per-kilometre fuel rates and average speeds. Every number starts at
 * zero, so an unset figure reads as 0, not as missing.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
 * Daily energy consumption of one vehicle; times in seconds.
 */
class EnergyConsumption extends Serializable {
  @BeanProperty var monitorId: String = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var totalMile: Double = 0.0
  @BeanProperty var travelMile: Double = 0.0
  @BeanProperty var idleMile: Double = 0.0
  @BeanProperty var engineWorkingTime: Long = 0L
  @BeanProperty var travelTime: Long = 0L
  @BeanProperty var idleTime: Long = 0L
  @BeanProperty var avgSpeed: Double = 0.0
  @BeanProperty var travelAvgSpeed: Double = 0.0
  @BeanProperty var oilCapacity: Double = 0.0
  @BeanProperty var travelOilCapacity: Double = 0.0
  @BeanProperty var idleOilCapacity: Double = 0.0
  @BeanProperty var kilometersOilWear: Double = 0.0
  @BeanProperty var travelKilometersOilWear: Double = 0.0
  @BeanProperty var idleOilWear: Double = 0.0
}
