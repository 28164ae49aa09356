/*
 * Loads one day of video patrol detail rows from MySQL into a Spark RDD keyed by monitor UUID.
 * load works out the day window, runs the daily query over JDBC and turns each row into a
 * VideoPollingDetail with getRdd. It then parallelizes the rows, groups them per monitor and pairs
 * each group with a new MonitorInfo. The grouped RDD is persisted to disk, counted for the log and
 * returned, or an empty RDD is returned when there are no rows.
 */
package com.zw.service.source.newapi.cardangerous

import java.util
import java.util.{Map, UUID}

import com.redislabs.provider.redis._
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.carDangerous.VideoPollingDetail
import com.zw.service.source.newapi.SourceUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class VideoPollingDetailSource extends SourceNewAPI[VideoPollingDetail] {
  private val log = LoggerFactory.getLogger(this.getClass)
  override val sourceChinese: String = "视频巡检明细"

  /**
   * Lets any type in this class's scope get a Kryo-based Dataset encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
   * Stays null until initRedisConf runs inside load.
   */
  var rContext: RedisContext = _
  var time: DateTime = _

  /**
    * 初始化redis配置连接
    */
  def initRedisConf(sparkSession: SparkSession): Unit = {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  override def load(ss: SparkSession, params: Map[String, AnyRef]): RDD[(UUID,( Iterable[VideoPollingDetail],MonitorInfo))] = {
    // This value is only used by the next log line, because initTime replaces it below.
    time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    log.info(s"+++视频巡检明细离线数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")

    initRedisConf(ss)
    time = initTime(params)
    // The query window is in epoch seconds, from midnight to the next midnight. For example, a
    // start of 1000 gives an end of 1000 + 86400.
    val startTime: Long = time.getMillis / 1000
    val endTime: Long = time.plusDays(1).getMillis / 1000

    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val statement = conn.createStatement()
    val result = statement.executeQuery(VideoPollingSql.getDaySql.format(startTime, endTime))

    val rowList = new util.ArrayList[VideoPollingDetail]()
    try {
      while (result.next()) {
        rowList.add(getRdd(result))
      }
    } finally {
      statement.close()
      conn.close()
    }
    // A malformed MONITOR_ID makes UUID.fromString throw when a Spark action runs.
    val videoPollingRDD = ss.sparkContext.parallelize(rowList.asScala).
      map(m => {
        (UUID.fromString(m.getMonitorIdStr), m)
      }).filter(_ != null).groupByKey().map(r=>{
      (r._1,(r._2,new MonitorInfo))
    }).persist(StorageLevel.DISK_ONLY_2)
    // The isEmpty check runs the first job, which fills the persisted RDD.
    if (videoPollingRDD.isEmpty()) {
      log.info(s"----${sourceChinese}数据量：0")
      ss.sparkContext.emptyRDD
    } else {
      // allCount counts detail rows and vehicleCount counts monitors. Two monitors with 3 and 2
      // rows log 5 and 2.
      val allCount = videoPollingRDD.flatMapValues(f => f._1).map(l => 1L).reduce(_ + _)
      val vehicleCount = videoPollingRDD.map(l => 1L).reduce(_ + _)
      log.info(s"----${sourceChinese}数据量：${allCount},监控对象数量:${vehicleCount}")
      videoPollingRDD
    }
  }

  /**
   * JDBC getLong and getInt return 0 when a column is SQL NULL.
   */
  private def getRdd(result: java.sql.ResultSet) = {
    val startTime = result.getLong("START_TIME")
    val status = result.getInt("STATUS")
    val channelNum = result.getInt("CHANNEL_NUM")
    val monitorId = result.getString("MONITOR_ID")
    val monitorName = result.getString("MONITOR_NAME")
    val plateColor = result.getInt("PLATE_COLOR")
    val monitorType = result.getString("MONITOR_TYPE")
    val groupName = result.getString("GROUP_NAME")
    val failReason = result.getString("FAIL_REASON")
    new VideoPollingDetail(startTime, monitorId, monitorName, plateColor, monitorType, groupName, channelNum, status, failReason)
  }

}
