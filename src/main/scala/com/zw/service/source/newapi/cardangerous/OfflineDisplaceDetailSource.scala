/*
 * Loads one day of offline-displacement rows from MySQL and turns them into a Spark RDD of detail
 * lists grouped per monitored object. Load sets the shared time field from the params, shifted
 * back a number of days, and queries the seconds window [time, time + 1 day). It reads every row
 * on the driver through getRdd, then parallelizes, groups and persists the result. Each group is
 * paired with a fresh MonitorInfo.
 */
package com.zw.service.source.newapi.cardangerous

import java.sql.ResultSet
import java.util
import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.carDangerous.OfflineDisplaceDetail
import com.zw.service.source.newapi.SourceUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class OfflineDisplaceDetailSource extends SourceNewAPI[OfflineDisplaceDetail] {

  /**
   * Gives any type that has a ClassTag a Kryo-based Encoder whenever an implicit Encoder is needed
   * in this class.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] =
    Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "两客一危-离线位移统计"

  //表名
  val inputTableName: String = "OFFLINE_DISPLACE_DETAIL"

  /**
   * Holds the day start set by the most recent load call, so each call overwrites it.
   */
  var time: DateTime = _

  /** 加载数据接口 */
  override def load(sparkSession: SparkSession,
                    params: util.Map[String, Object]): RDD[(UUID, (Iterable[OfflineDisplaceDetail], MonitorInfo))] = {
    load(0, sparkSession, params)
  }

  /** 加载指定天数数据接口 */
  def load(beforeDay: Int,
           sparkSession: SparkSession,
           params: util.Map[String, Object]): RDD[(UUID, (Iterable[OfflineDisplaceDetail], MonitorInfo))] = {
    time = initTime(params)
    // Shifts back beforeDay days, so a beforeDay of 0 keeps the time from initTime unchanged.
    time = time.plusDays(-1 * beforeDay)
    log.info("+++" + sourceChinese + "离线数据处理:" + time.toString("yyyy-MM-dd HH:mm:ss"))
    // Bounds are in epoch seconds, so 1,000,000,000,000 ms gives a start of 1,000,000,000 and an
    // end of 1,000,086,400.
    val startTime = time.getMillis / 1000
    val endTime = time.plusDays(1).getMillis / 1000
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val statement = conn.createStatement()
    val result = statement
      .executeQuery(OfflineDisplaceSql.getDaySql.format(startTime, endTime))
    val rowList = new util.ArrayList[OfflineDisplaceDetail]()
    try {
      while (result.next()) {
        rowList.add(getRdd(result))
      }
    } finally {
      statement.close()
      conn.close()
    }
    import sparkSession.implicits._
    val offlineDisplaceRDD = sparkSession.sparkContext
      .parallelize(rowList.asScala)
      .map(f => (UUID.fromString(f.getMonitorIdStr), f))
      .filter(_ != null)
      .groupByKey()
      .map(r => (r._1, (r._2, new MonitorInfo()))) //(监控对象id, (明细, 监控对象信息))
      .persist(StorageLevel.DISK_ONLY_2)
    if (!offlineDisplaceRDD.isEmpty()) {
      val allCount = offlineDisplaceRDD.flatMapValues(f => f._1).map(f => 1L).reduce(_ + _)
      // Counts one per group, which is the number of distinct monitor ids.
      val vehicleCount = offlineDisplaceRDD.map(f => 1L).reduce(_ + _)
      log.info("----" + sourceChinese + "数据量：" + allCount + ",监控对象数量:" + vehicleCount)
      offlineDisplaceRDD
    } else {
      log.info("----" + sourceChinese + "数据量：" + 0)
      sparkSession.sparkContext.emptyRDD
    }
  }

  /**
   * Reads the current cursor row by column name into one detail, so the caller must already have
   * advanced it with next().
   */
  private def getRdd(result: ResultSet) = {
    val endTime = result.getLong("END_TIME")
    val monitorId = result.getString("MONITOR_ID")
    val monitorName = result.getString("MONITOR_NAME")
    val plateColor = result.getInt("PLATE_COLOR")
    val monitorType = result.getString("MONITOR_TYPE")
    val groupName = result.getString("GROUP_NAME")
    val startTime = result.getLong("START_TIME")
    val displaceMile = result.getDouble("DISPLACE_MILE")
    new OfflineDisplaceDetail(endTime,
                              monitorId,
                              monitorName,
                              plateColor,
                              monitorType,
                              groupName,
                              startTime,
                              displaceMile)
  }

}
