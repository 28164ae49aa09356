/*
 * Builds one daily message-issue statistics row per monitor group and inserts the rows into a
 * monthly MySQL table. process turns each group of MessageIssue records into a MsgIssueStat,
 * collects the rows to the driver and adds each to one batched prepared statement. The table
 * suffix and stored day come from the current date moved back by the configured advance days, not
 * from the records. It returns (null, null), so no HBase Puts are produced.
 */
package com.zw.service.transform.newapi.cardangerous

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.carDangerous.{MessageIssue, MsgIssueStat}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.source.newapi.cardangerous.MsgIssueMonitorSql
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

class MsgIssueStatTransform extends TransformNewAPI[MessageIssue] {
  override var params: util.Map[String, AnyRef] = null
  override var transformChinese: String = "消息下发统计表"
  override var SINK_TABLE_NAME: String = "ISSUE_MESSAGE_STATS_"
  private val log = LoggerFactory.getLogger(this.getClass)

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
  }
  override def close(): Unit = {}
  override def process(input: RDD[(UUID, (Iterable[MessageIssue], MonitorInfo))], params: util.Map[String, AnyRef]): (RDD[Put], String) = {
    import scala.collection.JavaConversions._
    // Floors to the start of today minus SOURCE_ADVANCE_DAY days in the default time zone; an
    // advance of 1 gives the start of yesterday.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val dataRDD = input.map(r => {
      val data: Iterable[MessageIssue] = r._2._1
      val msgIssueStat = new MsgIssueStat
      // Midnight of the latest issue time, in epoch seconds; the insert below binds the run's day
      // instead of this value.
      msgIssueStat.setDay(new DateTime(data.map(_.getIssueTime).max).withMillisOfDay(0).getMillis/1000)
      // max over strings picks the lexicographically greatest value, so one value represents the
      // whole group.
      msgIssueStat.setMonitorIdStr(data.map(_.getMonitorIdStr).max)
      msgIssueStat.setMonitorName(data.map(_.getMonitorName).max)
      msgIssueStat.setPlateColor(data.map(_.getPlateColor).max)
      msgIssueStat.setMonitorType(data.map(_.getMonitorType).max)
      msgIssueStat.setGroupName(data.map(_.getGroupName).max)
      // Status 0 counts as success and 1 as fail; any other status appears only in the total.
      msgIssueStat.setSuccess(data.count(_.getIssueStatus == 0))
      msgIssueStat.setFail(data.count(_.getIssueStatus == 1))
      // Type 1 feeds the manual counters and type 0 the system counters, each split by the same
      // status values.
      msgIssueStat.setManualIssueSuccess(data.count(x => x.getIssueStatus == 0 && x.getIssueType == 1))
      msgIssueStat.setManualIssueFail(data.count(x => x.getIssueStatus == 1 && x.getIssueType == 1))
      msgIssueStat.setSystemIssueSuccess(data.count(x => x.getIssueStatus == 0 && x.getIssueType == 0))
      msgIssueStat.setSystemIssueFail(data.count(x => x.getIssueStatus == 1 && x.getIssueType == 0))
      msgIssueStat.setTotal(data.size)
      msgIssueStat
    })
    //数据存储到mysql
    val tableSuffix = time.toString("yyyyMM")
    // Epoch seconds, bound as the day column of every row.
    val day = time.getMillis/1000
    val conn = SourceUtils.getMysqlConn(params).getConnection
    val sql = MsgIssueMonitorSql.saveMysql.format(tableSuffix)
    val statement = conn.prepareStatement(sql)
    // A row whose binding throws is logged and never reaches addBatch, so it is left out of the
    // insert.
    dataRDD.collect().foreach(v => {
      try {
        statement.setLong(1, day)
        statement.setString(2, v.getMonitorIdStr)
        statement.setString(3, v.getMonitorName)
        statement.setInt(4, v.getPlateColor)
        statement.setString(5, v.getMonitorType)
        statement.setString(6, v.getGroupName)
        statement.setLong(7, v.getSuccess)
        statement.setLong(8, v.getFail)
        statement.setLong(9, v.getManualIssueSuccess)
        statement.setLong(10, v.getManualIssueFail)
        statement.setLong(11, v.getSystemIssueSuccess)
        statement.setLong(12, v.getSystemIssueFail)
        statement.setLong(13, v.getTotal)
        statement.addBatch()
      }catch {
        case e:Exception => {
          log.error(s"${transformChinese}mysql存储异常:ID${v.getMonitorIdStr}:异常原因：${e}")
        }
      }
    })
    statement.executeBatch()
    statement.close()
    conn.close()
    log.info(s"+++完成${transformChinese}统计")
    (null, null)
  }



}
