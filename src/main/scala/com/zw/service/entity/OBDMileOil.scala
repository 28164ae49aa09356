/*
 * Mutable bean with one monitor's OBD figures: mileage, fuel use and per-hundred fuel, urea use,
 * ureaOilWear and a travelDay count. All start at zero.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One monitor's daily OBD mileage, fuel and urea figures.
  */
class OBDMileOil extends Serializable {
  @BeanProperty var monitorId: String = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var orgName: String = _
  @BeanProperty var mile: Double = 0.0
  @BeanProperty var oilWear: Double = 0.0
  @BeanProperty var oilWearHundred: Double = 0.0
  @BeanProperty var ureaWear: Double = 0.0
  @BeanProperty var ureaOilWear: Double = 0.0
  @BeanProperty var travelDay: Int = 0
}
