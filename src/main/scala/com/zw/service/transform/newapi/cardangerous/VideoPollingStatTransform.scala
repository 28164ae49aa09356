/*
 * Turns each monitor's grouped video-polling detail records into one daily statistic and writes
 * all of them in a single batch to a MySQL table chosen by month. process first fixes the
 * statistic day, maps every group to a VideoPollingStat, collects the results on the driver and
 * binds them to one PreparedStatement. It returns (null, null), so it produces no HBase Puts.
 */
package com.zw.service.transform.newapi.cardangerous

import java.sql.PreparedStatement
import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.carDangerous.{VideoPollingDetail, VideoPollingStat}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.source.newapi.cardangerous.VideoPollingSql
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

/**
  * 视频的巡检统计
  */
class VideoPollingStatTransform extends TransformNewAPI[VideoPollingDetail] {
  override var params: util.Map[String, Object] = _
  override var transformChinese: String = "视频巡检统计表"
  override var SINK_TABLE_NAME: String = "VIDEO_POLLING_STATS_"
  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Supplies a Kryo-based Spark Encoder for any type that has a ClassTag.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
  }

  override def close(): Unit = {}

  /**
   * The advance-day parameter must be an Integer or the cast fails; with 1, time becomes yesterday
   * at 00:00, and that value in seconds is stored as the day.
   */
  override def process(input: RDD[(UUID, (Iterable[VideoPollingDetail], MonitorInfo))], params: util.Map[String, Object]): (RDD[Put], String) = {
    //获取统计日期（提前若干天，取当天零点）
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    //进行转换
    val dataRDD: RDD[VideoPollingStat] = input.map(r => {
      val data = r._2._1
      val video = new VideoPollingStat
      video.setDay(time.getMillis / 1000)
      // Each max reduces a field over the group to one value; an empty group would make max throw.
      video.setMonitorIdStr(data.map(_.getMonitorIdStr).max)
      video.setMonitorName(data.map(_.getMonitorName).max)
      video.setPlateColor(data.map(_.getPlateColor).max)
      video.setMonitorType(data.map(_.getMonitorType).max)
      video.setGroupName(data.map(_.getGroupName).max)
      //过滤数据 获取成功次数
      val success = data.count(x => x.getStatus == 0)
      //成功次数
      video.setSuccess(success)
      //总次数
      video.setTotal(data.size)
      video
    })

    // The table name is filled with the year and two-digit month of the statistic day.
    val tableSuffix = time.toString("yyyyMM")
    val day = time.getMillis / 1000
    val conn = SourceUtils.getMysqlConn(params).getConnection
    val sql = VideoPollingSql.saveMysql.format(tableSuffix)
    val statement: PreparedStatement = conn.prepareStatement(sql)
    // All rows are collected to the driver; a row whose binding fails is logged and not added to
    // the batch.
    dataRDD.collect().foreach(v => {
      try {
        statement.setLong(1, day)
        statement.setString(2, v.getMonitorIdStr)
        statement.setString(3, v.getMonitorName)
        statement.setInt(4, v.getPlateColor)
        statement.setString(5, v.getMonitorType)
        statement.setString(6, v.getGroupName)
        statement.setLong(7, v.getTotal)
        statement.setLong(8, v.getSuccess)
        statement.addBatch()
      } catch {
        case e: Exception =>
          log.error(s"${transformChinese}mysql存储异常:ID${v.getMonitorIdStr}:异常原因：$e")
      }
    })
    // Every added row is sent in this one batch call.
    statement.executeBatch()
    statement.close()
    conn.close()
    log.info(s"+++完成${transformChinese}统计")
    (null, null)
  }
}
