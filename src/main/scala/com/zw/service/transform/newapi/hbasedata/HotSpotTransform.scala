/*
 * Builds a monthly per-vehicle summary of where each vehicle's positions fell, keyed by each
 * record's reserve value, and writes it to MySQL. For each vehicle, process counts records per
 * distinct reserve value and finds the vehicle's westernmost, easternmost, southernmost and
 * northernmost valid points through dealData. It then collects all rows to the driver and
 * batch-inserts them into a month-named table. It reports task start and end, with an error count,
 * through DevOpsUtil. open must run before process because it sets the namespace used in those
 * messages.
 */
package com.zw.service.transform.newapi.hbasedata

import java.sql.PreparedStatement
import java.util.{Map, UUID}

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{PositionStatistic, Positional}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{DevOpsUtil, RedisUtil}
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

/**
  * 城市轨迹信息月分布图模型
  *
  */
class HotSpotTransform extends TransformNewAPI[Positional] {

  override var params: Map[String, Object] = _
  override var transformChinese: String = "城市轨迹信息月分布图"
  var namespace:String = ""
  override var SINK_TABLE_NAME: String = "POSITION_STATISTIC_"

  /**
   * Supplies a Kryo-based Spark Encoder for any type that has a ClassTag.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  val EMPTY_DATA1 = "[]"
  val EMPTY_DATA2 = "{}"

  private val log = LoggerFactory.getLogger(this.getClass)

  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    // If the namespace key is absent, the namespace is an empty string.
    this.namespace = this.params.getOrDefault(GatherKeys.TAOS_NAMESPACE,"").asInstanceOf[String]
  }

  override def close(): Unit = {

  }

  /**
    * 创建redis连接池
    *
    * @param params 配置参数
    */
  def createRedisConn(params: Map[String, Object]): Unit = {
    // Both redis.hosts and the password must be non-null, and host must also be non-empty. The
    // config is initialised before the pool for that host is created.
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
    * 对单一车辆的数据操作
    *
    * @param vehicleId      车辆id
    * @param vehicleIdBytes 车辆id字节数组
    * @param pList          各车定位数据集合
    * @return PositionStatistic集合，无有效经纬度时为null
    */
  private def dealData(vehicleId: String, vehicleIdBytes: Array[Byte], pList: List[Positional]): List[PositionStatistic] = {
    // area为reserve
    val cityCount: scala.collection.immutable.Map[String, Int] = pList.groupBy(_.getReserve).mapValues(_.size)
    // Makes one record per distinct reserve value with its occurrence count; reserves A, A, B give
    // (A,2) and (B,1).
    val psList = cityCount.map { cc =>
      val ps: PositionStatistic = new PositionStatistic
      ps.setAddress(cc._1)
      ps.setAddrCount(cc._2)
      ps.setVehicleId(vehicleId)
      ps.setVehicleIdInHbase(vehicleIdBytes)
      ps
    }

    // Drops points with a null coordinate or a longitude or latitude at or below zero.
    val lonLat = pList
      .filter(p => p.getLongtitude != null && p.getLatitude != null && p.getLongtitude > 0.0 && p.getLatitude > 0.0)
      .map(p => (p.getLongtitude, p.getLatitude))
    if (lonLat.nonEmpty) {
      val ewList = lonLat.map(ll => (ll._1, ll))
      // Tuple ordering compares longitude first and breaks ties by the (lon, lat) pair. With
      // (110,30) and (110,25), the west point is (110,25).
      val westPoint = ewList.min
      val eastPoint = ewList.max

      val nsList = lonLat.map(ll => (ll._2, ll))
      val southPoint = nsList.min
      val northPoint = nsList.max

      // Every area record of the vehicle gets the same four extreme points.
      psList.foreach{ps =>
        ps.setLongtitudeWest(westPoint._2._1.toString)
        ps.setLatitudeWest(westPoint._2._2.toString)
        ps.setLongtitudeEast(eastPoint._2._1.toString)
        ps.setLatitudeEast(eastPoint._2._2.toString)
        ps.setLongtitudeNorth(northPoint._2._1.toString)
        ps.setLatitudeNorth(northPoint._2._2.toString)
        ps.setLongtitudeSouth(southPoint._2._1.toString)
        ps.setLatitudeSouth(southPoint._2._2.toString)
      }
      psList.toList
    } else null
  }

  override def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: java.util.Map[String, Object]): (RDD[Put], String) = {
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK,DevopsConstant.TASK_ID_A01010, namespace)
    var errorNum = 0;
    // SOURCE_ADVANCE_DAY must hold an Int. The date is moved back that many days and floored to
    // midnight; with 1, this gives yesterday at 00:00.
    val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy() //往前推若干天，取当天零点
    val monthStr: String = time.toString("yyyyMM") //月分表用:201802
    // Epoch seconds of that midnight, stored as the day column.
    val day: Long = time.getMillis / 1000

    // Counts vehicles whose processing threw on the executors.
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    //传入数据集的格式为(车辆id, (定位数据集合, 监控对象信息))
    val dataRDD: RDD[PositionStatistic] = positionalRDD.map { vcIdData =>
      try {
        val vcId: UUID = vcIdData._1
        val pList: List[Positional] = vcIdData._2._1.toList.sortBy(_.getVtime)
        // A single blank, "[]" or "{}" reserve discards the whole vehicle.
        if (pList.exists(p => StringUtils.isBlank(p.getReserve) || StringUtils.equals(p.getReserve, EMPTY_DATA1) || StringUtils.equals(p.getReserve, EMPTY_DATA2))) null
        else {
          dealData(vcId.toString, UuidUtils.getBytesFromUUID(vcId), pList)
        }
      } catch {
        case e: Exception =>
          errorAcc.add(1)
          log.error(vcIdData._1.toString + " 数据异常", e)
          null
      }
    }.filter(_ != null).flatMap(l => l)

    var conn = SourceUtils.getMysqlConn(params).getConnection()
    // The month string, such as 201802, is formatted into the SQL, so rows go to that month's
    // table.
    val sql = HotSpotMysql.saveMysql.format(monthStr)
    val statement: PreparedStatement = conn.prepareStatement(sql)
    // collect runs the map above and brings every row to the driver. A row whose binding throws is
    // counted and not added to the batch.
    dataRDD.collect.foreach(v => {
      try {
        statement.setString(1, v.getVehicleId)
        statement.setLong(2, day)
        statement.setString(3, v.getAddress)
        statement.setInt(4, v.getAddrCount)
        statement.setString(5, v.getLongtitudeNorth)
        statement.setString(6, v.getLatitudeNorth)
        statement.setString(7, v.getLongtitudeSouth)
        statement.setString(8, v.getLatitudeSouth)
        statement.setString(9, v.getLongtitudeEast)
        statement.setString(10, v.getLatitudeEast)
        statement.setString(11, v.getLongtitudeWest)
        statement.setString(12, v.getLatitudeWest)
        statement.addBatch()

      } catch {
        case e: Exception =>
          errorNum += 1;
          log.error(transformChinese+"mysql存储异常:ID" + v.getVehicleId + ":异常原因：" + e)
      }
    });
    // Safe to read only now, because collect has already run the job that fills the accumulator.
    errorNum += errorAcc.value.toInt
    statement.executeBatch()
    statement.close()
    conn.close()
    log.info("+++完成" + transformChinese + "统计")
    DevOpsUtil.pushEndTaskMessage(taskEntity,DevopsConstant.MESSAGE_TYPE_TASK,errorNum, namespace)

    (null, SINK_TABLE_NAME + monthStr)
  }

}
