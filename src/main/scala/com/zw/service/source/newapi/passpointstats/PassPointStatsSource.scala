/*
 * Computes daily pass-point statistics. load reads one day of detail rows from MySQL over JDBC and
 * copies them onto the driver. It then registers the rows as a Spark temp view, and dayStats
 * aggregates that view twice: once by monitor and pass point, once by group and pass point. Each
 * aggregate is written back through a batched prepared statement. The day is held in the shared
 * var time, which load sets before calling dayStats, and every query and write reuses the one
 * connection opened in load.
 */
package com.zw.service.source.newapi.passpointstats

import java.sql.{Connection, ResultSet}
import java.util.{UUID, ArrayList => jArrayList, Map => jMap}

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.Positional
import com.zw.service.source.newapi.SourceUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DataTypes, StructType}
import org.apache.spark.sql.{Encoder, Encoders, Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

/**
  * 描述：途经点统计报表
  */
class PassPointStatsSource extends SourceNewAPI[Positional] {
  /**
   * Supplies a Kryo-based Encoder for any type that has a ClassTag, whenever an Encoder is
   * required implicitly.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)
  override val sourceChinese: String = "途经点统计报表"
  private val MONITOR_INPUT_TABLE = "MONITOR_PASS_POINT_DETAIL"
  private val MONITOR_SINK_TABLE = "MONITOR_PASS_POINT_STATS"
  private val GROUP_SINK_TABLE = "GROUP_PASS_POINT_STATS"
  /**
   * Start of the day being processed. load assigns it before anything reads it, and dayStats uses
   * it to key every row it writes.
   */
  var time: DateTime = _

  override def load(ss: SparkSession, params: jMap[String, AnyRef]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info("开始途经点统计")
    var conn: Connection = null
    try {
      time = initTime(params)
      // The query window spans one day in epoch milliseconds, from time to time plus one day. Both
      // bounds are formatted into the query text.
      val startTime = time.getMillis
      val endTime = time.plusDays(1).getMillis
      conn = SourceUtils.getMysqlConn(params).getConnection
      val statement = conn.createStatement()
      val result = statement.executeQuery(PassPointStatsSql.getSql.format(startTime, endTime))
      val rowList = new jArrayList[Row]()
      // Every result row is copied into a driver-side list before Spark sees it, so the whole
      // day's detail must fit in driver memory.
      while (result.next()) {
        rowList.add(getRow(result))
      }
      statement.close()
      val inputView = "DETAIL_REPORT"
      ss.sqlContext.createDataFrame(rowList, getDetailSchema()).createOrReplaceTempView(inputView)
      dayStats(ss, inputView, params, conn)
      conn.close()
    } catch {
      case e: Exception =>
        log.error("途经点统计算法异常！", e)
        throw e
    } finally {
      if (conn != null) {
        conn.close()
      }
    }
    log.info("结束途经点统计")
    // Returns an empty RDD. The statistics are written straight to MySQL in dayStats, and any
    // exception in load is logged and rethrown.
    ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
  }

  /**
   * Columns are read by name, and the Row field order must match getDetailSchema. Under JDBC, a
   * NULL PASS_TIME is read as 0.
   */
  private def getRow(result: ResultSet): Row = {
    val monitorId = result.getString("MONITOR_ID")
    val passTime = result.getLong("PASS_TIME")
    val monitorName = result.getString("MONITOR_NAME")
    val passId = result.getString("PASS_ID")
    val passName = result.getString("PASS_NAME")
    val groupId = result.getString("GROUP_ID")
    val groupName = result.getString("GROUP_NAME")
    Row(monitorId, passTime, monitorName, passId, passName, groupId, groupName)
  }

  /**
   * Only MONITOR_ID and PASS_TIME are declared non-nullable; the other five fields may hold null.
   */
  private def getDetailSchema(): StructType = {
    DataTypes.createStructType(Array(
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false)
      , DataTypes.createStructField("PASS_TIME", DataTypes.LongType, false)
      , DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true)
      , DataTypes.createStructField("PASS_ID", DataTypes.StringType, true)
      , DataTypes.createStructField("PASS_NAME", DataTypes.StringType, true)
      , DataTypes.createStructField("GROUP_ID", DataTypes.StringType, true)
      , DataTypes.createStructField("GROUP_NAME", DataTypes.StringType, true)
    ))
  }

  /**
    * 计算方法，获取一天的数据
    *
    */
  private def dayStats(ss: SparkSession, inputViewName: String, params: jMap[String, AnyRef], conn: Connection): Unit = {
    // Converts the day start to epoch seconds. For example, 1,700,000,000,000 ms becomes
    // 1,700,000,000, and that same value goes into every monitor and group row.
    val dayTime = time.getMillis / 1000

    //按车辆统计每辆车每天的数据
    val monitorStatsView = "monitorStatsView"
    // passNum is the number of detail rows for each monitor, name, pass point and pass name
    // combination.
    ss.sqlContext.sql(
      "" +
        "SELECT DISTINCT MONITOR_ID monitorId,MONITOR_NAME monitorName, PASS_ID passId,PASS_NAME passName,COUNT(1) passNum " +
        s" FROM $inputViewName " +
        " GROUP BY MONITOR_ID,MONITOR_NAME,PASS_ID,PASS_NAME")
      .createOrReplaceTempView(monitorStatsView)
    //按车辆更新数据到mysql数据库
    val monitorRows = ss.table(monitorStatsView).collect()
    val sql = PassPointStatsSql.monitorSql
    val statement = conn.prepareStatement(sql)
    // A row whose parameters fail to bind is logged and left out of the batch, and the remaining
    // rows are still added.
    monitorRows.foreach(r => {
      try {
        statement.setString(1, r.getAs[String]("monitorId"))
        statement.setLong(2, dayTime)
        statement.setString(3, r.getAs[String]("passId"))
        statement.setString(4, r.getAs[String]("monitorName"))
        statement.setString(5, r.getAs[String]("passName"))
        statement.setLong(6, r.getAs[Long]("passNum"))
        statement.addBatch()
      } catch {
        case e: Exception => log.error(sourceChinese + s"mysql存储异常:ID${r.getAs("monitorId")}:异常原因：" + e)
      }
    })
    // All monitor rows reach MySQL in a single executeBatch. A failure here is not caught locally,
    // so it propagates to load, which logs and rethrows it.
    statement.executeBatch()
    statement.close()

    //按车队统计每个车队每天的数据
    val groupStatsView = "groupStatsView"
    // Same aggregation keyed by group instead of monitor, so passes by several monitors of one
    // group at one pass point count into a single group row.
    ss.sqlContext.sql(
      "" +
        "SELECT DISTINCT GROUP_ID groupId,GROUP_NAME groupName,PASS_ID passId,PASS_NAME passName,COUNT(1) passNum " +
        s" FROM $inputViewName " +
        " GROUP BY GROUP_ID,GROUP_NAME,PASS_ID,PASS_NAME")
      .createOrReplaceTempView(groupStatsView)
    //按车队更新数据到mysql数据库
    val groupRows = ss.table(groupStatsView).collect()
    val sql2 = PassPointStatsSql.groupSql
    val statement2 = conn.prepareStatement(sql2)
    // Parameter positions mirror the monitor batch, with group id and name taking the place of
    // monitor id and name.
    groupRows.foreach(r => {
      try {
        statement2.setString(1, r.getAs[String]("groupId"))
        statement2.setLong(2, dayTime)
        statement2.setString(3, r.getAs[String]("passId"))
        statement2.setString(4, r.getAs[String]("groupName"))
        statement2.setString(5, r.getAs[String]("passName"))
        statement2.setLong(6, r.getAs[Long]("passNum"))
        statement2.addBatch()
      } catch {
        case e: Exception => log.error(sourceChinese + s"mysql存储异常:ID${r.getAs("groupId")}:异常原因：" + e)
      }
    })
    // Reached only after the monitor batch has succeeded, because an exception there ends dayStats
    // before the group rows are written.
    statement2.executeBatch()
    statement2.close()
  }

}
