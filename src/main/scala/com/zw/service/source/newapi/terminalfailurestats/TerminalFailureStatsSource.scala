/*
 * Counts, for one day, the risk events carrying either of two listed event ids for each monitor,
 * reading them from TDengine over JDBC, and batch-inserts one row per counted monitor into a
 * month-suffixed MySQL table. The load method sets the shared time field from the params, then
 * fetches the monitors' static info. It collects the events to the driver and groups them into a
 * map keyed by monitor id. Finally it walks the collected monitors against that map. When the
 * monitor RDD is null, nothing is queried or written.
 */
package com.zw.service.source.newapi.terminalfailurestats

import java.sql.Connection
import java.util.{HashMap => JHashMap, Map => JMap, UUID}

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.Positional
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

/**
  * 终端失效统计
  */
class TerminalFailureStatsSource extends SourceNewAPI[Positional] {
  /**
   * Gives any type with a ClassTag an implicit Kryo-based Encoder, so Dataset code in this class
   * compiles even for types Spark has no built-in encoder for.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Overwritten on every load call and read after it.
   */
  var time: DateTime = _

  override val sourceChinese: String = "终端失效统计"

  override def load(ss: SparkSession, params: JMap[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    /**
      * 终端失效统计 算法实现
      *1.获取当日终端失效报警事件并按监控对象计数
      *2.获取静态信息
      *3.存储结果
      */
    var conn: Connection = null
    try {
      log.info("开始终端失效统计（日表），TERMINAL_FAILURE_STATS")
      //获取时间
      time = initTime(params)
      // Start of the period in epoch seconds; for example, 86,400,000 ms gives 86400.
      val day = time.getMillis / 1000
      val sink = new HBaseSink
      sink.open(params)

      val tableSuffix = time.toString("yyyyMM")
      //获取监控对象静态信息
      val monitorRdd = SourceUtils.getMonitorRDD(params, ss)
      if (monitorRdd != null) {
        val start_time = time.getMillis
        // BETWEEN is inclusive at both ends, so an event stamped exactly at end_time is counted
        // too.
        val end_time = time.plusDays(1).getMillis
        //获取原始数据
        val namespace = params.get("taos.nameSpace").asInstanceOf[String]
        val user = params.get("taos.username").asInstanceOf[String]
        val password = params.get("taos.password").asInstanceOf[String]
        // The url string is a format template whose placeholders take namespace, user and password
        // in that order.
        val url = params.get("taos.url").asInstanceOf[String].format(namespace, user, password)

        val jdbcProp = SourceUtils.initTDengineProp(params)
        // The parenthesised query aliased as t lets the JDBC reader treat it as a table.
        var sql1 = "(" +
          "SELECT warn_time warnTime,monitor_id monitorId " +
          "FROM risk_event WHERE time BETWEEN %d AND %d AND event_id IN ('296514', '296519') " +
          ")t"
        sql1 = sql1.format(start_time, end_time)
        val taosData = ss.read.jdbc(url, sql1, jdbcProp)
        // 每个监控对象的失效次数
        val statMap = new JHashMap[UUID, Integer]
        // Each group's size becomes the count; three rows for one monitor id store 3. A non-UUID
        // id throws and fails the run.
        taosData.rdd.collect().groupBy(row => row.getAs[String]("monitorid")).foreach(v => {
          statMap.put(UUID.fromString(v._1), v._2.length)
        })
        conn = SourceUtils.getMysqlConn(params).getConnection()
        val statement = conn.prepareStatement(TerminalFailureStatsSql.saveSql.format(tableSuffix))

        monitorRdd.collect().foreach(v => {
          try {
            val failureNum = statMap.get(v._1)
            // Monitors without events get no row, and events for monitors absent from monitorRdd
            // are dropped.
            if (failureNum != null) {
              val m = v._2
              statement.setLong(1, day)
              statement.setString(2, v._1.toString)
              statement.setString(3, m.getMonitorName)
              statement.setString(4, m.getDeviceNumber)
              statement.setString(5, m.getTerminalManufacturer)
              statement.setString(6, m.getGroupName)
              statement.setInt(7, m.getDeviceType.toInt)
              statement.setString(8, m.getTerminalType)
              statement.setInt(9, failureNum)
              statement.addBatch()
            }
          } catch {
            // A failing monitor, such as one whose device type is not numeric, is logged and
            // skipped while the rest of the batch goes on.
            case e: Exception =>
              log.error(s"终端失效统计存储异常:ID${v._1.toString}:异常原因：${e}")
          }
        })
        statement.executeBatch
        statement.close()
        conn.close()
        log.info("结束终端失效统计（日表），TERMINAL_FAILURE_STATS")
      }
    } catch {
      // Any failure is logged and rethrown, so the run fails; on success the method returns the
      // empty RDD because results go straight to MySQL.
      case e: Exception =>
        log.error("终端失效统计算法异常！", e)
        throw e
    } finally {
      // Covers the exit paths where the earlier close is never reached.
      if (conn != null) {
        conn.close
      }
    }

    //返回空RDD
    ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]

  }

}
