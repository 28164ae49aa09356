/*
 * Builds per-day and per-month enterprise (group) statistics from MySQL and writes them back to
 * MySQL, with Spark SQL used only to aggregate. load reads the day's monitor rows over JDBC into a
 * temp view, and dayStats groups them by day and group and batch-inserts the results. load then
 * reads the month's rows into a second view, and monthStats rolls them up per group. Both write
 * steps collect to the driver and share the one connection opened in load, and both read the time
 * field that load sets first. On success load returns only an empty RDD, so the database writes
 * are the whole output.
 */
package com.zw.service.source.newapi.groupinfostats

import java.sql.{Connection, PreparedStatement, ResultSet}
import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.Positional
import com.zw.service.source.newapi.SourceUtils
import org.apache.commons.lang3.StringUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DataTypes, StructType}
import org.apache.spark.sql.{Dataset, Encoder, Encoders, Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

class GroupInfoStatsSource extends SourceNewAPI[Positional] {

  /**
   * Used as the prefix of per-row storage error logs in dayStats and monthStats.
   */
  override val sourceChinese: String = "企业信息统计"

  /**
   * Puts a Kryo-based Encoder for any type with a ClassTag into implicit scope for Dataset
   * operations in this class.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)
  //日表输入
  final private val DAY_INPUT_TABLE = "MONITOR_INFO_STATS_"
  //日表存储
  final private val DAY_SINK_TABLE = "GROUP_INFO_STATS_"
  //月表存储
  final private val MONTH_SINK_TABLE = "GROUP_INFO_STATS_MONTH"

  /**
   * Report time, set from params at the start of load. dayStats and monthStats read it to build
   * the key they write, so they must run after load sets it.
   */
  var time: DateTime = _

  override def load(ss: SparkSession, params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    var conn: Connection = null
    try {
      /**
        * 企业信息统计表(天)
        */
      log.info("开始企业信息统计（日表），GROUP_INFO_STATS")

      // 计算日期
      time = this.initTime(params)
      // The yyyyMM suffix selects the monthly tables. It fills both query templates and both
      // insert templates.
      val tableSuffix = time.toString("yyyyMM")
      conn = SourceUtils.getMysqlConn(params).getConnection()
      val statement1 = conn.createStatement()
      // 1. 获取日表原始数据
      val result1 = statement1.executeQuery(GroupInfoStatsSql.getDaySql.format(tableSuffix, time.getMillis / 1000))
      val rowList1 = new java.util.ArrayList[Row]
      while (result1.next()) {
        // Rows are built on the driver in the field order of getMonitorDaySchema, which
        // createDataFrame below depends on.
        rowList1.add(getDayRow(result1))
      }
      statement1.close()
      // 2. 缓存数据日数据
      val dayInputView = "DAY_REPORT"
      ss.sqlContext.createDataFrame(rowList1, getMonitorDaySchema()).createOrReplaceTempView(dayInputView)
      // 3. 开始计算
      dayStats(ss, dayInputView, params, tableSuffix, conn)
      log.info("结束企业信息统计（日表），GROUP_INFO_STATS")

      /**
        * 企业信息统计表（月统计）
        */
      log.info("开始企业信息统计（月表），GROUP_INFO_STATS")
      // 1. 获取月统计原始数据
      val statement2 = conn.createStatement()
      // Same suffix and epoch seconds as the day query. This runs only after dayStats has executed
      // its batch on the same connection.
      val result2 = statement2.executeQuery(GroupInfoStatsSql.getMonthSql.format(tableSuffix, time.getMillis / 1000))
      val rowList2 = new java.util.ArrayList[Row]
      while (result2.next()) {
        rowList2.add(getMonthRow(result2))
      }
      statement2.close()
      // 2. 缓存数据日数据
      val monthInputView = "MONTH_REPORT"
      // getGroupDaySchema matches the column order that getMonthRow produces.
      ss.sqlContext.createDataFrame(rowList2, getGroupDaySchema()).createOrReplaceTempView(monthInputView)
      // 3、开始计算
      monthStats(ss, monthInputView, params, tableSuffix, conn)
      conn.close()
      log.info("结束企业信息统计（月表），GROUP_INFO_STATS")
    }catch {
      // Any exception in either phase is logged and thrown on, so the run fails. If the day phase
      // fails, the month phase is skipped.
      case e :Exception =>
        log.error("企业信息统计算法异常！", e)
        throw e
    } finally {
      // Closes the connection when either phase throws. On success it has already been closed
      // above.
      if (conn != null) {
        conn.close()
      }
    }

      // Nothing is handed on for downstream processing; the results exist only in the MySQL
      // tables.
      ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
  }
  /**
    * 获取MONITOR_INFO_STATS_yyyyMM原始数据（日表）
    */
  private def getDayRow(result: ResultSet): Row = {
    val day = result.getLong("DAY")
    val monitorId = result.getString("MONITOR_ID")
    val groupId = result.getString("GROUP_ID")
    val groupName = result.getString("GROUP_NAME")
    val accessStatus = result.getInt("ACCESS_STATUS")
    val uplineStatus = result.getInt("UPLINE_STATUS")
    val trackFullRate = result.getDouble("TRACK_FULL_RATE")
    val positionalPassRate = result.getDouble("POSITIONAL_PASS_RATE")
    val driftNum = result.getInt("DRIFT_NUM")
    val overSpeedNum = result.getInt("OVER_SPEED_NUM")
    val fatigueDuration = result.getLong("FATIGUE_DURATION")
    Row(day, monitorId, groupId, groupName, accessStatus,
      uplineStatus, trackFullRate,positionalPassRate, driftNum, overSpeedNum, fatigueDuration)
  }
  /**
    * 获取GROUP_INFO_STATS_yyyyMM原始数据（月表）
    */
  private def getMonthRow(result: ResultSet): Row = {
    val day = result.getLong("DAY")
    val groupId = result.getString("GROUP_ID")
    val groupName = result.getString("GROUP_NAME")
    val monitorNum = result.getInt("MONITOR_NUM")
    val accessNum = result.getInt("ACCESS_NUM")
    val uplineNum = result.getInt("UPLINE_NUM")
    val accessRate = result.getDouble("ACCESS_RATE")
    val uplineRate = result.getDouble("UPLINE_RATE")
    val trackFullRate = result.getDouble("TRACK_FULL_RATE")
    val positionalPassRate = result.getDouble("POSITIONAL_PASS_RATE")
    val driftRate = result.getDouble("DRIFT_RATE")
    val overSpeedNum = result.getInt("OVER_SPEED_NUM")
    val fatigueDuration = result.getLong("FATIGUE_DURATION")
    Row(day, groupId, groupName, monitorNum, accessNum,
      uplineNum, accessRate,uplineRate, trackFullRate, positionalPassRate, driftRate, overSpeedNum, fatigueDuration)
  }
  /**
    * 设置MONITOR_INFO_STATS_yyyyMM各字段信息（日表）
    */
  private def getMonitorDaySchema(): StructType = {
    val fields = Array(
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("GROUP_ID", DataTypes.StringType, true),
      DataTypes.createStructField("GROUP_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ACCESS_STATUS", DataTypes.IntegerType, true),
      DataTypes.createStructField("UPLINE_STATUS", DataTypes.IntegerType, true),
      DataTypes.createStructField("TRACK_FULL_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("POSITIONAL_PASS_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("DRIFT_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("OVER_SPEED_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("FATIGUE_DURATION", DataTypes.LongType, true)
    )
    DataTypes.createStructType(fields)
  }
  /**
    * 设置GROUP_INFO_STATS_yyyyMM各字段信息（月表）
    */
  private def getGroupDaySchema(): StructType = {
    val fields = Array(
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("GROUP_ID", DataTypes.StringType, false),
      DataTypes.createStructField("GROUP_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("MONITOR_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("ACCESS_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("UPLINE_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("ACCESS_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("UPLINE_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("TRACK_FULL_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("POSITIONAL_PASS_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("DRIFT_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("OVER_SPEED_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("FATIGUE_DURATION", DataTypes.LongType, true)
    )
    DataTypes.createStructType(fields)
  }
  /**
    * 日统计信息
    * 按天和企业汇总车辆日数据，批量写入日表
    *
    * @param params      查询条件
    * @param tableSuffix 表后缀
    */
  private def dayStats(ss: SparkSession
                             , inputViewName: String
                             , params: java.util.Map[String, Object]
                             , tableSuffix: String
                             , conn: Connection) = {
    //车辆日统计数据
    val monitorStatsView = "monitorStatsView"
    // Per day and group, monitorNum counts MONITOR_ID, and the access and upline rates are
    // percentages of that count. The track and position rates are SUMs over all the group's
    // monitors divided by the upline count, or 0 when none are up. For example, 4 monitors with 3
    // accessed and 2 upline at TRACK_FULL_RATE 90 and 80 give accessRate 75.0 and trackFullRate
    // 85.0. driftRate is the share of the upline count with DRIFT_NUM above 1, so 1 such monitor
    // over 2 upline gives 50.0.
    ss.sqlContext.sql(
      "SELECT DISTINCT " +
        "DAY day, " +
        "GROUP_ID groupId, " +
        "GROUP_NAME groupName, " +
        "COUNT(MONITOR_ID) monitorNum, " +
        "SUM(CASE WHEN ACCESS_STATUS = 1 THEN 1 ELSE 0 END) accessNum, " +
        "SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) uplineNum, " +
        "ROUND(CAST(SUM(CASE WHEN ACCESS_STATUS = 1 THEN 1 ELSE 0 END) AS float)" +
        "/CAST(COUNT(MONITOR_ID) AS float)*100.0, 2) accessRate, " +
        "ROUND(CAST(SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) AS float)" +
        "/CAST(COUNT(MONITOR_ID) AS float)*100.0, 2) uplineRate, " +
        "CASE WHEN SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE " +
        "ROUND(SUM(TRACK_FULL_RATE)/SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END), 2) END trackFullRate, " +
        "CASE WHEN SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE " +
        "ROUND(SUM(POSITIONAL_PASS_RATE)/SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END), 2) END positionalPassRate, " +
        "CASE WHEN SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE " +
        "ROUND(CAST(SUM(CASE WHEN DRIFT_NUM > 1 THEN 1 ELSE 0 END) AS float)" +
        "/CAST(SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) AS float)*100.0, 2) END driftRate, " +
        "SUM(OVER_SPEED_NUM) overSpeedNum, " +
        "SUM(FATIGUE_DURATION) fatigueDuration " +
        "FROM " + inputViewName + " " +
        "GROUP BY DAY,GROUP_ID,GROUP_NAME").createOrReplaceTempView(monitorStatsView)

    // Every day row is keyed by the report time in epoch seconds, not by the DAY column of the
    // input.
    val day = time.getMillis / 1000

    // Rows with a null, empty or blank groupId are dropped, because groupId is bound as the second
    // key parameter.
    val monitorRows: Dataset[Row] = ss.table(monitorStatsView).filter((r: Row) => StringUtils.isNotBlank(r.getAs[String]("groupId")))

    val sql = GroupInfoStatsSql.daySql.format(tableSuffix)
    // The insert template takes 13 parameters: the time key, groupId, then the 11 that setCol
    // binds.
    val statement: PreparedStatement = conn.prepareStatement(sql)

    // collect pulls the aggregates to the driver, where the JDBC statement lives. A row that fails
    // while binding is logged and left out of the batch. The next row rebinds every parameter, so
    // leftover values are overwritten.
    monitorRows.collect.foreach(r => {
      try {
        statement.setLong(1, day)
        statement.setString(2, r.getAs[String]("groupId"))
        this.setCol(statement, r)
        statement.addBatch()
      } catch {
        case e: Exception => log.error(s"${this.sourceChinese}mysql存储异常:ID${r.getAs[String]("groupId")}:异常原因：${e}")
      }
    })

    // All rows go in one batch. A failure here is not caught locally and reaches the handler in
    // load.
    statement.executeBatch()
    statement.close()
  }
  /**
    * 月统计信息
    * 按企业汇总当月日表数据，批量写入月表
    *
    * @param params      查询条件
    * @param tableSuffix 表后缀
    */
  private def monthStats(ss: SparkSession
                               , inputViewName: String
                               , params: java.util.Map[String, Object]
                               , tableSuffix: String
                               , conn: Connection) = {
    //企业月度统计数据
    val groupStatsView = "groupStatsView"
    // The three counts and groupName come from each group's latest DAY row. The rate columns are
    // averages of the daily values. For example, daily accessRate values of 50.0 and 60.0 give 55.0.
    ss.sqlContext.sql(
      "SELECT DISTINCT " +
        "s1.GROUP_ID groupId," +
        " s2.GROUP_NAME groupName, " +
        "s2.MONITOR_NUM monitorNum, " +
        "s2.ACCESS_NUM accessNum, " +
        "s2.UPLINE_NUM uplineNum, " +
        "AVG(s1.ACCESS_RATE) accessRate," +
        "AVG(s1.UPLINE_RATE) uplineRate," +
        "AVG(s1.TRACK_FULL_RATE) trackFullRate," +
        "AVG(s1.POSITIONAL_PASS_RATE) positionalPassRate," +
        "AVG(s1.DRIFT_RATE) driftRate," +
        "SUM(s1.OVER_SPEED_NUM) overSpeedNum," +
        "SUM(s1.FATIGUE_DURATION) fatigueDuration " +
        "FROM " + inputViewName + " s1," +
        "(SELECT GROUP_ID, MONITOR_NUM, GROUP_NAME, ACCESS_NUM, UPLINE_NUM " +
        " FROM " + inputViewName + " t1 WHERE DAY = " +
        "(SELECT MAX(DAY) FROM " + inputViewName + " t2 WHERE t1.GROUP_ID = t2.GROUP_ID GROUP BY t2.GROUP_ID)) s2 " +
        "WHERE s1.GROUP_ID = s2.GROUP_ID " +
        "GROUP BY s1.GROUP_ID, s2.GROUP_NAME, s2.MONITOR_NUM, s2.GROUP_NAME, s2.ACCESS_NUM, s2.UPLINE_NUM"
    ).createOrReplaceTempView(groupStatsView)

    // withDayOfMonth keeps the time of day, so a report time on the 17th at 00:00 gives the 1st at
    // 00:00. That value, in epoch seconds, is the month key.
    val monthFirstDay = time.withDayOfMonth(1).getMillis / 1000

    // Blank group ids are dropped, as in dayStats.
    val groupRows: Dataset[Row] = ss.table(groupStatsView).filter((r: Row) => StringUtils.isNotBlank(r.getAs[String]("groupId")))

    val sql = GroupInfoStatsSql.monthSql.format(tableSuffix)
    val statement: PreparedStatement = conn.prepareStatement(sql)

    // Uses the same driver-side binding as dayStats, with the month key in place of the day key.
    groupRows.collect.foreach(r => {
      try {
        statement.setLong(1, monthFirstDay)
        statement.setString(2, r.getAs[String]("groupId"))
        this.setCol(statement, r)
        statement.addBatch()
      } catch {
        case e: Exception => log.error(s"${this.sourceChinese}mysql存储异常:ID${r.getAs[String]("groupId")}:异常原因：${e}")
      }
    })

    // All groups go in one batch, and a failure propagates to load.
    statement.executeBatch()
    statement.close()
  }
  /**
    * 设置值
    *
    * @param statement PreparedStatement
    * @param r         Row
    */
  private def setCol(statement: PreparedStatement, r: Row) = {
    // Binds parameters 3 to 13, which both insert templates share. Counts go through
    // toString.toInt because they may arrive as Long from Spark's COUNT and SUM, or as Integer
    // from the month view's schema. A value outside Int range throws, and the caller logs and
    // skips that row.
    statement.setInt(3, r.getAs("monitorNum").toString.toInt)
    statement.setString(4, r.getAs[String]("groupName"))
    statement.setInt(5, r.getAs("accessNum").toString.toInt)
    statement.setInt(6, r.getAs("uplineNum").toString.toInt)
    statement.setDouble(7, r.getAs[Double]("accessRate"))
    statement.setDouble(8, r.getAs[Double]("uplineRate"))
    statement.setDouble(9, r.getAs[Double]("trackFullRate"))
    statement.setDouble(10, r.getAs[Double]("positionalPassRate"))
    statement.setDouble(11, r.getAs[Double]("driftRate"))
    statement.setInt(12, r.getAs("overSpeedNum").toString().toInt)
    // fatigueDuration is a SUM of Long values in both views, so it is read as Long directly.
    statement.setLong(13, r.getAs[Long]("fatigueDuration"))
  }

}
