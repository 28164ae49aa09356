package com.zw.service.util

import java.util

import com.zw.service.entity.{Positional, TravelDetail}
import com.zw.util.TimeUtil
import org.joda.time.DateTime

import scala.collection.JavaConverters._

/**
 * Splits time-ordered positions into alternating travel and stop segments.
 */
object TravelStopUtil {

  /**
   * A point travels when ACC is on (bit 0 of the status word) and its speed is above 0, as HbaseDataTransform seeds its
   * travel and stop values; any other point stops. Each segment runs from its first point to the first point of the
   * next segment (the last one to the last point), so travel plus stop mileage is the day's mileage; a segment's
   * mileage is its plain difference, negative after a counter reset (HbaseDataTransform's exception handling zeroes
   * those). sensor = true reads the mileage sensor's speed and total, false the device's speed and mileage.
   */
  def getDetailList(list: util.List[Positional], sensor: Boolean): util.List[TravelDetail] = {
    val result = new util.ArrayList[TravelDetail]()
    val points = list.asScala.toIndexedSeq
    if (points.isEmpty) {
      return result
    }
    def speed(p: Positional): Double = {
      val v = if (sensor) p.getMileageSpeed else p.getSpeed
      if (v == null || p.getStatus == null || (p.getStatus & 1L) == 0L) 0.0 else v.doubleValue()
    }
    def mile(p: Positional): Double = {
      val v = if (sensor) p.getMileageTotal else p.getGpsMile
      if (v == null) 0.0 else v.doubleValue()
    }
    def oil(p: Positional): Double = try p.getTotalOilwearOne.toDouble catch {
      case _: Exception => 0.0
    }
    var travelNum = 0
    var stopNum = 0
    var start = 0
    for (i <- 1 to points.length) {
      if (i == points.length || (speed(points(i)) > 0) != (speed(points(start)) > 0)) {
        val first = points(start)
        val last = points(if (i == points.length) i - 1 else i)
        val detail = new TravelDetail
        detail.setTravelState(speed(first) > 0)
        if (detail.isTravelState) travelNum += 1 else stopNum += 1
        detail.setTravelNum(if (detail.isTravelState) travelNum else stopNum)
        detail.setStartTime(first.getVtime)
        detail.setEndTime(last.getVtime)
        detail.setStartDateTime(new DateTime(first.getVtime * 1000).toString("yyyy-MM-dd HH:mm:ss"))
        detail.setEndDateTime(new DateTime(last.getVtime * 1000).toString("yyyy-MM-dd HH:mm:ss"))
        detail.setTravelTime((last.getVtime - first.getVtime) * 1000)
        detail.setTravelTimeStr(TimeUtil.formatDuring(detail.getTravelTime))
        detail.setTotalGpsMile(mile(last) - mile(first))
        detail.setTotalOilWearOne(Math.max(oil(last) - oil(first), 0.0))
        detail.setStartLocation(first.getFormattedAddress)
        detail.setEndLocation(last.getFormattedAddress)
        result.add(detail)
        start = i
      }
    }
    result
  }
}
