/*
 * Mutable state carried between one monitor's consecutive points. The last position, time,
 * location and status stay null until a first point is stored.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
 * Running state of a monitor's point-to-point mileage.
 */
class MileStatsData extends Serializable {
  @BeanProperty var lastLongitude: java.lang.Double = _
  @BeanProperty var lastLatitude: java.lang.Double = _
  @BeanProperty var lastTime: java.lang.Long = _
  @BeanProperty var lastLocation: String = _
  @BeanProperty var continueStatus: Integer = _
  @BeanProperty var continueMiddlePoint: Int = 0
}
