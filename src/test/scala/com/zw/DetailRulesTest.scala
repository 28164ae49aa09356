package com.zw

import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.Positional
import com.zw.service.transform.newapi.accstatsreport.AccStatsReportTransform
import com.zw.service.transform.newapi.cardangerous.CarDangerUtils
import com.zw.service.util.Converter
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/**
 * Rules under jobs 1 to 12 that their job tests do not reach (the thresholds the job data straddles are checked
 * there: ACC's 360 s, interruption's 600 s, displacement's 1800 s and 50 km, energy's idle speed 5 and 60 s).
 */
class DetailRulesTest {
  private def point(vtime: Long, status: java.lang.Long, mile: Double): Positional = {
    val p = new Positional
    p.setVtime(vtime)
    p.setStatus(status)
    p.setGpsMile(mile)
    p.setLongtitude(116.0)
    p.setLatitude(40.0)
    p
  }

  /** The ACC segments (open, close, mile) of a vehicle of the given type. */
  private def segments(vehicleType: String, points: Positional*): Seq[(Long, Long, Double)] = {
    val monitor = new MonitorInfo
    monitor.setVehicleType(vehicleType)
    new AccStatsReportTransform().calculationAccDetail(monitor, points.asJava).asScala
      .map(s => (s.getOpenTime.longValue, s.getCloseTime.longValue, s.getMile))
  }

  /** ACC is bit 0 of the decimal status word, both in Converter.getStatus (integrated statistics) and in the ACC job. */
  @Test def accIsBitZeroOfTheStatusWord(): Unit = {
    Seq[(java.lang.Long, String)]((1L, "1"), (2L, "0"), (6L, "0"), (7L, "1"), (-1L, "1"), (null, "0")).foreach {
      case (status, acc) =>
        assertEquals(acc, Converter.getStatus(status).get("acc"), s"status $status")
        // On at 0, this status at 60, off at 120: an "on" status carries the segment on to 120.
        assertEquals(Seq(if (acc == "1") (0L, 120L, 2.0) else (0L, 60L, 1.0)),
          segments("货车", point(0, 1L, 0), point(60, status, 1), point(120, 0L, 2)), s"status $status")
    }
  }

  /** A segment without mileage is kept only for a 气吊车 or a 高架车. */
  @Test def segmentsWithoutMileageCountOnlyForCranesAndAerialVehicles(): Unit = {
    Seq("气吊车" -> 1, "高架车" -> 1, "货车" -> 0).foreach { case (vehicleType, n) =>
      assertEquals(n, segments(vehicleType, point(0, 1L, 5), point(60, 0L, 5)).size, vehicleType)
    }
  }

  /** A fix needs at least 3 satellites and location status 1; an unreadable satellite count is no fix. */
  @Test def aValidFixNeedsThreeSatellitesAndLocatedStatus(): Unit = {
    Seq[(String, Integer, Boolean)](("3", 1, true), ("2", 1, false), ("12", 0, false), ("3", null, false),
      ("x", 1, false), (null, 1, false)).foreach { case (satellites, located, valid) =>
      val p = new Positional
      p.setSatelliteNumber(satellites)
      p.setLocationStatus(located)
      assertEquals(valid, CarDangerUtils.checkValid(p), s"$satellites satellites, status $located")
    }
  }
}
