package com.zw.service.entity

import scala.beans.BeanProperty

/**
 * Point count of one vehicle in one city, with the vehicle's extreme points of the day.
 */
class PositionStatistic extends Serializable {
  @BeanProperty var vehicleId: String = _
  @BeanProperty var vehicleIdInHbase: Array[Byte] = _
  @BeanProperty var address: String = _
  @BeanProperty var addrCount: Int = 0
  @BeanProperty var longtitudeNorth: String = _
  @BeanProperty var latitudeNorth: String = _
  @BeanProperty var longtitudeSouth: String = _
  @BeanProperty var latitudeSouth: String = _
  @BeanProperty var longtitudeEast: String = _
  @BeanProperty var latitudeEast: String = _
  @BeanProperty var longtitudeWest: String = _
  @BeanProperty var latitudeWest: String = _
}
