package com.zw

import com.zw.JobFixture._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Jobs 13 to 24 (shared/jobs.md), each started as `main` starts it, on the fixture. V1 (mileage sensor fitted) stands
 * 08:00-08:10, drives 08:10-08:30 (15 km), stands until 09:10, drives to 09:30 (7 km) and stops with ACC off: travel
 * 2400 s in 2 trips, stops of 600, 2400 and 0 s. V801-V803 are in tdengine-jobs13to24.sql.
 */
class ReportJobsTest {
  private val t = "com.zw.service.transform.newapi."
  private val V801 = "00000000-0000-0000-0000-000000000801"
  private val V802 = "00000000-0000-0000-0000-000000000802"
  private val V803 = "00000000-0000-0000-0000-000000000803"
  private val D = day.toString("yyyy-MM-dd")
  private val monthSec = day.dayOfMonth().withMinimumValue().getMillis / 1000
  private val dayCol = "DAY" + day.toString("d")

  private def at(h: Int, m: Int): Long = daySec + h * 3600 + m * 60

  /** The rows, each its columns joined by spaces (doubles with 2 decimals). */
  private def rows(cols: String, from: String, args: Any*): Seq[String] = query(s"SELECT $cols FROM $from", args: _*)
    .map(r => cols.split(",").map(c => r(c.trim) match {
      case d: java.lang.Double => "%.2f".format(d)
      case v => String.valueOf(v)
    }).mkString(" "))

  @Test def integratedStatisticsSplitsTravelStopOnlineAndOverspeed(): Unit = {
    run(positions, t + "hbasedata.HbaseDataTransform")
    val cols = "GPS_MILE,TRAVEL_MILE,TRAVEL_TIME,TRAVEL_TIMES,DOWN_MILE,DOWN_TIME,DOWN_TIMES,OVER_SPEED_TIMES,ALARM_TIMES," +
      "ONLINE_COUNT,ONLINE_DURATION,SENSOR_FLAG,DEVICE_MILE,DEVICE_TRAVEL_TIME,DEVICE_DOWN_TIMES,SENSOR_TRAVEL_TIME," +
      "SENSOR_DOWN_TIME,SENSOR_DOWN_TIMES,FIRST_DATA_TIME"
    val where = s"INTEGRATED_STATISTICS_$month WHERE VEHICLE_ID = ? AND DAY = ?"
    // V1: sensor figures; every gap is at least 300 s, so each of the 8 points opens an online session.
    val v1Sessions = Seq("08:00", "08:10", "08:20", "08:30", "09:00", "09:10", "09:20", "09:30").map(s"$D " + _ + ":00")
    assertEquals(Seq("22.00 22.00 2400 2 0.00 3000 3 0 0 8 0 1 22.00 2400 3 2400 3000 3 " + v1Sessions.mkString(",")),
      rows(cols, where, V1, daySec))
    // V801 (device figures): stop 14:00-14:01, trip 14:01-14:10 (3.5 km), a last stop of 0 s; no sensor speed, so one
    // sensor stop of 600 s; overspeed rises at 14:01 and 14:03; online 14:00-14:03 (180 s), again from 14:10.
    assertEquals(Seq(s"3.50 3.50 540 1 0.00 60 2 2 2 2 180 0 3.50 540 2 0 600 1 $D 14:00:00,$D 14:10:00"),
      rows(cols, where, V801, daySec))
  }

  @Test def positionStatisticsCountsPointsPerCityWithExtremes(): Unit = {
    run(positions, t + "hbasedata.HotSpotTransform")
    val cols = "ADDRESS,ADDR_COUNT,LONGTITUDE_WEST,LATITUDE_WEST,LONGTITUDE_EAST,LATITUDE_EAST,LONGTITUDE_NORTH," +
      "LATITUDE_NORTH,LONGTITUDE_SOUTH,LATITUDE_SOUTH"
    val where = s"POSITION_STATISTIC_$month WHERE VEHICLE_ID = ? AND DAY = ?"
    // On equal latitudes the north point is the one with the larger longitude.
    assertEquals(Seq("北京 8 116.3 39.9 116.55 39.9 116.55 39.9 116.3 39.9"), rows(cols, where, V1, daySec))
    assertEquals(Seq("新乡 5 113.0 34.0 113.0 34.32 113.0 34.32 113.0 34.0", "郑州 6 113.0 34.0 113.0 34.32 113.0 34.32 113.0 34.0"),
      rows(cols, where, V802, daySec).sorted)
  }

  @Test def mileageStatisticsTakesFirstAndLastPointAndFuel(): Unit = {
    run(positions, t + "mileagestatistic.MileageStatisticTransform")
    val cols = "MILEAGE,SENSOR_FLAG,GPS_MILE,OIL_TANK,FUEL_AMOUNT,FUEL_SPILL,START_TIME,START_LON,START_LAT,END_TIME," +
      "END_LON,END_LAT,MONITOR_NAME,GROUP_NAME"
    val where = s"MILEAGE_STATISTIC_$month WHERE MONITOR_ID = ? AND DAY = ?"
    assertEquals(Seq(s"22.00 1 22.00 0.00 0.00 0.00 ${at(8, 0)} 0.00 0.00 ${at(9, 30)} 0.00 0.00 京A00001 OrgOne"),
      rows(cols, where, V1, daySec))
    // Oil used: tank 60 - 70 (the "0" reading is no reading) + 20.5 refuelled - 1.5 spilt = 9.0.
    assertEquals(Seq(s"0.00 0 3.50 9.00 20.50 1.50 ${at(14, 0)} 113.61 34.71 ${at(14, 10)} 113.62 34.72 豫A00801 OrgE81"),
      rows(cols, where, V801, daySec))
  }

  @Test def obdMileOilDayAndMonth(): Unit = {
    run(positions, t + "obd.OBDMileOilTransform")
    val cols = "MILE,OIL_WEAR,OIL_WEAR_HUNDRED,UREA_WEAR,UREA_OIL_WEAR,TRAVEL_DAY,MONITOR_NAME,ORG_NAME"
    // 1350.5 - 1200 km, 312 - 300 L (7.97 L/100 km), urea 6104/1090 - 5450/1090 = 0.60 (5.00 % of the oil).
    assertEquals(Seq("150.50 12.00 7.97 0.60 5.00 1 豫A00801 OrgE81"),
      rows(cols, s"OBD_MILE_OIL_DAY_$month WHERE MONITOR_ID = ? AND DAY = ?", V801, daySec))
    // With the earlier day: sums, averaged ratios, the largest day, the name of the latest day.
    assertEquals(Seq("250.50 21.03 8.50 1.00 4.72 2 豫A00801 OrgE81 150.50"),
      rows(cols + ",MAX_MILE", "OBD_MILE_OIL_MONTH WHERE MONITOR_ID = ? AND MONTH = ?", V801, monthSec))
  }

  @Test def onlineRateCountsTenMinuteSlots(): Unit = {
    run(positions, t + "onlinemonthreport.OnlineMonthReportTransform")
    // V1: 8 points in 8 slots; V2: 10:00 and 10:05 share a slot, as do 11:00 and 11:05; V3: 2 slots.
    assertEquals(Seq("80", "20"), rows(dayCol, s"MONITOR_ONLINE_MONTH WHERE MONTH = ? AND MONITOR_ID IN (?, ?) " +
      "ORDER BY MONITOR_ID", monthSec, V1, V2))
    assertEquals(Seq("OrgOne 100"), rows(s"GROUP_NAME,$dayCol", "GROUP_ONLINE_MONTH WHERE MONTH = ? AND GROUP_ID = ?",
      monthSec, "org1"))
    // V801-V803 (2 slots each) share province 41 and city id 4188.
    assertEquals(Seq("河南 郑州 金水区 60"), rows(s"PROVINCE,CITY,COUNTY,$dayCol", "AREA_ONLINE_MONTH WHERE MONTH = ? " +
      "AND PROVINCE_ID = '41' AND CITY_ID = '41' AND COUNTY_ID = '88'", monthSec))
  }

  @Test def outOfProvinceTimeIsTheLastPointOutside(): Unit = {
    run(positions, t + "outareareport.OutAreaTotalTimeReportTransform")
    // IS_OUT is 1 when some point lies in the home province (as the code says); V3 never enters Beijing.
    assertEquals(Seq(s"$V1 1 0", s"$V3 0 ${at(12, 30)}"), rows("MONITOR_ID,IS_OUT,OUT_TIME",
      s"LEAVE_AREA_TIME_REPORT_$month WHERE DAY = ? AND MONITOR_ID IN (?, ?) ORDER BY MONITOR_ID", daySec, V1, V3))
  }

  @Test def stopReportSumsStopSegments(): Unit = {
    run(positions, t + "parkingreport.ParkingTransform")
    val cols = "STOP_TIME,STOP_NUMBER,STOP_LOCATION,STOP_MILE,SENSOR_FLAG,DEVICE_STOP_TIME,DEVICE_STOP_NUMBER," +
      "DEVICE_STOP_LOCATION,SENSOR_STOP_TIME,SENSOR_STOP_NUMBER,SENSOR_STOP_LOCATION,MONITOR_NAME"
    // V1: 600 + 2400 + 0 s, ending at the last stop's place. V2 (no sensor) drives all along by its device speed, while
    // its sensor speed is 0: one sensor stop 10:00-11:05.
    assertEquals(Seq("3000 3 Chaoyang 0.00 1 3000 3 Chaoyang 3000 3 Chaoyang 京A00001",
      "0 0 null 0.00 0 0 0 null 3900 1 Huangpu 沪B00002"),
      rows(cols, s"STOPPED_REPORT_$month WHERE DAY = ? AND MONITOR_ID IN (?, ?) ORDER BY MONITOR_ID", daySec, V1, V2))
  }

  @Test def trackCompletenessBandsAndSegments(): Unit = {
    run(positions, t + "trackfull.TrackFullTransform")
    // V802: 1112 m + five 3336 m hops are full; the sixth 3336 m hop and the 12232 m hop are missing; then 2 x 1112 m.
    assertEquals(Seq(s"${at(15, 0)} ${at(15, 6)} P0 P6 17.79 17.79", s"${at(15, 6)} ${at(15, 8)} P6 P8 0.00 15.57",
      s"${at(15, 8)} ${at(15, 10)} P8 P10 2.22 2.22"), rows("START_TIME,END_TIME,START_LOCATION,END_LOCATION," +
      "TRACK_TOTAL_MILE_FULL,TRACK_TOTAL_MILE", "MONITOR_TRACK_DETAIL WHERE MONITOR_ID = ? ORDER BY START_TIME", V802))
    assertEquals(Seq("20.02 35.58"), rows(s"${dayCol}F,${dayCol}T",
      "MONITOR_TRACK_MONTH WHERE MONTH = ? AND MONITOR_ID = ?", monthSec, V802))
    assertEquals(Seq("OrgE82 20.02 35.58"), rows(s"GROUP_NAME,${dayCol}F,${dayCol}T",
      "GROUP_TRACK_MONTH WHERE MONTH = ? AND GROUP_ID = ?", monthSec, "org82"))
    // 0708 (tdengine-jobs1to12.sql): one 1112 m hop, then a last point without a coordinate.
    assertEquals(Seq(s"${at(13, 0)} ${at(13, 0) + 10} 1.11 1.11"), rows("START_TIME,END_TIME,TRACK_TOTAL_MILE_FULL," +
      "TRACK_TOTAL_MILE", "MONITOR_TRACK_DETAIL WHERE MONITOR_ID = ?", "00000000-0000-0000-0000-000000000708"))
  }

  @Test def travelDetailWritesEachTripBySensorAndDevice(): Unit = {
    run(positions, t + "traveldetail.TravelDetailReportTransform")
    // Sensor rows and device rows each keep their own running total.
    assertEquals(Seq(
      s"1 ${at(8, 10)} ${at(8, 30)} 1 15.00 15.00 20分 $D 08:10:00 $D 08:30:00 Haidian Dongcheng",
      s"1 ${at(9, 10)} ${at(9, 30)} 2 7.00 22.00 20分 $D 09:10:00 $D 09:30:00 Dongcheng Chaoyang",
      s"0 ${at(8, 10)} ${at(8, 30)} 1 15.00 15.00 20分 $D 08:10:00 $D 08:30:00 Haidian Dongcheng",
      s"0 ${at(9, 10)} ${at(9, 30)} 2 7.00 22.00 20分 $D 09:10:00 $D 09:30:00 Dongcheng Chaoyang"),
      rows("SENSOR_FLAG,START_TIME,END_TIME,TRAVEL_NUM,TOTAL_GPS_MILE,ACCUMULATED_GPS_MILE,TRAVEL_TIME_STR," +
        "START_DATE_TIME,END_DATE_TIME,START_LOCATION,END_LOCATION",
        s"TRAVEL_DETAIL_REPORT_$month WHERE MONITOR_ID = ? ORDER BY SENSOR_FLAG DESC, START_TIME", V1))
  }

  @Test def travelledDistanceSumsTrips(): Unit = {
    run(positions, t + "travlleddistance.MileageReportTransform")
    val cols = "MILEAGE,TOTAL_OIL_WEAR_ONE,TRAVEL_TIME,TRAVEL_NUM,SENSOR_FLAG,DEVICE_MILE,DEVICE_TRAVEL_TIME," +
      "DEVICE_TRAVEL_NUM,SENSOR_MILE,SENSOR_TRAVEL_TIME,SENSOR_TRAVEL_NUM,PLATE_COLOR"
    // V801 has no sensor: the device trip fills the main fields (oil 41.25 - 40.0); its sensor never moves.
    assertEquals(Seq("22.00 0.00 2400 2 1 22.00 2400 2 22.00 2400 2 黄色", "3.50 1.25 540 1 0 3.50 540 1 0.00 0 0 黄色"),
      rows(cols, s"TRAVLLED_DISTANCE_REPORT_$month WHERE DAY = ? AND MONITOR_ID IN (?, ?) ORDER BY MONITOR_ID",
        daySec, V1, V801))
  }

  @Test def vehicleMileageCountsAccOnMovingStretches(): Unit = {
    run(positions, t + "vehiclemilereport.VehicleMileReportTransform")
    // V1: 110 - 100 (up to the last moving reading) + 120 - 115 (the last point stands); V2: 504 - 500; V3 never moves.
    assertEquals(Seq("15.00", "4.00", "0.00"), rows(dayCol,
      "VEHICLE_MILE_MONTH WHERE MONTH = ? AND MONITOR_ID IN (?, ?, ?) ORDER BY MONITOR_ID", monthSec, V1, V2, V3))
  }

  @Test def workingHoursPerSensorAndRun(): Unit = {
    run(positions, t + "workingreport.WorkingReportTransform")
    // Sensor 1 (fluctuation): the low point at 16:03 makes it and the 2 before it await; 16:04 (fluctuation 0, new
    // reading) works, 16:05 (reading 0) stops, 16:15-16:16 work. Sensor 2 reports work, stop, await.
    assertEquals(Seq("180 0 180 120 120 120 0 0 OrgE83"), rows("WORK_TIME_ONE,STOP_TIME_ONE,AWAIT_TIME_ONE," +
      "WORK_TIME_TWO,STOP_TIME_TWO,AWAIT_TIME_TWO,STOP_MOVE_TIME_ONE,STOP_MOVE_TIME_TWO,ORG_NAME",
      s"WORKING_REPORT_$month WHERE DAY = ? AND MONITOR_ID = ?", daySec, V803))
    // A gap over 300 s ends the run at the point before it.
    def seg(seq: Int, s: (Int, Int), e: (Int, Int), status: Int) =
      s"$seq ${at(s._1, s._2)} ${at(e._1, e._2)} $status ${at(e._1, e._2) - at(s._1, s._2)}"
    assertEquals(Seq(seg(1, (16, 0), (16, 1), 1), seg(1, (16, 1), (16, 4), 2), seg(1, (16, 4), (16, 5), 1),
      seg(1, (16, 5), (16, 5), 0), seg(1, (16, 15), (16, 16), 1), seg(2, (16, 0), (16, 2), 1),
      seg(2, (16, 2), (16, 4), 0), seg(2, (16, 4), (16, 5), 2), seg(2, (16, 15), (16, 16), 2)),
      rows("SENSOR_SEQ,START_TIME,END_TIME,WORK_STATUS,DURATION",
        s"WORKING_REPORT_DETAIL_$month WHERE MONITOR_ID = ? ORDER BY SENSOR_SEQ, START_TIME", V803))
  }

  @Test def workingHoursWriteNothingOnADayWithoutWorkData(): Unit = {
    update(s"DELETE FROM WORKING_REPORT_$month", "UPDATE zw_m_sensor_info SET sensor_type = 40 WHERE sensor_type = 4")
    try run(positions, t + "workingreport.WorkingReportTransform")
    finally update("UPDATE zw_m_sensor_info SET sensor_type = 4 WHERE sensor_type = 40")
    assertEquals(Seq(), query(s"SELECT DAY FROM WORKING_REPORT_$month"))
  }
}
