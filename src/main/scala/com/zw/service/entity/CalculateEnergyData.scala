/*
 * Mutable state for one vehicle's energy calculation. For each phase (overall, idle, travel, idle
 * status and engine working) it keeps the first time, mileage or fuel reading of the current
 * stretch. Every field is boxed, so null means that stretch has not started; check before doing
 * arithmetic.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
 * Running state of the energy calculation for one vehicle; null means "not started".
 */
class CalculateEnergyData extends Serializable {
  @BeanProperty var travelStatus: java.lang.Integer = _
  @BeanProperty var firstMile: java.lang.Double = _
  @BeanProperty var firstOilWear: java.lang.Double = _
  @BeanProperty var idleFirstTime: java.lang.Long = _
  @BeanProperty var idleFirstMile: java.lang.Double = _
  @BeanProperty var idleFirstOilWear: java.lang.Double = _
  @BeanProperty var travelFirstTime: java.lang.Long = _
  @BeanProperty var travelFirstMile: java.lang.Double = _
  @BeanProperty var travelFirstOilWear: java.lang.Double = _
  @BeanProperty var idleStatusFirstTime: java.lang.Long = _
  @BeanProperty var idleStatusFirstMile: java.lang.Double = _
  @BeanProperty var idleStatusFirstOilWear: java.lang.Double = _
  @BeanProperty var engineWorkingFirstTime: java.lang.Long = _
}
