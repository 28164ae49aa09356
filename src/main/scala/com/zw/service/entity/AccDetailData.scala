/*
 * Mutable bean for one ACC-on segment. The open point and the close point each carry coordinates,
 * location text and mileage. The three times are boxed and may be null; duration and the other
 * numbers start at zero.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
 * One ACC-on segment of a vehicle (times in epoch seconds).
 */
class AccDetailData extends Serializable {
  @BeanProperty var monitorId: String = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var orgName: String = _
  @BeanProperty var groupName: String = _
  @BeanProperty var openTime: java.lang.Long = _
  @BeanProperty var closeTime: java.lang.Long = _
  @BeanProperty var lastTime: java.lang.Long = _
  @BeanProperty var duration: Long = 0L
  @BeanProperty var mile: Double = 0.0
  @BeanProperty var openLongitude: Double = 0.0
  @BeanProperty var openLatitude: Double = 0.0
  @BeanProperty var closeLongitude: Double = 0.0
  @BeanProperty var closeLatitude: Double = 0.0
  @BeanProperty var openLocation: String = _
  @BeanProperty var closeLocation: String = _
  @BeanProperty var openMile: Double = 0.0
  @BeanProperty var closeMile: Double = 0.0
}
