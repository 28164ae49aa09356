package com.zw.util

import com.zw.service.transform.newapi.cardangerous.CarDangerUtils

object OtherUtil {
  /**
   * Distance between two points in metres (the same haversine as CarDangerUtils.isDuring).
   */
  def isDuring(longtitude: Double, latitude: Double, longitudeD: Double, latitudeD: Double): Double =
    CarDangerUtils.isDuring(longtitude, latitude, longitudeD, latitudeD)
}
