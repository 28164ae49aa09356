/*
 * Builds a daily driving-detail report for each vehicle and writes the rows straight to a monthly
 * MySQL table. open must run first so the namespace for the task messages is set. process then
 * turns each vehicle's positions into travel segments on the executors, once from sensor mileage
 * and once from GPS mileage. The segments are collected to the driver and batch-inserted with a
 * running mileage total. The returned Put RDD is empty or null, since no rows go through it, and
 * the returned table name is the prefix plus the report month.
 */
package com.zw.service.transform.newapi.traveldetail

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{Positional, TravelDetail}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{CommonUtil, DevOpsUtil, RedisUtil, TravelStopUtil}
import org.apache.commons.collections.CollectionUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
  * 行驶明细报表数据处理
  *
  */
class TravelDetailReportTransform extends TransformNewAPI[Positional] {
  override var params: util.Map[String, AnyRef] = _
  override var transformChinese: String = "行驶明细报表"
  /**
   * Filled in by open from the TDengine namespace key, or empty if absent, and passed to both task
   * messages in process.
   */
  var namespace = ""
  /**
   * Prefix only; process appends the report month as yyyyMM.
   */
  override var SINK_TABLE_NAME: String = "TRAVEL_DETAIL_REPORT_"

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Gives any type with a ClassTag a Kryo-based Dataset encoder.
   */
  implicit def kryoEncoder[A](implicit ct: scala.reflect.ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {}

  /**
    * 创建redis连接
    *
    * @param params : 配置参数
    */
  def createRedisConn(params: util.Map[String, AnyRef]): Unit = {
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redisPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redisHosts != null, "参数:redis.hosts不能为空.")
    require(redisPass != null, "参数:redis.password不能为空.")
    require(host != "" && host != null, "参数:redis.host不能为空")

    RedisUtil.initConf(redisHosts, redisPass, host)
    RedisUtil.poolInit(host)
  }

  /**
    * 数据处理
    * 1.获取行驶明细数据.
    * 2.匹配车辆信息.
    * 3.保存数据到mysql数据库.
    *
    * @param positionalRDD : 车辆信息.
    * @param params       : 配置参数.
    */
  override def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, AnyRef])
  : (RDD[Put], String) = {
    // 推送日志信息
    val taskEntity = DevOpsUtil.pushStartTaskMessage(
      DevopsConstant.MESSAGE_TYPE_TASK,
      DevopsConstant.TASK_ID_A01007,
      namespace
    )
    // Driver-side error count: rows that fail to bind, plus the executor failures added after
    // collect.
    var errorNum = 0
    //  获取车辆对应报表时间.
    val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY)
      .asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val monthStr = time.toString("yyyyMM")
    if (positionalRDD.isEmpty()) {
      // An empty input still yields a real empty RDD and the same monthly table name.
      return (SparkSession.builder().getOrCreate().sparkContext.emptyRDD[Put], SINK_TABLE_NAME + time.toString("yyyyMM"))
    }

    // Only touched in the driver-side loop after collect, so one plain map is enough.
    val accumulatedGpsMileMap: util.HashMap[String, Double] = new util.HashMap[String, Double]()

    // Counts vehicles whose mapping threw; the exception is logged and the record is dropped
    // instead of failing the job.
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    val dataRDD = positionalRDD
      .map(vcIdData => {
        try {
          // Runs on the executor for every vehicle, before any helper is called for that vehicle.
          createRedisConn(params)
          val vcId: UUID = vcIdData._1
          var positionalList: util.List[Positional] = vcIdData._2._1.toList.asJava
          var mileageSensorFlag = false
          // 需要保存的行驶明细对象
          val travelDetailList = new util.ArrayList[TravelDetail]()
          if (CommonUtil.checkHaveMileSensor(vcId.toString)) {
            mileageSensorFlag = true
          }

          // If filtering leaves no positions, the list stays empty and the vehicle is removed by
          // the non-empty filter below.
          positionalList = CommonUtil.positionalInfoAbnormalFilter(positionalList)
          if (CollectionUtils.isNotEmpty(positionalList)) {
            // 通过传感器里程计算行驶明细信息
            val sensorTravelDetailList: mutable.Buffer[TravelDetail] = TravelStopUtil
              .getDetailList(positionalList, true)
              .asScala
              .filter(_.isTravelState)
            if (CollectionUtils.isNotEmpty(sensorTravelDetailList.asJava)) {
              sensorTravelDetailList.foreach(t => {
                t.setVehicleId(vcId.toString)
                t.setVehicleIdHbase(UuidUtils.getBytesFromUUID(vcId))
                t.setSensorFlag(1)
              })
            }
            // 通过gps里程计算行驶明细信息
            val gpsTravelDetailList: mutable.Buffer[TravelDetail] = TravelStopUtil.getDetailList(positionalList, false)
              .asScala
              .filter(_.isTravelState)
            if (CollectionUtils.isNotEmpty(gpsTravelDetailList.asJava)) {
              gpsTravelDetailList.foreach(t => {
                t.setVehicleId(vcId.toString)
                t.setVehicleIdHbase(UuidUtils.getBytesFromUUID(vcId))
                t.setSensorFlag(0)
              })
            }

            // A vehicle can give rows for both flags, with sensor rows added first and GPS rows
            // after.
            if (sensorTravelDetailList != null) travelDetailList.addAll(sensorTravelDetailList.asJava)
            if (gpsTravelDetailList != null) travelDetailList.addAll(gpsTravelDetailList.asJava)
          }
          (vcId.toString, (travelDetailList, vcIdData._2._2))
        }
        catch {
          case e: Exception =>
            errorAcc.add(1)
            log.error(s"${vcIdData._1.toString} 数据异常", e)
            // The null marks a failed vehicle and is removed by the next filter.
            null
        }
      })
      .filter(_ != null)
      .filter(x => CollectionUtils.isNotEmpty(x._2._1))
      .flatMapValues(l => {
        // One pair per segment, each still carrying the vehicle's MonitorInfo.
        l._1.asScala.map(x => (x, l._2))
      })

    // The connection and statement live on the driver; the month is formatted into the SQL to
    // choose the table.
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val sql: String = TravelDetailMysql.saveMysql.format(monthStr)
    val statement = conn.prepareStatement(sql)

    // All segments are pulled to the driver, so their number must fit in driver memory.
    dataRDD.collect().foreach(v => {
      val m: MonitorInfo = v._2._2
      val t: TravelDetail = v._2._1
      // Running total per monitor and sensor flag over the collected rows, in collect order, so sensor
      // and GPS rows each have their own. Segments of 3.5 and 2.0 store 3.5 and then 5.5 as parameter 6.
      val accumulatedKey = m.getMonitorId + "_" + t.getSensorFlag
      var accumulatedGpsMile = accumulatedGpsMileMap.getOrDefault(accumulatedKey, 0.0)
      accumulatedGpsMile += t.getTotalGpsMile
      accumulatedGpsMileMap.put(accumulatedKey, accumulatedGpsMile)

      // If binding a row throws, that row is logged and counted, and the remaining rows still go
      // to the batch.
      try {
        statement.setString(1, m.getMonitorId)
        statement.setInt(2, t.getSensorFlag)
        statement.setLong(3, t.getStartTime)
        statement.setLong(4, t.getEndTime)
        statement.setString(5, m.getMonitorName)
        statement.setDouble(6, accumulatedGpsMile)
        statement.setString(7, t.getStartDateTime)
        statement.setString(8, t.getEndDateTime)
        statement.setString(9, t.getTravelTimeStr)
        statement.setInt(10, t.getTravelNum)
        statement.setDouble(11, t.getTotalGpsMile)
        statement.setDouble(12, t.getTotalOilWearOne)
        statement.setString(13, t.getStartLocation)
        statement.setString(14, t.getEndLocation)
        statement.addBatch()
      } catch {
        case e: Exception =>
          errorNum += 1
          log.error(s"${transformChinese}mysql存储异常:ID${m.getMonitorId}:异常原因：${e}")
      }
    })
    // Read after collect, so every map task has already added to it.
    errorNum += errorAcc.value.toInt

    // All bound rows are sent in one batch, and then the statement and connection are closed
    // before the end message reports errorNum.
    statement.executeBatch()
    statement.close()
    conn.close()

    // 推送日志信息
    DevOpsUtil.pushEndTaskMessage(
      taskEntity,
      DevopsConstant.MESSAGE_TYPE_TASK,
      errorNum,
      namespace
    )

    (null, SINK_TABLE_NAME + monthStr)

  }

}
