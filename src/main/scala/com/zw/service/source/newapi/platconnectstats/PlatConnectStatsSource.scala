/*
 * Computes daily and monthly connection statistics per platform and link type from connect and
 * disconnect records in MySQL. load reads one day of records, groups them by platform into link
 * type 1 and 2, left-joins them onto the full platform list, and with each link's last known
 * record from Redis derives online seconds, interrupt count and online rate, written by dayStats
 * into the table for that month. It then reads that month's day rows back and monthStats
 * aggregates them with Spark SQL into one monthly row per platform and link. The fields time and
 * rContext are set inside load, so the other methods depend on load having run first, and one JDBC
 * connection is passed through all of them.
 */
package com.zw.service.source.newapi.platconnectstats

import java.math.BigDecimal
import java.sql.{Connection, ResultSet}
import java.util
import java.util.UUID

import com.redislabs.provider.redis._
import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity._
import com.zw.service.source.newapi.SourceUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DataTypes, StructType}
import org.apache.spark.sql.{Encoder, Encoders, Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class PlatConnectStatsSource extends SourceNewAPI[Positional] {
  /**
   * Supplies a Kryo-based Encoder for any type with a ClassTag, so Spark can find an encoder
   * implicitly for types that have no built-in one.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  //常数100
  private val oneHundred = new BigDecimal("100")
  override val sourceChinese: String = "平台连接情况统计"
  private val DAY_INPUT_TABLE: String = "PLAT_CONNECT_INFO"
  private val DAY_SINK_TABLE: String = "PLAT_CONNECT_STATS_DAY_"
  private val MONTH_SINK_TABLE: String = "PLAT_CONNECT_STATS_MONTH"
  /**
   * Start of the day being computed, set by initTime in load; the day key, the day window, the
   * table suffix and the month start are all derived from it.
   */
  var time: DateTime = _
  /**
   * Redis context built in initRedisConf and used to look up the last connection record per
   * platform and link.
   */
  var rContext: RedisContext = _

  /**
   * Wraps the session's SparkContext in a new RedisContext on every load call.
   */
  def initRedisConf(sparkSession: SparkSession, params: util.Map[String, Object]) {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info(s"开始平台连接情况统计（日表）")
    var conn: Connection = null
    try {
      time = initTime(params)
      initRedisConf(ss, params)
      // Day window bounds in epoch seconds, from the start of the day to the start of the next
      // day; both are formatted into the day query.
      val startTime = time.getMillis / 1000
      val endTime = time.plusDays(1).getMillis / 1000
      conn = SourceUtils.getMysqlConn(params).getConnection
      val rowList = new util.ArrayList[(String, PlatformConnectInfo)]
      //平台连接与断开记录数据
      val statement = conn.createStatement()
      val result = statement.executeQuery(PlatConnectStatsMysql.getDaySql.format(startTime, endTime))
      while (result.next()) {
        rowList.add(getPlatConnectInfo(result))
      }
      statement.close()
      val sourceDataRdd = ss.sparkContext.parallelize(rowList.asScala)
      //按平台分组，拆分为主链路(1)与从链路(2)的连接数据
      val dayRdd = sourceDataRdd.groupByKey().map(r => (r._1, (r._2.filter(r => r.getLinkType == 1), r._2.filter(r => r.getLinkType == 2))))
      //平台基础信息数据
      val platformRdd = getPlatformInfo(ss, conn)
      // The left outer join keeps every platform from the base list, so platforms with no records
      // that day still get stats, with None as their connection data.
      val unionRdd = platformRdd.leftOuterJoin(dayRdd)
      //上一条连接情况
      val lastConnectMap = SourceUtils.getLastPlatConnect(params, rContext)
      //日数据统计计算
      dayStats(params, unionRdd, lastConnectMap, conn)
      log.info("结束平台连接情况统计（日表）")
      log.info(s"开始平台连接情况统计（月表）")
      // yyyyMM suffix of the computed day, the same one dayStats writes to, so the month query
      // reads the day rows just inserted.
      val tableSuffix: String = time.toString("yyyyMM")
      val statement2 = conn.createStatement()
      val result2 = statement2.executeQuery(PlatConnectStatsMysql.getMonthSql.format(tableSuffix))
      val rowList2 = new util.ArrayList[Row]
      while (result2.next()) {
        rowList2.add(getMonthRow(result2))
      }
      statement2.close()
      // Rows from getMonthRow are positional, so their field order must match getPlatDaySchema.
      val rowListDf = ss.sqlContext.createDataFrame(rowList2, getPlatDaySchema)
      val inputView = "MONTH_REPORT"
      rowListDf.createOrReplaceTempView(inputView)
      //月数据统计计算
      monthStats(ss, inputView, params, conn)
      conn.close()
      log.info(s"结束平台连接情况统计（月表）")
    } catch {
      case e: Exception =>
        log.error(s"平台连接情况统计算法异常！", e)
        throw e
    } finally {
      if (conn != null) {
        conn.close()
      }
    }
    log.info(s"结束平台连接情况统计")
    // All output is written to MySQL as a side effect. The result is an empty RDD, and any exception
    // is logged and rethrown.
    ss.sparkContext.emptyRDD
  }

  /**
    * 日数据统计计算
    */
  def dayStats(params: util.Map[String, Object], unionRdd: RDD[(String, (PlatformInfo, Option[(Iterable[PlatformConnectInfo], Iterable[PlatformConnectInfo])]))], lastConnectMap: Map[String, PlatformConnectInfo], conn: Connection) = {
    val tableSuffix: String = time.toString("yyyyMM")
    // Two results per platform, one per link type, so each platform yields two day rows even with
    // no records.
    val linkStatsPairs = unionRdd.map(r => {
      (statsPlatConnect(1, r._2._1, lastConnectMap, r._2._2), statsPlatConnect(2, r._2._1, lastConnectMap, r._2._2))
    })
    val unionData = linkStatsPairs.map(f => f._1).union(linkStatsPairs.map(f => f._2))
    val sql = PlatConnectStatsMysql.daySql.format(tableSuffix)
    val statement = conn.prepareStatement(sql)
    // Results are collected to the driver and batched; a row whose binding throws is logged and
    // left out, while a failure in executeBatch propagates to load.
    unionData.collect().foreach(v => {
      try {
        statement.setLong(1, v.getDay)
        statement.setString(2, v.getPlatformId)
        statement.setInt(3, v.getLinkType)
        statement.setString(4, v.getPlatformName)
        statement.setLong(5, v.getCreateTime)
        statement.setInt(6, v.getOnlineDuration)
        statement.setInt(7, v.getInterruptNum)
        statement.setInt(8, v.getInterruptDuration)
        statement.setDouble(9, v.getOnlineRate)
        statement.addBatch()
      } catch {
        case e: Exception => log.error(s"${sourceChinese}mysql存储异常:ID${v.getPlatformId}:异常原因：${e}")
      }
    })
    statement.executeBatch()
    statement.close()
  }

  /**
    * 统计计算
    */
  def statsPlatConnect(linkType: Int, platformInfo: PlatformInfo, lastConnectMap: Map[String, PlatformConnectInfo],
                       allConnectInfo: Option[(Iterable[PlatformConnectInfo], Iterable[PlatformConnectInfo])]): PlatConnectStatsInfo = {
    // 结果对象
    val statsInfo = new PlatConnectStatsInfo
    // 当天0点时间戳（秒）
    statsInfo.setDay(time.getMillis / 1000)
    statsInfo.setPlatformId(platformInfo.getId)
    statsInfo.setLinkType(linkType)
    statsInfo.setPlatformName(platformInfo.getPlatformName)
    // Create time is set only when the platform has one; otherwise the result keeps its default.
    if (null != platformInfo.getCreateDataTime)
      statsInfo.setCreateTime(platformInfo.getCreateDataTime.getTime)
    // Last-record key is "<platformId>_<linkType>"; when it is absent, the link is not treated as
    // online from midnight.
    val lastConnect = lastConnectMap.get(s"${statsInfo.getPlatformId}_${linkType}")
    if (allConnectInfo.isDefined) {
      var connectInfo: Iterable[PlatformConnectInfo] = Iterable()
      if (1 == linkType)
        connectInfo = allConnectInfo.get._1
      else
        connectInfo = allConnectInfo.get._2
      //当天有连接情况数据的处理
      if (connectInfo.nonEmpty) {
        //如果上一条数据的连接时间早于当天0点，则从0点开始在线
        if (lastConnect.isDefined && lastConnect.get.getLinkTime < statsInfo.getDay)
          statsInfo.setOnlineStartTime(statsInfo.getDay)
        // Records are replayed in ascending link time so each disconnect closes the interval
        // opened by the connect before it.
        val connectInfoList = connectInfo.toList.sortBy(_.getLinkTime).asJava
        val listSize = connectInfoList.size()
        for (i <- 0 until listSize) {
          val connect = connectInfoList.get(i)
          //断开
          if (connect.getLinkStatus == 0) {
            statsInfo.setInterruptNum(statsInfo.getInterruptNum + 1)
            if (null != statsInfo.getOnlineStartTime) {
              statsInfo.setOnlineDuration(statsInfo.getOnlineDuration + (connect.getLinkTime - statsInfo.getOnlineStartTime).toInt)
              statsInfo.setOnlineStartTime(null)
            }
          } else { //连接
            // A connect opens an interval only when none is open, so repeated connects do not
            // reset its start.
            if (null == statsInfo.getOnlineStartTime)
              statsInfo.setOnlineStartTime(connect.getLinkTime)
          }
          //已经是最后一条记录
          if (i == listSize - 1 && null != statsInfo.getOnlineStartTime) {
            statsInfo.setOnlineDuration(statsInfo.getOnlineDuration + (statsInfo.getDay + 86400 - statsInfo.getOnlineStartTime).toInt)
          }
        }
      } else { //当天无连接情况数据的处理
        handleAcrossDayData(lastConnect, statsInfo)
      }
    } else { //当天无记录的处理
      handleAcrossDayData(lastConnect, statsInfo)
    }
    // Interrupt time is whatever part of the 86400-second day was not counted as online.
    statsInfo.setInterruptDuration(86400 - statsInfo.getOnlineDuration)
    // Offline time with no counted disconnect counts as one interrupt, e.g. a link that is offline
    // all day with no records.
    if (statsInfo.getInterruptDuration > 0 && statsInfo.getInterruptNum == 0)
      statsInfo.setInterruptNum(1)
    val onlineDuration = new BigDecimal(statsInfo.getOnlineDuration.toString)
    val total = new BigDecimal("86400")
    //在线率保留两位小数
    val onlineRate = onlineDuration.divide(total, 4, BigDecimal.ROUND_HALF_UP).multiply(oneHundred).doubleValue()
    statsInfo.setOnlineRate(onlineRate)
    statsInfo
  }

  /**
    * 上一条数据的连接时间早于当天0点，则全天在线
    */
  private def handleAcrossDayData(lastConnect: Option[PlatformConnectInfo], statsInfo: PlatConnectStatsInfo): Unit = {
    // With no records for the day, a last record from before midnight means online all day;
    // otherwise the online duration is left unchanged.
    if (lastConnect.isDefined && lastConnect.get.getLinkTime < statsInfo.getDay)
      statsInfo.setOnlineDuration(86400)
  }

  /**
    * 获取平台基础信息
    */
  private def getPlatformInfo(ss: SparkSession, conn: Connection): RDD[(String, PlatformInfo)] = {
    // Reads the whole platform list on the driver and parallelizes it as an RDD keyed by platform
    // id.
    val statement = conn.createStatement()
    val result = statement.executeQuery(PlatConnectStatsMysql.getPlatSql)
    val dataList = new util.ArrayList[(String, PlatformInfo)]
    while (result.next()) {
      dataList.add(getPlatformInfo(result))
    }
    statement.close
    ss.sparkContext.parallelize(dataList.asScala)
  }

  /**
    * 从结果集映射平台基础信息
    */
  private def getPlatformInfo(result: ResultSet): (String, PlatformInfo) = {
    // Keyed by id so it joins with connection records, which are keyed by platform id.
    val id = result.getString(s"id")
    val platformName = result.getString(s"platformName")
    val createDataTime = result.getTimestamp(s"createDataTime")
    val p = new PlatformInfo(id, platformName, createDataTime)
    (p.getId, p)
  }

  /**
    * 获取平台连接情况数据
    */
  private def getPlatConnectInfo(result: ResultSet): (String, PlatformConnectInfo) = {
    // Keyed by PLATFORM_ID so groupByKey in load collects each platform's records.
    val linkTime: Long = result.getLong(s"LINK_TIME")
    val platformId: String = result.getString(s"PLATFORM_ID")
    val platformName: String = result.getString(s"PLATFORM_NAME")
    val linkType: Int = result.getInt(s"LINK_TYPE")
    val linkStatus: Int = result.getInt(s"LINK_STATUS")
    val sourceType: Int = result.getInt(s"SOURCE_TYPE")
    val c = new PlatformConnectInfo(linkTime, platformId, platformName, linkType, linkStatus, sourceType)
    (c.getPlatformId, c)
  }

  /**
    * 从月表查询结果集映射Row
    */
  private def getMonthRow(result: ResultSet): Row = {
    // Field order matches getPlatDaySchema, which gives the positional Row its column names.
    val day: Long = result.getLong(s"DAY")
    val platformId: String = result.getString(s"PLATFORM_ID")
    val linkType: Int = result.getInt(s"LINK_TYPE")
    val platformName: String = result.getString(s"PLATFORM_NAME")
    val createTime: Long = result.getLong(s"CREATE_TIME")
    val onlineDuration: Int = result.getInt(s"ONLINE_DURATION")
    val interruptNum: Int = result.getInt(s"INTERRUPT_NUM")
    val interruptDuration: Int = result.getInt(s"INTERRUPT_DURATION")
    val onlineRate: Double = result.getDouble(s"ONLINE_RATE")
    Row(day, platformId, linkType, platformName, createTime, onlineDuration, interruptNum, interruptDuration, onlineRate)
  }

  /**
    * 月表Schema信息
    */
  private def getPlatDaySchema(): StructType = {
    // Day, platform id and link type are non-nullable; the stat columns allow nulls.
    DataTypes.createStructType(Array(
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("PLATFORM_ID", DataTypes.StringType, false),
      DataTypes.createStructField("LINK_TYPE", DataTypes.IntegerType, false),
      DataTypes.createStructField("PLATFORM_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("CREATE_TIME", DataTypes.LongType, true),
      DataTypes.createStructField("ONLINE_DURATION", DataTypes.IntegerType, true),
      DataTypes.createStructField("INTERRUPT_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("INTERRUPT_DURATION", DataTypes.IntegerType, true),
      DataTypes.createStructField("ONLINE_RATE", DataTypes.DoubleType, true)
    ))
  }

  /**
    * 根据日聚合结果，计算月聚合数据
    */
  private def monthStats(ss: SparkSession, inputViewName: String, params: util.Map[String, Object], conn: Connection) {
    val platStatsView = "platStatsView"
    // Subquery p2 takes each platform's name from its latest day's link-type-1 row; p1 is then
    // grouped per platform, link type, name and create time to count days, sum durations and
    // interrupts, and average the rate to two decimals. Because create time is a group key, a
    // platform whose create time differs across days yields more than one row.
    ss.sqlContext.sql(s"SELECT DISTINCT p1.PLATFORM_ID platformId,p1.LINK_TYPE linkType,p2.PLATFORM_NAME platformName,p1.CREATE_TIME createTime, " +
      s"COUNT(1) statsDays,SUM(ONLINE_DURATION) onlineDuration,SUM(INTERRUPT_NUM) interruptNum,SUM(INTERRUPT_DURATION) interruptDuration, " +
      s"ROUND(AVG(ONLINE_RATE),2) onlineRate FROM ${inputViewName} p1, (SELECT PLATFORM_ID,PLATFORM_NAME FROM ${inputViewName} t1 WHERE DAY = " +
      s"(SELECT MAX(DAY) FROM ${inputViewName} t2 WHERE t1.PLATFORM_ID = t2.PLATFORM_ID) AND LINK_TYPE = 1) p2 WHERE p1.PLATFORM_ID = " +
      s"p2.PLATFORM_ID GROUP BY p1.PLATFORM_ID,p1.LINK_TYPE,p2.PLATFORM_NAME,p1.CREATE_TIME").createOrReplaceTempView(platStatsView)
    // Epoch seconds of the first day of the computed month, used as the key of each monthly row.
    val monthFirstDay = time.withDayOfMonth(1).getMillis / 1000
    val platRows = ss.table(platStatsView)
    val sql = PlatConnectStatsMysql.monthSql
    val statement = conn.prepareStatement(sql)
    platRows.collect.foreach(r => {
      try {
        statement.setLong(1, monthFirstDay)
        statement.setString(2, r.getAs[String](s"platformId"))
        statement.setInt(3, r.getAs[Int](s"linkType"))
        statement.setString(4, r.getAs[String](s"platformName"))
        statement.setLong(5, r.getAs[Long](s"createTime"))
        // Aggregate columns arrive as untyped values and are converted through their string form;
        // a value that does not parse as Int throws and is logged by the catch, and that row is
        // skipped.
        statement.setInt(6, r.getAs[Any](s"statsDays").toString.toInt)
        statement.setInt(7, r.getAs[Any](s"onlineDuration").toString.toInt)
        statement.setInt(8, r.getAs[Any](s"interruptNum").toString.toInt)
        statement.setInt(9, r.getAs[Any](s"interruptDuration").toString.toInt)
        statement.setDouble(10, r.getAs[Double](s"onlineRate"))
        statement.addBatch()
      } catch {
        case e: Exception => log.error(s"${sourceChinese}mysql存储异常:ID${r.getAs[String](s"platformId")}:异常原因：${e}")
      }
    })
    // The whole month batch is sent at once; an error here is not caught locally and reaches
    // load's handler.
    statement.executeBatch()
    statement.close()
  }
}
