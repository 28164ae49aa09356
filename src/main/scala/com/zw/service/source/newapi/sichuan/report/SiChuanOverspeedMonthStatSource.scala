/*
 * Builds monthly overspeed statistics from a month's per-vehicle daily rows in MySQL, whose table
 * name is the day-table prefix plus yyyyMM. `load` copies those rows to the driver, turns them
 * into the Spark view REPORT, then aggregates the view twice: per vehicle in `monitorMonthStat`
 * and per organization in `orgMonthStat`. Each aggregate is collected and batch-written through
 * prepared statements from `OverspeedMonthStatSql`, keyed by the month value `monthFirstDay`. One
 * JDBC connection, opened in `load`, is shared by both steps and closed only after both have run.
 * The returned RDD is empty, so the results exist only as MySQL writes.
 */
package com.zw.service.source.newapi.sichuan.report

import java.util.UUID

import com.redislabs.provider.redis.RedisContext
import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.AlarmSourceEntity
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.CommonUtil
import com.zw.ws.common.tablename.SiChuanReport
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DataTypes, StructType}
import org.apache.spark.sql.{Encoder, Encoders, Row, SparkSession}
import org.slf4j.{Logger, LoggerFactory}

/**
  * 四川超速报表月统计：按车辆和组织汇总当月的超速日统计数据并写入mysql
  */
class SiChuanOverspeedMonthStatSource extends SourceNewAPI[AlarmSourceEntity] {

  /**
   * Supplies a Kryo-serializing Encoder for any type with a ClassTag whenever an implicit Encoder
   * is looked up in this class.
   */
  implicit def kryoEncoder[A](implicit ct: scala.reflect.ClassTag[A]): Encoder[A] = Encoders.kryo[A]

  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  override val sourceChinese: String = "四川超速报表月统计"
  val family: Array[Byte] = "0".getBytes
  var rContext: RedisContext = null

  override def load(ss: SparkSession, params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))] = {

    val time = CommonUtil.getTime(params)

    // Joda `withDayOfMonth(1)` moves only the day field to 1, and integer division turns
    // milliseconds into epoch seconds (e.g. 1700000000999 ms becomes 1700000000). This value is
    // bound as parameter 2 of every written row.
    val monthFirstDay = time.withDayOfMonth(1).getMillis / 1000
    // Six-digit year and month, appended to the day-table prefix so the query reads that month's
    // own table.
    val timeyyyyMM = time.toString("yyyyMM")
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val statement = conn.createStatement()
    // `getDaySql` is a format string whose placeholder receives the full table name.
    val result = statement.executeQuery(OverspeedMonthStatSql.getDaySql.format(SiChuanReport.overspeedMonitorDayYyyymm + timeyyyyMM))

    // Every day row of the month is held in driver memory before Spark sees it. Each row is
    // converted by `getRow` in the column order of `getMonitorDaySchema`.
    val rowList = new java.util.ArrayList[Row]()
    while (result.next()) {
      rowList.add(getRow(result))
    }
    // Closing the statement also closes its ResultSet under JDBC, while `conn` stays open for the
    // writes below.
    statement.close()

    val inputViewName = "REPORT"
    // Both aggregations read this view. An empty month gives an empty view, so no rows are
    // batched.
    ss.sqlContext.createDataFrame(rowList, getMonitorDaySchema).createOrReplaceTempView(inputViewName)

    // Runs before `orgMonthStat` on the same connection. Both finish before `conn.close()`.
    monitorMonthStat(ss, monthFirstDay, inputViewName, params, conn)

    orgMonthStat(ss, monthFirstDay, inputViewName, params, conn)

    conn.close()

    log.info(s"完成${sourceChinese}统计")
    // Empty on purpose of the signature only: no entities flow back to the caller.
    ss.sparkContext.emptyRDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]

  }

  private def orgMonthStat(ss: SparkSession, monthFirstDay: Long, inputViewName: String, params: java.util.Map[String, Object], conn: java.sql.Connection): Unit = {
    // Picks one name per org, the one on its latest DAY. For example, an org named X on day 1 and
    // Y on day 20 gets Y. DISTINCT collapses the window's one-row-per-input output to one row per
    // org.
    ss.sql(s"select distinct org_id, first_value(ORG_NAME) over (partition by ORG_ID order by day desc) ORG_NAME from $inputViewName").createOrReplaceTempView("orgMonthName")

    val orgMonthView = "orgMonthiView"
    // RANK orders orgs by their month total, with ties sharing a rank and the next rank skipped
    // (sums 30, 30, 10 give 1, 1, 3). CNT_MONITOR counts vehicles with at least one day row. The
    // inner join drops rows whose ORG_ID is null, because null never equals null.
    ss.sqlContext.sql(" SELECT a.ORG_ID, " +
      " b.ORG_NAME, " +
      " RANK() OVER (ORDER BY SUM(CNT_SUM) desc) RANK , " +
      " SUM(CNT_SUM) CNT_SUM ," +
      " SUM(CNT_P_20_T_5) CNT_P_20_T_5 ," +
      " SUM(CNT_P_20_T_10) CNT_P_20_T_10 ," +
      " SUM(CNT_P_20_T_MAX) CNT_P_20_T_MAX ," +
      " SUM(CNT_P_50_T_5) CNT_P_50_T_5 ," +
      " SUM(CNT_P_50_T_10) CNT_P_50_T_10 ," +
      " SUM(CNT_P_50_T_MAX) CNT_P_50_T_MAX ," +
      " SUM(CNT_P_MAX_5) CNT_P_MAX_5 ," +
      " SUM(CNT_P_MAX_10) CNT_P_MAX_10 ," +
      " SUM(CNT_P_MAX_T_MAX) CNT_P_MAX_T_MAX , " +
      " COUNT(DISTINCT MONITOR_ID) CNT_MONITOR " +
      s" FROM $inputViewName a join orgMonthName b on a.org_id = b.org_id  " +
      " GROUP BY  A.ORG_ID,B.ORG_NAME ")
      .createOrReplaceTempView(orgMonthView)

    val dataRdd = ss.table(orgMonthView).rdd

    val sql = OverspeedMonthStatSql.orgSql
    val statement = conn.prepareStatement(sql)

    // All aggregates are pulled to the driver and bound one by one. A row whose binding throws is
    // logged and not added to the batch, and its parameters are overwritten by the next row.
    dataRdd.collect().foreach(
      r => {
        try {
          //月初的第一秒作为查询条件
          statement.setString(1, r.getAs[String]("ORG_ID"))
          statement.setLong(2, monthFirstDay)
          statement.setString(3, r.getAs[String]("ORG_NAME"))
          // Spark's SUM over an integer column yields a long, so `getAs[Int]` would fail a cast.
          // The toString/toInt route converts it, and a sum above Int.MaxValue throws
          // NumberFormatException, which is caught below.
          statement.setInt(4, r.getAs[Any]("CNT_SUM").toString.toInt)
          statement.setInt(5, r.getAs[Any]("CNT_P_20_T_5").toString.toInt)
          statement.setInt(6, r.getAs[Any]("CNT_P_20_T_10").toString.toInt)
          statement.setInt(7, r.getAs[Any]("CNT_P_20_T_MAX").toString.toInt)
          statement.setInt(8, r.getAs[Any]("CNT_P_50_T_5").toString.toInt)
          statement.setInt(9, r.getAs[Any]("CNT_P_50_T_10").toString.toInt)
          statement.setInt(10, r.getAs[Any]("CNT_P_50_T_MAX").toString.toInt)
          statement.setInt(11, r.getAs[Any]("CNT_P_MAX_5").toString.toInt)
          statement.setInt(12, r.getAs[Any]("CNT_P_MAX_10").toString.toInt)
          statement.setInt(13, r.getAs[Any]("CNT_P_MAX_T_MAX").toString.toInt)
          statement.setInt(14, r.getAs[Any]("RANK").toString.toInt)
          statement.setInt(15, r.getAs[Any]("CNT_MONITOR").toString.toInt)
          statement.addBatch()
        } catch {
          case ex: Exception =>
            log.error(sourceChinese + s"mysql存储异常:ID${r.getAs[Any]("ORG_ID")}:异常原因：${ex}")
        }
      })
    // Sends every batched org row in one call. An exception here is not caught and propagates out
    // of `load`.
    statement.executeBatch()
    statement.close()
  }

  private def monitorMonthStat(ss: SparkSession, monthFirstDay: Long, inputViewName: String, params: java.util.Map[String, Object], conn: java.sql.Connection): Unit = {
    val monitorMonthView = "monitorMontiView"
    // Groups by the vehicle's descriptive columns as well as MONITOR_ID. A vehicle whose name,
    // org, plate color or type differs across days therefore yields one row per distinct
    // combination. RANK spans all resulting rows, with ties sharing a rank.
    ss.sqlContext.sql(" SELECT MONITOR_ID , MONITOR_NAME , ORG_ID, ORG_NAME, PLATE_COLOR , VEHICLE_TYPE , " +
      " RANK() OVER (ORDER BY SUM(CNT_SUM) desc) RANK , " +
      " SUM(CNT_SUM) CNT_SUM ," +
      " SUM(CNT_P_20_T_5) CNT_P_20_T_5 ," +
      " SUM(CNT_P_20_T_10) CNT_P_20_T_10 ," +
      " SUM(CNT_P_20_T_MAX) CNT_P_20_T_MAX ," +
      " SUM(CNT_P_50_T_5) CNT_P_50_T_5 ," +
      " SUM(CNT_P_50_T_10) CNT_P_50_T_10 ," +
      " SUM(CNT_P_50_T_MAX) CNT_P_50_T_MAX ," +
      " SUM(CNT_P_MAX_5) CNT_P_MAX_5 ," +
      " SUM(CNT_P_MAX_10) CNT_P_MAX_10 ," +
      " SUM(CNT_P_MAX_T_MAX) CNT_P_MAX_T_MAX " +
      s" FROM $inputViewName " +
      " GROUP BY MONITOR_ID , ORG_ID, ORG_NAME, PLATE_COLOR , VEHICLE_TYPE , MONITOR_NAME ")
      .createOrReplaceTempView(monitorMonthView)

    val dataRdd = ss.table(monitorMonthView).rdd

    val sql = OverspeedMonthStatSql.monitorSql
    val statement = conn.prepareStatement(sql)

    dataRdd.collect().foreach(
      r => {
        try {

          //月初的第一秒作为查询条件
          statement.setString(1, r.getAs[String]("MONITOR_ID"))
          statement.setLong(2, monthFirstDay)
          statement.setString(3, r.getAs[String]("MONITOR_NAME"))
          statement.setString(4, r.getAs[String]("ORG_ID"))
          statement.setString(5, r.getAs[String]("ORG_NAME"))
          // PLATE_COLOR stays an IntegerType (it is not summed), so a direct Int read works.
          // `getRow` reads it with getInt, which yields 0 for SQL NULL, so it is never null here.
          statement.setInt(6, r.getAs[Int]("PLATE_COLOR"))
          statement.setString(7, r.getAs[String]("VEHICLE_TYPE"))
          statement.setInt(8, r.getAs[Any]("CNT_SUM").toString.toInt)
          statement.setInt(9, r.getAs[Any]("CNT_P_20_T_5").toString.toInt)
          statement.setInt(10, r.getAs[Any]("CNT_P_20_T_10").toString.toInt)
          statement.setInt(11, r.getAs[Any]("CNT_P_20_T_MAX").toString.toInt)
          statement.setInt(12, r.getAs[Any]("CNT_P_50_T_5").toString.toInt)
          statement.setInt(13, r.getAs[Any]("CNT_P_50_T_10").toString.toInt)
          statement.setInt(14, r.getAs[Any]("CNT_P_50_T_MAX").toString.toInt)
          statement.setInt(15, r.getAs[Any]("CNT_P_MAX_5").toString.toInt)
          statement.setInt(16, r.getAs[Any]("CNT_P_MAX_10").toString.toInt)
          statement.setInt(17, r.getAs[Any]("CNT_P_MAX_T_MAX").toString.toInt)
          statement.setInt(18, r.getAs[Any]("RANK").toString.toInt)
          statement.addBatch()
        } catch {
          case ex: Exception =>
            log.error(sourceChinese + s"mysql存储异常:ID${r.getAs[Any]("MONITOR_ID")}:异常原因：${ex}")
        }
      })
    statement.executeBatch()
    statement.close()

    // Writes the same vehicle aggregates a second time with ORG_ID as the first parameter.
    val sql2 = OverspeedMonthStatSql.monitorOrgSql

    val statement2 = conn.prepareStatement(sql2)

    // The view is not cached, so this second collect re-executes the aggregation query.
    dataRdd.collect().foreach(
      r => {
        try {

          //月初的第一秒作为查询条件
          statement2.setString(1, r.getAs[String]("ORG_ID"))
          statement2.setLong(2, monthFirstDay)
          statement2.setString(3, r.getAs[String]("MONITOR_ID"))
          statement2.setString(4, r.getAs[String]("MONITOR_NAME"))
          statement2.setString(5, r.getAs[String]("ORG_NAME"))
          statement2.setInt(6, r.getAs[Int]("PLATE_COLOR"))
          statement2.setString(7, r.getAs[String]("VEHICLE_TYPE"))
          statement2.setInt(8, r.getAs[Any]("CNT_SUM").toString.toInt)
          statement2.setInt(9, r.getAs[Any]("CNT_P_20_T_5").toString.toInt)
          statement2.setInt(10, r.getAs[Any]("CNT_P_20_T_10").toString.toInt)
          statement2.setInt(11, r.getAs[Any]("CNT_P_20_T_MAX").toString.toInt)
          statement2.setInt(12, r.getAs[Any]("CNT_P_50_T_5").toString.toInt)
          statement2.setInt(13, r.getAs[Any]("CNT_P_50_T_10").toString.toInt)
          statement2.setInt(14, r.getAs[Any]("CNT_P_50_T_MAX").toString.toInt)
          statement2.setInt(15, r.getAs[Any]("CNT_P_MAX_5").toString.toInt)
          statement2.setInt(16, r.getAs[Any]("CNT_P_MAX_10").toString.toInt)
          statement2.setInt(17, r.getAs[Any]("CNT_P_MAX_T_MAX").toString.toInt)
          statement2.setInt(18, r.getAs[Any]("RANK").toString.toInt)
          statement2.addBatch()
        } catch {
          case ex: Exception =>
            log.error(sourceChinese + s"mysql存储异常:ID${r.getAs[Any]("ORG_ID")}:异常原因：${ex}")
        }
      })
    statement2.executeBatch()
    statement2.close()
  }

  /**
   * Field order must match the positional Row built in `getRow`, 17 columns in total. Only
   * MONITOR_ID is declared non-nullable.
   */
  def getMonitorDaySchema(): StructType = {
    DataTypes.createStructType(
      Array(
        DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
        DataTypes.createStructField("DAY", DataTypes.LongType, true),
        DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true),
        DataTypes.createStructField("ORG_ID", DataTypes.StringType, true),
        DataTypes.createStructField("ORG_NAME", DataTypes.StringType, true),
        DataTypes.createStructField("PLATE_COLOR", DataTypes.IntegerType, true),
        DataTypes.createStructField("VEHICLE_TYPE", DataTypes.StringType, true),
        DataTypes.createStructField("CNT_SUM", DataTypes.IntegerType, true),
        DataTypes.createStructField("CNT_P_20_T_5", DataTypes.IntegerType, true),
        DataTypes.createStructField("CNT_P_20_T_10", DataTypes.IntegerType, true),
        DataTypes.createStructField("CNT_P_20_T_MAX", DataTypes.IntegerType, true),
        DataTypes.createStructField("CNT_P_50_T_5", DataTypes.IntegerType, true),
        DataTypes.createStructField("CNT_P_50_T_10", DataTypes.IntegerType, true),
        DataTypes.createStructField("CNT_P_50_T_MAX", DataTypes.IntegerType, true),
        DataTypes.createStructField("CNT_P_MAX_5", DataTypes.IntegerType, true),
        DataTypes.createStructField("CNT_P_MAX_10", DataTypes.IntegerType, true),
        DataTypes.createStructField("CNT_P_MAX_T_MAX", DataTypes.IntegerType, true)
      )
    )
  }

  /**
   * `getInt` and `getLong` return 0 for SQL NULL, so counts and DAY are never null, while
   * `getString` returns null. A column missing from the day query raises SQLException, which
   * aborts `load`.
   */
  def getRow(result: java.sql.ResultSet): Row = {
    val monitorId = result.getString("MONITOR_ID")
    val day = result.getLong("DAY")
    val monitorName = result.getString("MONITOR_NAME")
    val orgId = result.getString("ORG_ID")
    val orgName = result.getString("ORG_NAME")
    val plateColor = result.getInt("PLATE_COLOR")
    val vehicleType = result.getString("VEHICLE_TYPE")

    val cntSum = result.getInt("CNT_SUM")
    val cntP20T5 = result.getInt("CNT_P_20_T_5")
    val cntP20T10 = result.getInt("CNT_P_20_T_10")
    val cntP20TMax = result.getInt("CNT_P_20_T_MAX")
    val cntP50T5 = result.getInt("CNT_P_50_T_5")
    val cntP50T10 = result.getInt("CNT_P_50_T_10")
    val cntP50TMax = result.getInt("CNT_P_50_T_MAX")
    val cntPMax5 = result.getInt("CNT_P_MAX_5")
    val cntPMax10 = result.getInt("CNT_P_MAX_10")
    val cntPMaxTMax = result.getInt("CNT_P_MAX_T_MAX")

    Row(monitorId, day, monitorName, orgId, orgName, plateColor, vehicleType,
      cntSum, cntP20T5, cntP20T10, cntP20TMax, cntP50T5, cntP50T10, cntP50TMax, cntPMax5, cntPMax10, cntPMaxTMax)
  }
}
