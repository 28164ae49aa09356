/*
 * Helpers for position data: a validity check on satellite count and location status, and a
 * great-circle distance in metres between two degree coordinates.
 */
package com.zw.service.transform.newapi.cardangerous

import com.zw.service.entity.Positional

object CarDangerUtils {

  def checkValid(pos: Positional): Boolean = {
    try {
      // Returns false for fewer than three satellites, a status other than 1, or any parse
      // failure.
      pos.getSatelliteNumber.toInt >= 3 && pos.getLocationStatus != null && pos.getLocationStatus == 1
    } catch {
      case _: Exception => false
    }
  }

  def main(args: Array[String]) {
  }

  /**
    * 地理位置计算（两点间距离，单位米）
    * @param longitude
    * X1
    * @param latitude
    * Y1
    * @param longitudeD
    * X2
    * @param latitudeD
    * Y2
    * @return
    */
  def getDistance(longitude: Double, latitude: Double, longitudeD: Double, latitudeD: Double): Double = {
    var a, b, r = 0.0
    r = 6371393
    val lat1 = (latitude * Math.PI) / 180.0
    val lat2 = (latitudeD * Math.PI) / 180.0
    a = lat1 - lat2
    b = (longitude - longitudeD) * Math.PI / 180.0
    var d, sa2, sb2 = 0.0
    sa2 = Math.sin(a / 2.0)
    sb2 = Math.sin(b / 2.0)
    // Haversine formula with radius 6371393 m, so one degree of latitude gives about 111,201 m.
    d = 2 * r * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1) * Math.cos(lat2) * sb2 * sb2))

    d
  }

}
