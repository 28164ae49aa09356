/*
 * Loads one day of location-interrupt records for passenger and hazardous-goods vehicles from
 * MySQL and turns them into a Spark RDD grouped by monitored object. The one-argument load
 * delegates to the day-offset load, which sets the shared time field, runs the day query between
 * that day's start and the next day's start, and reads every row into a driver-side list through
 * getRdd. The list is then parallelized, keyed by a UUID built from the monitor id, grouped,
 * paired with an empty MonitorInfo, persisted and logged with its counts.
 */
package com.zw.service.source.newapi.cardangerous

import java.sql.ResultSet
import java.util
import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.carDangerous.LocationInterruptDetail
import com.zw.service.source.newapi.SourceUtils

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.slf4j.{Logger, LoggerFactory}
import com.zw.platform.domain.basicinfo.MonitorInfo
import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
  *
  * 2 两客一危---定位中断统计
  *
  */
class LocationInterruptDetailSource extends SourceNewAPI[LocationInterruptDetail] {

  /**
   * Supplies a Kryo-based Spark Encoder for any type that has a ClassTag, so Dataset operations
   * can encode classes that have no built-in encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "两客一危-定位中断统计"

  val inputTableName = "LOCATION_INTERRUPT_DETAIL"

  /**
    * 当前处理的时间
    */
  var time: org.joda.time.DateTime = _

  /**
    * 加载当天的数据
    *
    * @param sparkSession spark session
    * @param params       参数
    * @return 结果rdd
    */
  override def load(sparkSession: SparkSession, params: util.Map[String, Object]):
  RDD[(UUID, (Iterable[LocationInterruptDetail], MonitorInfo))] = {
    load(0, sparkSession, params)
  }

  /**
    * 加载 beforeDay 天前那一天的数据
    *
    * @param beforeDay 前几天的数据
    * @param ss        spark session
    * @param params    参数
    * @return 结果rdd
    */
  def load(beforeDay: Int, ss: SparkSession, params: util.Map[String, Object]):
  RDD[(UUID, (Iterable[LocationInterruptDetail], MonitorInfo))] = {

    time = initTime(params)
    // A negative day shift: beforeDay = 1 moves the window one day earlier than initTime returned,
    // and 0 keeps it.
    time = time.plusDays(-1 * beforeDay)

    log.info(s"+++${sourceChinese}离线数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")

    // START_TIME is in epoch seconds, so the one-day window is too: endTime - startTime = 86400.
    val startTime = time.getMillis / 1000
    val endTime = time.plusDays(1).getMillis / 1000
    // 获取mysql连接
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val statement = conn.createStatement()
    // 执行查询sql
    val result = statement executeQuery LocationInterruptSql.getDaySql.format(startTime, endTime)
    // Every row is collected on the driver before Spark sees any data, so one day's rows must fit
    // in driver memory.
    val rowList = new util.ArrayList[LocationInterruptDetail]()
    try {
      while (result.next()) {
        rowList.add(getRdd(result))
      }
    } finally {
      statement close()
      conn.close()
    }

    // Persisted to disk with two replicas because isEmpty and both counts below each run a
    // separate Spark job over the same RDD.
    val locationInterruptRDD = ss.sparkContext
      .parallelize(rowList.asScala)
      .map(detail => (UuidUtils.getUUIDFromBytes(detail.getMonitorId()), detail))
      .filter(_ != null)
      .groupByKey()
      .map(r => (r._1, (r._2, new MonitorInfo)))
      .persist(StorageLevel.DISK_ONLY_2)

    if (locationInterruptRDD.isEmpty()) {
      log.info(s"----${sourceChinese}数据量：0")
      return ss.sparkContext.emptyRDD
    }

    // Counts detail records across all groups, while vehicleCount counts one per UUID key.
    val allCount = locationInterruptRDD.flatMapValues(f => f._1).map(r => 1L).reduce(_ + _)

    val vehicleCount = locationInterruptRDD.map(r => 1L).reduce(_ + _)
    log.info(s"----${sourceChinese}数据量：${allCount},监控对象数量:${vehicleCount}")
    locationInterruptRDD
  }

  /**
    * 从数据库获取数据
    *
    * @param result 查询结果集
    * @return LocationInterruptDetail对象
    */
  private def getRdd(result: ResultSet): LocationInterruptDetail = {
    // With JDBC getLong and getInt, a SQL NULL in a numeric column becomes 0 rather than failing.
    val startTime: Long = result getLong "START_TIME"
    val monitorId: String = result getString "MONITOR_ID"
    val monitorName: String = result getString "MONITOR_NAME"
    val plateColor: Int = result getInt "PLATE_COLOR"
    val monitorType: String = result getString "MONITOR_TYPE"
    val groupName: String = result getString "GROUP_NAME"
    val interruptTime: Long = result getLong "INTERRUPT_TIME"
    val endTime: Long = result getLong "END_TIME"
    val startLocation: String = result getString "START_LOCATION"
    val endLocation: String = result getString "END_LOCATION"
    new LocationInterruptDetail(startTime, monitorId, monitorName, plateColor, monitorType, groupName, interruptTime,
      endTime, startLocation, endLocation)
  }
}
