/*
 * Builds a daily stop (parking) report for each vehicle from its positions and saves it to MySQL.
 * On the executors, process drops drift points from each vehicle's positions and splits them into
 * stop segments in two ways: sensor-based and GPS-based. It totals each set and keeps one as the
 * primary figures, chosen by whether the vehicle has a mileage sensor. The rows are collected to
 * the driver and batch-inserted into a monthly table. Errors are counted and sent with the devops
 * end message, and open must run first so namespace is set.
 */
package com.zw.service.transform.newapi.parkingreport

import java.util.{Map, UUID}

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{ParkingInfo, Positional}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{CommonUtil, DevOpsUtil, RedisUtil, TravelStopUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.reflect.ClassTag

//停止报表
//一车一档（逐天存储）表名：STOPPED_REPORT_yyyyMM，
class ParkingTransform extends TransformNewAPI[Positional] {
  override var params: Map[String, AnyRef] = _
  override var transformChinese: String = "停止报表"
  var namespace: String = ""
  override var SINK_TABLE_NAME: String = "STOPPED_REPORT_"
  //日志
  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Supplies a Kryo-based Spark Encoder for any type that has a ClassTag, so Dataset operations
   * can serialize domain objects without a bean encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
    * 初始化
    *
    * @param params 参数集合
    */
  override def open(params: Map[String, AnyRef]): Unit = {
    this.params = params
    // Falls back to an empty namespace when the key is absent; the namespace is only passed to the
    // devops start and end messages.
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  /**
    * 销毁资源
    */
  override def close(): Unit = {

  }

  /**
    * 创建redis连接池
    *
    * @param params 参数集合
    */
  def createRedisConn(params: Map[String, AnyRef]): Unit = {
    // process calls this inside the map, so it runs on the executors once per vehicle. A failed
    // require throws IllegalArgumentException, which the catch in process counts as a failed
    // vehicle.
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redisPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redisHosts != null, "参数:redis.hosts不能为空.")
    require(redisPass != null, "参数:redis.password不能为空.")
    require(host != null && host != "", "参数:redis.host不能为空")
    RedisUtil.initConf(redisHosts, redisPass, host)
    RedisUtil.poolInit(host)
  }

  /**
    * 处理逻辑
    *
    * @param positionalRDD 北斗/gps数据
    * @return 结果数据, 输出表名
    */
  override def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: Map[String, AnyRef]): (RDD[Put], String) = {
    //推送开始运维任务信息
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK,
      DevopsConstant.TASK_ID_A01004,
      namespace
    )
    var errorNum = 0
    // Target day is now minus SOURCE_ADVANCE_DAY days, floored to midnight. With an advance of 1,
    // it is the start of yesterday, so a run on the first of a month writes into the previous
    // month's table.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy()
    val monthStr = time.toString("yyyyMM")
    // Epoch seconds of the day's start, stored as the date column.
    val day = time.getMillis / 1000
    // Closures cannot update the driver-side errorNum, so executor failures are counted here. The
    // count is read only after collect has finished.
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    val dataRDD = positionalRDD.map(vcIdData => {
      try {
        createRedisConn(params)
        val vcId = vcIdData._1
        var pList = vcIdData._2._1.toList.asJava
        //过滤漂移的逻辑
        pList = CommonUtil.positionalInfoAbnormalFilter(pList)
        var mileSensorFlag = false
        if (CommonUtil.checkHaveMileSensor(vcId.toString)) {
          mileSensorFlag = true
        }
        // Non-travel segments are the stops. Each total adds up travel time in ms and GPS mileage,
        // counts the segments and keeps the end location of the last one. The location stays null
        // when there are no stops.
        val sensorTravelDetailList = TravelStopUtil.getDetailList(pList, true).filter(x => !x.isTravelState)
        var sensorStopTime = 0L
        var sensorStopNum = 0
        var sensorStopMile = 0.0
        var sensorStopLocation: String = null
        sensorTravelDetailList.foreach(travelDetail => {
          sensorStopTime += travelDetail.getTravelTime
          sensorStopNum += 1
          sensorStopLocation = travelDetail.getEndLocation
          sensorStopMile += travelDetail.getTotalGpsMile
        })
        // Same totals from the GPS-based split. Both sets are stored, whichever is primary.
        val gpsTravelDetailList = TravelStopUtil.getDetailList(pList, false).filter(x => !x.isTravelState)
        var gpsStopTime = 0L
        var gpsStopNum = 0
        var gpsStopMile = 0.0
        var gpsStopLocation: String = null
        gpsTravelDetailList.foreach(travelDetail => {
          gpsStopTime += travelDetail.getTravelTime
          gpsStopNum += 1
          gpsStopLocation = travelDetail.getEndLocation
          gpsStopMile += travelDetail.getTotalGpsMile
        })
        var stopTime = 0L
        var stopNum = 0
        var stopMile = 0.0
        var stopLocation: String = null
        // The primary stop fields copy the sensor totals when the vehicle has a mileage sensor,
        // otherwise the GPS totals.
        if (mileSensorFlag) {
          stopTime = sensorStopTime
          stopNum = sensorStopNum
          stopMile = sensorStopMile
          stopLocation = sensorStopLocation
        } else {
          stopTime = gpsStopTime
          stopNum = gpsStopNum
          stopMile = gpsStopMile
          stopLocation = gpsStopLocation
        }
        val parkingInfo = new ParkingInfo
        parkingInfo.setVehicleId(vcId.toString)
        parkingInfo.setVehicleIdInHbase(UuidUtils.getBytesFromUUID(vcId))
        // Milliseconds are truncated to seconds, e.g. 90500 ms becomes 90.
        parkingInfo.setStopTime(stopTime / 1000L)
        parkingInfo.setStopNumber(stopNum)
        parkingInfo.setStopLocation(stopLocation)
        parkingInfo.setStopMile(stopMile)
        parkingInfo.setSensorFlag(if (mileSensorFlag) 1 else 0)
        parkingInfo.setSensorStopTime(sensorStopTime / 1000L)
        parkingInfo.setSensorStopMile(sensorStopMile)
        parkingInfo.setSensorStopLocation(sensorStopLocation)
        parkingInfo.setSensorStopNumber(sensorStopNum)
        parkingInfo.setDeviceStopTime(gpsStopTime / 1000L)
        parkingInfo.setDeviceStopMile(gpsStopMile)
        parkingInfo.setDeviceStopLocation(gpsStopLocation)
        parkingInfo.setDeviceStopNumber(gpsStopNum)
        val m = vcIdData._2._2
        parkingInfo.setAssignmentName(m.getAssignmentName)
        parkingInfo.setProfessionalsName(m.getProfessionalsName)
        parkingInfo.setPhone(m.getProfessionalsPhone)
        parkingInfo.setMonitorName(m.getMonitorName)
        parkingInfo
      } catch {
        // Returning null lets the filter below drop the vehicle, so a failed vehicle is missing
        // from the report and counted once.
        case e: Exception =>
          errorAcc.add(1)
          log.error(s"${vcIdData._1.toString} 数据异常", e)
          null
      }
    }).filter(_ != null)

    // The single connection and statement live on the driver. collect pulls every report row into
    // driver memory.
    val conn = SourceUtils.getMysqlConn(params).getConnection
    val sql = ParkingReportSql.saveMysql.format(monthStr)
    val statement = conn.prepareStatement(sql)
    dataRDD
      .collect()
      .foreach(v => {
        try {
          // The parameter indexes must match the placeholder order of ParkingReportSql.saveMysql.
          // Index 2 is the day in epoch seconds.
          statement.setString(1, v.getVehicleId)
          statement.setLong(2, day)
          statement.setString(3, v.getMonitorName)
          statement.setString(4, v.getAssignmentName)
          statement.setString(5, v.getProfessionalsName)
          statement.setString(6, v.getPhone)
          statement.setLong(7, v.getStopTime)
          statement.setInt(8, v.getStopNumber)
          statement.setString(9, v.getStopLocation)
          statement.setDouble(10, v.getStopMile)
          statement.setInt(11, v.getSensorFlag)
          statement.setDouble(12, v.getDeviceStopMile)
          statement.setLong(13, v.getDeviceStopTime)
          statement.setLong(14, v.getDeviceStopNumber)
          statement.setString(15, v.getDeviceStopLocation)
          statement.setDouble(16, v.getSensorStopMile)
          statement.setLong(17, v.getSensorStopTime)
          statement.setInt(18, v.getSensorStopNumber)
          statement.setString(19, v.getSensorStopLocation)
          statement.addBatch()
        } catch {
          case e: Exception =>
            // A row whose binding fails never reaches addBatch and is only logged and counted.
            errorNum += 1
            log.error(s"${transformChinese}mysql存储异常:ID${v.getVehicleId}:异常原因：${e}")
        }
      })
    // Total errors are the driver-side binding failures plus the per-vehicle failures from the
    // executors.
    errorNum += errorAcc.value.toInt
    // All rows go in one batch, which runs before the statement and connection are closed.
    statement.executeBatch()
    statement.close()
    conn.close()
    // After the end message, process returns no Put RDD, only the monthly table name
    // STOPPED_REPORT_ plus yyyyMM.
    log.info(s"+++完成${transformChinese}统计")
    //推送结束运维任务信息
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK,
      errorNum, namespace
    )
    (null, SINK_TABLE_NAME + monthStr)
  }
}
