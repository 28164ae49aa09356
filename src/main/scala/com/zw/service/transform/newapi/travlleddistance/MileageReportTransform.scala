/*
 * Computes a daily driving summary for each monitored vehicle from its grouped position records
 * and stores it in a monthly MySQL table. On the executors, process filters out abnormal points
 * and builds travel segments twice, once with the getDetailList flag false and once with it true.
 * It sums each set with calTravelData and uses the sensor set as the main figures when the vehicle
 * has a mileage sensor. The driver then collects every result, binds them into one batched insert
 * and runs it once. Failed vehicles are counted by an accumulator and a driver-side counter and
 * reported in the end task message, so open must run first to set namespace.
 */
package com.zw.service.transform.newapi.travlleddistance

import java.math.BigDecimal
import java.sql.PreparedStatement
import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.domain.reportManagement.MileageReport
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{Positional, TravelDetail}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{CommonUtil, DevOpsUtil, RedisUtil, TravelStopUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Encoder
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
 * 行驶里程
 *
 */
class MileageReportTransform extends TransformNewAPI[Positional] {

  /**
   * 传递参数
   */
  override var params: util.Map[String, Object] = _

  /**
   * 转换模块中文名称
   */
  override var transformChinese: String = "行驶报表"

  /**
   * 存储表名
   */
  override var SINK_TABLE_NAME: String = "TRAVLLED_DISTANCE_REPORT_"

  /**
   * Stays empty until open runs, and is passed to both DevOps task messages.
   */
  var namespace: String = ""

  /**
   * Gives a Kryo-based Encoder for any type that has a ClassTag, for Dataset operations that need
   * one implicitly.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = org.apache.spark.sql.Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * 释放资源
   */
  override def close(): Unit = {

  }

  /**
   * 初始化方法
   */
  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
    // A missing key gives an empty string, not null; a value that is not a String throws
    // ClassCastException.
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  /**
   * Called inside the map for every vehicle record, so the Redis setup happens on the executors.
   * If a require fails, it throws IllegalArgumentException, which process catches and counts as an
   * error for that vehicle.
   */
  def createRedisConn(params: util.Map[String, Object]): Unit = {
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redisPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redisHosts != null, "参数:redis.hosts不能为空.")
    require(redisPass != null, "参数:redis.password不能为空.")
    // The host must also be non-empty, while hosts and password only need to be non-null.
    require(host != null && !host.equals(""), "参数:redis.host不能为空")
    RedisUtil.initConf(redisHosts, redisPass, host)
    RedisUtil.poolInit(host)
  }

  override def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, Object]): (RDD[Put], String) = {
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01003, namespace)
    var errorNum = 0

    // The target day is today minus SOURCE_ADVANCE_DAY days, floored to midnight in the default
    // zone: with advance 1, any time on the 5th gives the 4th at 00:00.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy()
    // monthStr, such as "202403", picks the table suffix; day is that midnight in epoch seconds.
    val monthStr = time.toString("yyyyMM")
    val day = time.getMillis / 1000
    // The accumulator gathers per-vehicle failures from executors; it is read only after collect
    // has run the job.
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    val dataRDD = positionalRDD.map(vcIdData => {
      try {
        createRedisConn(params)

        val vcId = vcIdData._1

        var pList = vcIdData._2._1.toList.asJava

        var totalOilWear: Double = 0
        var totalMileage: Double = 0
        var travelTime: Long = 0
        var travelNum = 0
        pList = CommonUtil.positionalInfoAbnormalFilter(pList)
        val mileSensorFlag = CommonUtil.checkHaveMileSensor(vcId.toString)
        //行驶
        //只保留行驶状态
        val gpsTravelDetailList = TravelStopUtil.getDetailList(pList, false).filter(_.isTravelState)

        // Both sets are always computed, because the one not chosen is still stored in the device
        // or sensor columns.
        val (gpsTotalOilWear, gpsTotalMileage, gpsTravelTime, gpsTravelNum) = calTravelData(gpsTravelDetailList, false)

        val sensorTravelDetailList = TravelStopUtil.getDetailList(pList, true).filter(_.isTravelState)

        val (sensorTotalOilWear, sensorTotalMileage, sensorTravelTime, sensorTravelNum) = calTravelData(sensorTravelDetailList, true)

        if (mileSensorFlag) {
          totalOilWear = sensorTotalOilWear
          totalMileage = sensorTotalMileage
          travelTime = sensorTravelTime
          travelNum = sensorTravelNum
        } else {
          totalOilWear = gpsTotalOilWear
          totalMileage = gpsTotalMileage
          travelTime = gpsTravelTime
          travelNum = gpsTravelNum
        }
        val mileageReport = new MileageReport
        mileageReport.setTotalOilWearOne(totalOilWear)
        mileageReport.setTotalMileage(totalMileage)
        // Both fields get the chosen total, so mileage below equals that total on either branch.
        mileageReport.setTotalGpsMile(totalMileage)
        // Integer division by 1000 truncates, so 5999 becomes 5.
        mileageReport.setTravelTime(travelTime  / 1000)
        mileageReport.setTravelNum(travelNum)
        mileageReport.setVehicleIdHbase(UuidUtils.getBytesFromUUID(vcId))
        mileageReport.setVehicleId(vcId.toString)
        if (mileSensorFlag) {
          mileageReport.setMileage(mileageReport.getTotalMileage)
        } else {
          mileageReport.setMileage(mileageReport.getTotalGpsMile)
        }
        mileageReport.setSensorFlag(if (mileSensorFlag) 1 else 0)
        mileageReport.setSensorMile(sensorTotalMileage)
        mileageReport.setSensorTravelTime(sensorTravelTime / 1000)
        mileageReport.setSensorTravelNum(sensorTravelNum)
        mileageReport.setDeviceMile(gpsTotalMileage)
        mileageReport.setDeviceTravelTime(gpsTravelTime / 1000)
        mileageReport.setDeviceTravelNum(gpsTravelNum)
        (mileageReport, vcIdData._2._2)
      } catch {
        // A failing vehicle becomes null and is dropped by the filter below, so it never reaches
        // the insert.
        case e: Exception =>
          errorAcc.add(1)
          log.error(vcIdData._1 + " 数据异常", e)
          null
      }
    }).filter(_ != null)

    // Runs on the driver, and collect brings every vehicle's result into driver memory.
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val sql = MileageReportSql.saveMysql.format(monthStr)
    val statement: PreparedStatement = conn.prepareStatement(sql)
    // The parameter indexes 1 to 18 must match the placeholder order in saveMysql.
    dataRDD.collect().foreach(v => {
      val m = v._2
      try {
        val r = v._1
        statement.setString(1, m.getMonitorId)
        statement.setLong(2, day)
        statement.setString(3, m.getMonitorName)
        statement.setString(4, m.getPlateColorName)
        statement.setDouble(5, r.getMileage)
        statement.setDouble(6, r.getTotalOilWearOne)
        statement.setLong(7, r.getTravelTime)
        statement.setInt(8, r.getTravelNum)
        statement.setString(9, m.getGroupName)
        statement.setString(10, m.getAssignmentName)
        statement.setString(11, m.getVehicleType)
        statement.setInt(12, r.getSensorFlag)
        statement.setDouble(13, r.getDeviceMile)
        statement.setLong(14, r.getDeviceTravelTime)
        statement.setInt(15, r.getDeviceTravelNum)
        statement.setDouble(16, r.getSensorMile)
        statement.setLong(17, r.getSensorTravelTime)
        statement.setInt(18, r.getSensorTravelNum)
        statement.addBatch()
      } catch {
        // A row whose binding throws never reaches addBatch, so it is left out of the insert.
        case e: Exception =>
          errorNum += 1
          log.error("%smysql存储异常:ID%s:异常原因：%s".format(transformChinese, m.getMonitorId, e))
      }
    })
    // Adds the executor-side failures to the driver's binding failures for the end message.
    errorNum += errorAcc.value.toInt
    // All rows are sent in one executeBatch after the loop.
    statement.executeBatch()
    statement.close()
    conn.close()

    log.info("+++完成" + transformChinese + "统计")
    // Returns no Put RDD, only the monthly table name.
    val tablename = SINK_TABLE_NAME + monthStr
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    (null, tablename)
  }

  /**
   * Sums mileage, rounded half-up to one decimal after each addition, and oil wear, rounded to two
   * decimals, through BigDecimal built from doubles. Because it rounds at every step, segments of
   * 2.34 and 2.34 give 2.3, then 4.6, not 4.7. Travel time is a plain sum, and travelNum counts
   * the segments.
   */
  def calTravelData(travelDetailList: util.List[TravelDetail], sensorFlag: Boolean): (Double, Double, Long, Int) = {
    var totalOilWear: Double = 0
    var totalMileage: Double = 0
    var travelTime: Long = 0
    var travelNum = 0
    travelDetailList.foreach(travelDetail => {
      val totalGpsMile: BigDecimal = new BigDecimal(totalMileage)
      val gpsMile: BigDecimal = new BigDecimal(travelDetail.getTotalGpsMile)
      totalMileage = totalGpsMile.add(gpsMile).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue

      val totalOilWearOne: BigDecimal = new BigDecimal(totalOilWear)
      val oilWearOne: BigDecimal = new BigDecimal(travelDetail.getTotalOilWearOne)
      totalOilWear = totalOilWearOne.add(oilWearOne).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue
      travelTime = travelTime + travelDetail.getTravelTime
      travelNum = travelNum + 1
    })
    (totalOilWear, totalMileage, travelTime, travelNum)
  }

}
