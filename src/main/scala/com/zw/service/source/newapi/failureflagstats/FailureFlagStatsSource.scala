/*
 * Reads one day of forwarded alarm rows from a month-named MySQL table through Spark JDBC. It
 * counts, per group, the alarms whose FAILURE_FLAG is 0, split into seven alarm categories, and
 * writes one row per group back to MySQL with a batched prepared statement. load assigns the
 * shared `time` field before calling dayStats, which reads it to stamp the rows, so dayStats
 * depends on load running first. The results are only written to the database, and load returns an
 * empty RDD.
 */
package com.zw.service.source.newapi.failureflagstats

import java.sql.Connection
import java.util.UUID
import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.Positional
import com.zw.service.source.newapi.SourceUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Encoder, _}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class FailureFlagStatsSource extends SourceNewAPI[Positional] {
  private val log = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "漏报报警统计报表"
  private val GROUP_INPUT_TABLE = "ALARM_FORWARD_INFO_MIDDLE"
  private val GROUP_SINK_TABLE = "GROUP_FAILURE_ALARM_STATS"
  private val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
  /**
   * Set by load from initTime(params) and read by dayStats; it stays null until load has run.
   */
  var time: DateTime = _

  override def load(ss: SparkSession, params: java.util.Map[String, AnyRef]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    import ss.implicits._

    log.info("开始漏报报警统计")

    time = initTime(params)
    val startTime = time.toString(TIME_FORMAT)
    // The end is exclusive, so a row stamped exactly at the next day's start belongs to the next
    // day.
    val endTime = time.plusDays(1).toString(TIME_FORMAT)
    // The table suffix comes only from the start day, so a day is always read from that day's
    // monthly table.
    val month = time.toString("yyyyMM")
    val url = params.get("mysql.url").asInstanceOf[String]
    val jdbcProp = SourceUtils.initMysqlProp(params)

    // 原始数据
    var sql = "(SELECT monitor_id MONITOR_ID,time TIME,alarm_type ALARM_TYPE,failure_flag FAILURE_FLAG" +
      ",group_id GROUP_ID,group_name GROUP_NAME " +
      "FROM ALARM_FORWARD_MIDDLE_%s WHERE time >= '%s' AND time < '%s')t"
    // The placeholders are filled in order: month, then the inclusive start, then the exclusive
    // end.
    sql = sql.format(month, startTime, endTime)

    // The parenthesised subquery, aliased t, is passed where jdbc expects a table name, so the
    // time filter runs inside MySQL.
    var mysqlData = ss.read.jdbc(url, sql, jdbcProp)

    // This connection is used only for the writes in dayStats and is closed once they finish.
    val conn = SourceUtils.getMysqlConn(params).getConnection()

    val inputView = "DETAIL_REPORT"
    mysqlData.createOrReplaceTempView(inputView)
    dayStats(ss, inputView, params, conn)

    conn.close()
    log.info("结束漏报报警统计")
    ss.sparkContext.emptyRDD
  }
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) = Encoders.kryo[A](ct)

  /**
    * 封装行数据
    *
    * @param result 查询结果
    * @return DataFrame的Row类型
    */
  private def getRow(result: java.sql.ResultSet): Row = {
    val time = result.getLong("TIME")
    val monitorId = result.getString("MONITOR_ID")
    val alarmType = result.getInt("ALARM_TYPE")
    val failureFlag = result.getInt("FAILURE_FLAG")
    val groupId = result.getString("GROUP_ID")
    val groupName = result.getString("GROUP_NAME")
    Row(time, monitorId, alarmType, failureFlag, groupId, groupName)
  }

  /**
    * 封装schema
    *
    * @return DataFrame的Schema类型
    */
  private def getDetailSchema(): StructType = {
    // Column order and types match the Row built by getRow; the first three columns are
    // non-nullable and the rest nullable.
    DataTypes.createStructType(Array(
      DataTypes.createStructField("TIME", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("ALARM_TYPE", DataTypes.IntegerType, false),
      DataTypes.createStructField("FAILURE_FLAG", DataTypes.IntegerType, true),
      DataTypes.createStructField("GROUP_ID", DataTypes.StringType, true),
      DataTypes.createStructField("GROUP_NAME", DataTypes.StringType, true)))
  }

  /**
    * 日数据处理
    */
  private def dayStats(ss: SparkSession, inputViewName: String, params: java.util.Map[String, AnyRef], conn: Connection): Unit = {
    // Stored in seconds, so a day starting at 1,700,000,000,000 ms is written as 1,700,000,000.
    val dayTime = time.getMillis / 1000

    // 组注册报表
    val groupStatsView = "groupStatsView"
    // Some categories merge several alarm codes: overSpeed adds 74 and 76, enterArea adds four
    // codes and outArea adds two. Subquery p2 keeps the name(s) found at each group's latest TIME,
    // so a renamed group is reported under its newest name. Rows with a null GROUP_ID never
    // satisfy the join equality.
    ss.sqlContext.sql("SELECT DISTINCT p2.GROUP_ID groupId,p2.GROUP_NAME groupName," +
      " (SUM(CASE WHEN p1.ALARM_TYPE = 74 THEN 1 ELSE 0 END) + SUM(CASE WHEN p1.ALARM_TYPE = 76 THEN 1 ELSE 0 END)) overSpeed," +
      " SUM(CASE WHEN p1.ALARM_TYPE = 79 THEN 1 ELSE 0 END) fatigue,SUM(CASE WHEN p1.ALARM_TYPE = 20611 THEN 1 ELSE 0 END) driverIdentity," + // 疲劳驾驶、驾驶员身份识别异常
      " SUM(CASE WHEN p1.ALARM_TYPE = 147 THEN 1 ELSE 0 END) notFollowLine,SUM(CASE WHEN p1.ALARM_TYPE = 75 THEN 1 ELSE 0 END) lineDeviate," + // 未按规定路线行驶、路线偏移
      " (SUM(CASE WHEN p1.ALARM_TYPE = 7211 THEN 1 ELSE 0 END) + SUM(CASE WHEN p1.ALARM_TYPE = 11511 THEN 1 ELSE 0 END)" +
      " + SUM(CASE WHEN p1.ALARM_TYPE = 114 THEN 1 ELSE 0 END) + SUM(CASE WHEN p1.ALARM_TYPE = 109 THEN 1 ELSE 0 END)) enterArea," + // 进区域
      " (SUM(CASE WHEN p1.ALARM_TYPE = 7212 THEN 1 ELSE 0 END) + SUM(CASE WHEN p1.ALARM_TYPE = 11512 THEN 1 ELSE 0 END)) outArea" +
      s" FROM $inputViewName p1," +
      s" (SELECT DISTINCT GROUP_ID,GROUP_NAME FROM $inputViewName t1 WHERE TIME = (SELECT MAX(TIME) FROM $inputViewName t2 WHERE t1.GROUP_ID = t2.GROUP_ID)) p2" +
      " WHERE p1.GROUP_ID = p2.GROUP_ID" +
      " AND FAILURE_FLAG = 0 GROUP BY p2.GROUP_ID,p2.GROUP_NAME")
      .createOrReplaceTempView(groupStatsView)
    // Drops any aggregate without a group id, so the statement never binds a null id.
    val groupRows = ss.table(groupStatsView).filter(_.getAs[String]("groupId") != null)

    val statement = conn.prepareStatement(FailureFlagStatsSql.groupSql)

    // All group aggregates are collected to the driver and bound one by one on the single
    // statement.
    groupRows.collect().foreach(r => {
      try {
        statement.setLong(1, dayTime)
        statement.setString(2, r.getAs[String]("groupId"))
        statement.setString(3, r.getAs[String]("groupName"))
        // The sums are read as Any and parsed through toString, which accepts whatever numeric
        // type Spark returns; parameter indexes follow groupSql's placeholder order.
        statement.setLong(4, r.getAs[Any]("lineDeviate").toString.toLong)
        statement.setLong(5, r.getAs[Any]("notFollowLine").toString.toLong)
        statement.setLong(6, r.getAs[Any]("outArea").toString.toLong)
        statement.setLong(7, r.getAs[Any]("enterArea").toString.toLong)
        statement.setLong(8, r.getAs[Any]("overSpeed").toString.toLong)
        statement.setLong(9, r.getAs[Any]("driverIdentity").toString.toLong)
        statement.setLong(10, r.getAs[Any]("fatigue").toString.toLong)

        statement.addBatch()
      } catch {
        // A row that fails while binding is logged and skipped before addBatch, and the next row
        // overwrites every parameter.
        case e: Exception =>
          log.error(s"${sourceChinese}mysql存储异常:ID${r.getAs[Any]("groupId")}:异常原因：$e")
      }
    })
    // All groups are sent in one batch when the loop ends.
    statement.executeBatch()
    statement.close()
  }

}
