/*
 * Builds one day of per-handler warning tallies: it reads from TDengine, over Spark JDBC, the risk
 * records whose result column is 2, groups them by handler id on the driver, and writes one row
 * per handler into a monthly MySQL table through a batched prepared statement. All of the work
 * happens inside load, which first sets the shared time field from the parameters. It then returns
 * an empty RDD.
 */
package com.zw.service.source.newapi.falsealarmstats

import java.sql.Connection
import java.util.{HashMap, Map, UUID}

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.FalseAlarmData
import com.zw.service.entity.Positional
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import org.apache.commons.lang3.StringUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

/**
 * 报警误报统计
 */
class FalseAlarmStatsSource extends SourceNewAPI[Positional] {

  override val sourceChinese: String = "报警误报统计"

  /**
   * Derives a Kryo-based Spark encoder for any type that has a ClassTag, so Dataset operations in
   * this class can find an implicit encoder.
   */
  implicit def kryoEncoder[A](implicit ct: reflect.ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * 日表表名
   */
  private final val DAY_INPUT_TABLE = "RISK"
  private final val DAY_SINK_TABLE = "FALSE_ALARM_STATS_"

  /**
   * 处理起始时间
   */
  var time: DateTime = _

  /**
   * 加载待处理的数据
   *
   * @param params       策略相关参数
   */
  override def load(ss: SparkSession, params: Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    var conn: Connection = null
    try {
      log.info("开始报警误报统计（日表），FALSE_ALARM_STATS")
      time = initTime(params)
      // Epoch seconds of the day's start, stored as the day value in every output row.
      val day = time.getMillis / 1000
      val sink = new HBaseSink
      sink.open(params)
      // The "yyyyMM" suffix picks the monthly output table, so each day is written to the table of
      // the month it starts in.
      val tableSuffix = time.toString("yyyyMM")
      val startTime = time.toString("yyyy-MM-dd HH:mm:ss")
      // The end is exclusive, so a warning at exactly the next midnight belongs to the next day.
      val endTime = time.plusDays(1).toString("yyyy-MM-dd HH:mm:ss")

      val namespace = params.get("taos.nameSpace").asInstanceOf[String]
      val user = params.get("taos.username").asInstanceOf[String]
      val password = params.get("taos.password").asInstanceOf[String]
      // The URL template takes three %s placeholders, filled in the order namespace, user,
      // password.
      val url = params.get("taos.url").asInstanceOf[String].format(namespace, user, password)
      val jdbcProp = SourceUtils.initTDengineProp(params)
      // The parenthesised query with alias t is passed to jdbc as a table expression. Each %%
      // becomes a literal % after format, so each LIKE matches a type string that contains that
      // digit anywhere.
      var sql =
        s"""(SELECT warning_time,deal_people_id,deal_id,deal_org_name,type """ +
          s"""FROM risk WHERE warning_time >= '%s' AND warning_time < '%s' AND result = 2 """ +
          s"""AND (type LIKE '%%1%%' OR type LIKE '%%2%%' OR """ +
          s"""type LIKE '%%3%%' OR type LIKE '%%4%%' OR type LIKE '%%6%%'))t"""
      sql = sql.format(startTime, endTime)
      val taosData: Dataset[org.apache.spark.sql.Row] = ss.read.jdbc(url, sql, jdbcProp)
      // 逐条统计每个处理人的各类误报数
      val statMap = new HashMap[String, FalseAlarmData]
      // collect pulls every matching row to the driver, so the HashMap is filled single-threaded.
      taosData.collect().foreach(row => {
        val dealId: String = row.getAs("deal_people_id")
        // Rows without a handler id are skipped entirely.
        if(StringUtils.isNotBlank(dealId)){
          val dealName: String = row.getAs("deal_id")
          val dealOrgName: String = row.getAs("deal_org_name")
          val alarmType: String = row.getAs("type")
          var data = statMap.get(dealId)
          // The first row for a handler creates its record with the day and id; later rows reuse
          // it.
          if (data == null) {
            data = new FalseAlarmData
            data.setDay(day)
            data.setDealId(dealId)
            statMap.put(dealId, data)
          }
          // Name and organisation are overwritten on every row, so the last row read for a handler
          // wins.
          data.setDealName(dealName)
          data.setDealOrgName(dealOrgName)
          if (StringUtils.isNotBlank(alarmType)) {
            val typeArr = StringUtils.split(alarmType, ",")
            // Each comma-separated code is counted once; e.g. "1,2" adds one to tired and one to
            // distraction, while codes other than 1, 2, 3, 4 and 6 are ignored.
            typeArr.foreach {
              case "4" => data.setCrash(data.getCrash + 1)
              case "3" => data.setException(data.getException + 1)
              case "2" => data.setDistraction(data.getDistraction + 1)
              case "1" => data.setTired(data.getTired + 1)
              case "6" => data.setIntenseDriving(data.getIntenseDriving + 1)
              case _ =>
            }
          }
        }
      })
      // 统计结果存入mysql
      conn = SourceUtils.getMysqlConn(params).getConnection
      val statement = conn.prepareStatement(FalseAlarmStatsSql.saveSql.format(tableSuffix))
      statMap.values().toArray.foreach(m => {
        val v = m.asInstanceOf[FalseAlarmData]
        // A binding failure for one handler is logged and that row is left out, while the
        // remaining rows still join the batch.
        try {
          statement.setLong(1, v.getDay)
          statement.setString(2, v.getDealId)
          statement.setString(3, v.getDealName)
          statement.setString(4, v.getDealOrgName)
          statement.setInt(5, v.getTired)
          statement.setInt(6, v.getDistraction)
          statement.setInt(7, v.getException)
          statement.setInt(8, v.getCrash)
          statement.setInt(9, v.getIntenseDriving)
          statement.addBatch()
        } catch {
          case e: Exception =>
            log.error("报警误报统计存储异常:ID" + v.getDealId + ":异常原因：" + e)
        }
      })
      // All handler rows are sent in one batch; a failure here reaches the outer catch, which logs
      // it and rethrows.
      statement.executeBatch()
      statement.close()
      conn.close()
      log.info("结束报警误报统计（日表），FALSE_ALARM_STATS")
    } catch {
      case e: Exception =>
        log.error("报警误报统计算法异常！", e)
        throw e
    } finally {
      if (conn != null) {
        conn.close()
      }
    }
    // The statistics are written to MySQL as a side effect, so this source hands Spark an empty
    // RDD; a failure is rethrown.
    ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
  }

}
