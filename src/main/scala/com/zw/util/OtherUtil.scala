package com.zw.util

import com.zw.service.transform.newapi.cardangerous.CarDangerUtils

object OtherUtil {
  /**
   * Distance between two points in metres (the same haversine as CarDangerUtils.getDistance).
   */
  def getDistance(longitude: Double, latitude: Double, longitudeD: Double, latitudeD: Double): Double =
    CarDangerUtils.getDistance(longitude, latitude, longitudeD, latitudeD)
}
