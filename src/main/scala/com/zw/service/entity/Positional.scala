/*
 * Mutable bean for one position report. It holds the raw id bytes with id and plate text, status
 * and alarm words, and current and original coordinates. It also holds motion, address and
 * location fields, string fuel readings for two tanks, an OBD string, a mileage pair and two work
 * channels. Boxed fields stay null when the report lacks them, so check them before unboxing.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
 * One position report. vtime is in epoch seconds.
 */
class Positional extends Serializable {
  @BeanProperty var vehicleId: Array[Byte] = _
  @BeanProperty var vtime: Long = 0L
  @BeanProperty var vtimeStr: String = _
  @BeanProperty var id: String = _
  @BeanProperty var plateNumber: String = _
  @BeanProperty var status: java.lang.Long = _
  @BeanProperty var alarm: java.lang.Long = _
  /**
   * The spelling longtitude is kept, so the bean getter is getLongtitude; every other longtitude
   * field follows it.
   */
  @BeanProperty var longtitude: java.lang.Double = _
  @BeanProperty var latitude: java.lang.Double = _
  @BeanProperty var height: java.lang.Double = _
  @BeanProperty var angle: java.lang.Double = _
  @BeanProperty var speed: java.lang.Double = _
  @BeanProperty var gpsMile: java.lang.Double = _
  @BeanProperty var formattedAddress: String = _
  @BeanProperty var invalid: Integer = _
  @BeanProperty var assignmentName: String = _
  @BeanProperty var groupId: String = _
  @BeanProperty var reserve: String = _
  @BeanProperty var province: String = _
  @BeanProperty var vehicleType: String = _
  @BeanProperty var originalLongtitude: java.lang.Double = _
  @BeanProperty var originalLatitude: java.lang.Double = _
  @BeanProperty var locationStatus: Integer = _
  @BeanProperty var workStatus: String = _
  @BeanProperty var satelliteNumber: String = _
  /**
   * The fuel values for both tanks are strings and need parsing before use.
   */
  @BeanProperty var totalOilwearOne: String = _
  @BeanProperty var oiltankTemperatureOne: String = _
  @BeanProperty var fuelAmountOne: String = _
  @BeanProperty var fuelSpillOne: String = _
  @BeanProperty var oilTankOne: String = _
  @BeanProperty var totalOilwearTwo: String = _
  @BeanProperty var oiltankTemperatureTwo: String = _
  @BeanProperty var fuelAmountTwo: String = _
  @BeanProperty var fuelSpillTwo: String = _
  @BeanProperty var oilTankTwo: String = _
  @BeanProperty var obdObj: String = _
  /**
   * Unlike the other boxed doubles, these two start at 0.0, so an unset value reads as zero
   * instead of null.
   */
  @BeanProperty var mileageSpeed: java.lang.Double = 0.0
  @BeanProperty var mileageTotal: java.lang.Double = 0.0
  /**
   * The One and Two fields form two parallel channels, each with a method, a position, a continue
   * time, a fluctuate value and check data.
   */
  @BeanProperty var workInspectionMethodOne: Integer = _
  @BeanProperty var workingPositionOne: Integer = _
  @BeanProperty var continueTimeOne: java.lang.Long = _
  @BeanProperty var fluctuateValueOne: java.lang.Double = _
  @BeanProperty var checkDataOne: java.lang.Double = _
  @BeanProperty var workInspectionMethodTwo: Integer = _
  @BeanProperty var workingPositionTwo: Integer = _
  @BeanProperty var continueTimeTwo: java.lang.Long = _
  @BeanProperty var fluctuateValueTwo: java.lang.Double = _
  @BeanProperty var checkDataTwo: java.lang.Double = _
}
