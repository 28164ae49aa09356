/*
 * Checks two track-point rules directly. TravelStopUtil.getDetailList cuts a time-ordered list of
 * Positional points into alternating travel and stop segments, using either GPS or sensor speed
 * and mileage. CommonUtil.positionalInfoAbnormalFilter drops unusable points. Every point comes
 * from one helper.
 */
package com.zw

import com.zw.service.entity.Positional
import com.zw.service.util.{CommonUtil, TravelStopUtil}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/**
 * The rules under the stop, travel and mileage reports that their job tests do not reach.
 */
class ReportRulesTest {

  /**
   * Coordinates are fixed at 116.0/39.0 so each point has a position; the filter test overwrites
   * them per point.
   */
  private def point(vtime: Long, status: java.lang.Long, speed: java.lang.Double, mile: Double, sensorSpeed: Double,
                    sensorMile: Double, address: String): Positional = {
    val p = new Positional
    p.setVtime(vtime)
    p.setStatus(status)
    p.setSpeed(speed)
    p.setGpsMile(mile)
    p.setMileageSpeed(sensorSpeed)
    p.setMileageTotal(sensorMile)
    p.setFormattedAddress(address)
    p.setLongtitude(116.0)
    p.setLatitude(39.0)
    p
  }

  @Test def travelStopSplitFollowsAccAndSpeedOfTheChosenSource(): Unit = {
    val points = Seq(
      point(0, 1L, 0.0, 10.0, 5.0, 50.0, "A"),
      point(60, 1L, 30.0, 10.0, 5.0, 50.5, "B"),
      point(120, 0L, 30.0, 11.0, 0.0, 51.0, "C"), // moving with ACC off: a stop
      point(180, 3L, 30.0, 1.0, 0.0, 51.0, "D"), // ACC on (bit 0); the device counter was reset
      point(300, 1L, 0.0, 2.5, 0.0, 51.0, "E")).asJava
    // Renders each segment on one line, so a whole split compares as a single sequence of strings.
    def split(sensor: Boolean) = TravelStopUtil.getDetailList(points, sensor).asScala.map(d =>
      s"${d.isTravelState} ${d.getStartTime}-${d.getEndTime} ${d.getTravelTime} ${d.getTotalGpsMile} " +
        s"${d.getTravelNum} ${d.getStartLocation}-${d.getEndLocation}")
    // Each segment runs to the next one's first point (ms durations, plain mileage differences), numbered per state.
    assertEquals(Seq("false 0-60 60000 0.0 1 A-B", "true 60-120 60000 1.0 1 B-C", "false 120-180 60000 -10.0 2 C-D",
      "true 180-300 120000 1.5 2 D-E", "false 300-300 0 0.0 3 E-E"), split(sensor = false))
    // With sensor data, mileageSpeed decides the state: A and B at 5.0 travel, and C to E at 0.0
    // stop. The stop's mileage then comes from the sensor counter (51.0 to 51.0 gives 0.0), not
    // from the GPS drop from 11.0 to 2.5.
    assertEquals(Seq("true 0-120 120000 1.0 1 A-C", "false 120-300 180000 0.0 1 C-E"), split(sensor = true))
    // The first sensor segment lasts 120000 ms, shown as two minutes.
    assertEquals("2分", TravelStopUtil.getDetailList(points, true).get(0).getTravelTimeStr)
    assertTrue(TravelStopUtil.getDetailList(new java.util.ArrayList[Positional](), false).isEmpty)
  }

  @Test def abnormalFilterDropsPointsWithoutCoordinatesOrDrifting(): Unit = {
    def p(vtime: Long, lon: java.lang.Double, lat: java.lang.Double, speed: java.lang.Double) = {
      val x = point(vtime, 1L, speed, 0, 0, 0, "")
      x.setLongtitude(lon)
      x.setLatitude(lat)
      x
    }
    val kept = CommonUtil.positionalInfoAbnormalFilter(Seq(p(1, 116.0, 39.0, 50.0), p(2, null, 39.0, 50.0),
      p(3, 116.0, 0.0, 50.0), p(4, 116.0, 39.0, 160.5), p(5, 116.0, 39.0, 160.0), p(6, 116.0, 39.0, null),
      p(7, 0.0, 39.0, 10.0), p(8, 116.1, 39.1, 0.0)).asJava)
    // Points 2 (null longitude), 3 (zero latitude), 4 (speed 160.5, above 160.0) and 7 (zero
    // longitude) are dropped; a null speed, 0.0 and exactly 160.0 pass.
    assertEquals(Seq(1L, 5L, 6L, 8L), kept.asScala.map(_.getVtime))
  }
}
