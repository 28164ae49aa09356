/*
 * Loads one day of issued-message rows from MySQL and returns them as a Spark RDD keyed by monitor
 * UUID, each key paired with its grouped messages and an empty MonitorInfo. load sets the shared
 * time and rContext fields, derives a millisecond window from params, and reads every row into
 * memory through getRdd. It then parallelizes, groups, persists and logs counts.
 */
package com.zw.service.source.newapi.cardangerous

import java.sql.ResultSet
import java.util
import java.util.UUID

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

/**
  * 描述：下发消息数据处理服务
  */
import com.redislabs.provider.redis.RedisContext
import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.carDangerous.MessageIssue
import com.zw.service.source.newapi.SourceUtils

class MsgIssueSource extends SourceNewAPI[MessageIssue] {

  /**
   * Gives any type with a ClassTag a Kryo-based Encoder in implicit scope.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "下发消息"

  /**
   * Stays null until load calls initRedisConf.
   */
  var rContext: RedisContext = _

  def initRedisConf(sparkSession: SparkSession): Unit = {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  var time: DateTime = _

  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[MessageIssue], MonitorInfo))] = {
    time = initTime(params)
    log.info(s"+++${sourceChinese}离线数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")
    initRedisConf(ss)
    val startTime = time.getMillis
    // The window is exactly one day, e.g. midnight start gives next midnight.
    val endTime = time.plusDays(1).getMillis
    val conn = SourceUtils.getMysqlConn(params)
    val statement = conn.getConnection.createStatement
    // Start and end millis fill the query's format slots in that order.
    val result = statement.executeQuery(MsgIssueMonitorSql.getDaySql.format(startTime,endTime))

    val rowList = new util.ArrayList[MessageIssue]()

    try {
      while (result.next()) {
        rowList.add(getRdd(result))
      }
    } finally {
      // Runs in finally so the connection closes even if reading a row throws.
      statement.getConnection.close()
      statement.close()
    }

    val msgIssueRDD = ss.sparkContext.parallelize(rowList.toSeq).map(
      m => (UUID.fromString(m.getMonitorIdStr), m)
    )
    //过滤数据为null的
    .filter(x => x != null).groupByKey()
      //监控对象id和对应的下发消息
      .map(r => (r._1, (r._2, new MonitorInfo)))
      .persist(StorageLevel.DISK_ONLY_2)
      .setName("join")

    if (msgIssueRDD.isEmpty()) {
      log.info(s"----${sourceChinese}数据量：0")
      return ss.sparkContext.emptyRDD[(UUID, (Iterable[MessageIssue], MonitorInfo))]
    }

    // allCount totals messages and vehicleCount totals monitors, e.g. three messages over two
    // monitors give 3 and 2.
    val allCount: Long = msgIssueRDD.flatMapValues(x => x._1).map(x => 1L).reduce(_ + _)
    val vehicleCount: Long = msgIssueRDD.map(x => 1L).reduce(_ + _)
    log.info(s"----${sourceChinese}数据量：${allCount},监控对象数量:${vehicleCount}")

    msgIssueRDD
  }
    // Reads the row under the cursor, so the caller must have called next first.
    private def getRdd(result: ResultSet):MessageIssue = {
      val issueTime: Long = result.getLong("ISSUE_TIME")
      val issueType: Int = result.getInt("ISSUE_TYPE")
      val issueStatus: Int = result.getInt("ISSUE_STATUS")
      val monitorId: String = result.getString("MONITOR_ID")
      val monitorName: String = result.getString("MONITOR_NAME")
      val plateColor: Int = result.getInt("PLATE_COLOR")
      val monitorType: String = result.getString("MONITOR_TYPE")
      val groupName = result.getString("GROUP_NAME")
      val issuePeople: String = result.getString("ISSUE_PEOPLE")
      val messageInfo: String = result.getString("MESSAGE_INFO")
      val playType: String = result.getString("PLAY_TYPE")

      new MessageIssue(issueTime, playType,issueType,issueStatus,monitorName,plateColor,monitorType,groupName,issuePeople,messageInfo,monitorId)
    }

}
