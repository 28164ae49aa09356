/*
 * Builds monthly rollups from per-day statistics and writes them to MySQL instead of returning
 * data. load reads every row of the month's day table into a local list and registers it as the
 * Spark temp view REPORT, using getMonitorDaySchema and getRow. It then runs monitorMonthStat and
 * orgMonthStat, which aggregate that view with Spark SQL, collect the results to the driver and
 * batch-insert them through prepared statements on one shared JDBC connection. load opens and
 * closes that connection, so both stat methods must run between those points and after REPORT
 * exists.
 */
package com.zw.service.source.newapi.sichuan.report

import java.sql.{ResultSet, Connection}
import java.util
import java.util.UUID

import com.redislabs.provider.redis.RedisContext
import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.AlarmSourceEntity
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.CommonUtil
import com.zw.ws.common.tablename.SiChuanReport
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DataTypes, StructField, StructType}
import org.apache.spark.sql.{Encoder, Encoders, Row, SparkSession}
import org.slf4j.LoggerFactory

/** 四川疲劳报表 月报统计
  */
class SiChuanTireMonthStatSource extends SourceNewAPI[AlarmSourceEntity] {
  private val log = LoggerFactory.getLogger(getClass)

  override val sourceChinese: String = "四川疲劳报表月表"

  val family: Array[Byte] = "0".getBytes

  /**
   * Supplies a Kryo-based Spark Encoder for any type with a ClassTag wherever one is needed
   * implicitly in this class.
   */
  implicit def kryoEncoder[A](implicit ct: reflect.ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  var rContext: RedisContext = null

  /**
    * 汇总当月日表数据, 写入监控对象月统计与企业月统计, 不返回数据
    *
    * @param ss     sparkSession
    * @param params jobParams
    * @return 空 RDD
    */
  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))] = {
    val time = CommonUtil.getTime(params)

    // 月的第一天天时间戳
    val monthFirstDay: Long = time.withDayOfMonth(1).getMillis / 1000
    // Holds the four-digit year followed by the two-digit month, appended to the day-table base
    // name so that each month reads its own table.
    val timeyyyyMM: String = time.toString("yyyyMM")

    // 当月报表数据
    val conn: Connection = SourceUtils.getMysqlConn(params).getConnection()
    val statement = conn.createStatement()

    // 获取当月每日的数据
    val result = statement.executeQuery(TireMonthStatSql.getDaySql.format(SiChuanReport.tireMonitorDayYyyymm  + timeyyyyMM))
    val rowList = new util.ArrayList[Row]()
    while (result.next()) {
      rowList.add(getRow(result))
    }
    // Only the statement is closed here, because conn stays open for the inserts in both stat
    // methods.
    statement.close()

    val inputViewName = "REPORT"
    // Spark maps Row fields by position, so the field order built in getRow must match the schema.
    ss.sqlContext.createDataFrame(rowList, getMonitorDaySchema()).createOrReplaceTempView(inputViewName)

    // 监控对象月统计, 企业统计
    monitorMonthStat(ss, monthFirstDay, inputViewName, params, conn)
    orgMonthStat(ss, monthFirstDay, inputViewName, params, conn)

    conn.close()

    log.info(s"完成${this.sourceChinese}统计")
    // Returns an empty RDD because the output exists only in the MySQL tables.
    ss.sparkContext.emptyRDD
  }

  private def orgMonthStat(ss: SparkSession, monthFirstDay: Long, inputViewName: String, params: util.Map[String, Object], conn: Connection) = {
    // first_value ordered by DAY descending picks each org's name from its latest day, and
    // DISTINCT collapses the repeated window output so that the join below keeps one name per org.
    ss.sql(s"select distinct org_id, first_value(ORG_NAME) over (partition by ORG_ID order by day desc) ORG_NAME from ${inputViewName}")
      .createOrReplaceTempView("orgMonthNameTird")

    val orgMonthView = "orgMonthiView"
    // RANK orders all organisations by summed CNT_SUM, highest first. Tied organisations share a
    // rank and the next rank is skipped, so totals 9, 9 and 4 get ranks 1, 1 and 3. CNT_MONITOR
    // counts the distinct monitors seen during the month.
    val sql =
      s""" SELECT a.ORG_ID, b.ORG_NAME, """ +
        s""" RANK() OVER (ORDER BY SUM(CNT_SUM) desc) RANK , """ +
        s""" SUM(CNT_SUM) CNT_SUM ,""" +
        s""" SUM(CNT_DAY) CNT_DAY ,""" +
        s""" SUM(CNT_NIGHT) CNT_NIGHT ,""" +
        s""" SUM(CNT_ACC) CNT_ACC, """ +
        s""" SUM(TIRE_TIME) TIRE_TIME, """ +
        s""" COUNT( DISTINCT MONITOR_ID ) CNT_MONITOR """ +
        s""" FROM ${inputViewName} a join orgMonthNameTird b on a.org_id = b.org_id """ +
        s""" GROUP BY  a.ORG_ID, b.ORG_NAME """

    ss.sqlContext.sql(sql).createOrReplaceTempView(orgMonthView)

    val dataRdd = ss.table(orgMonthView).rdd

    val sql1 = TireMonthStatSql.orgSql
    val statement = conn.prepareStatement(sql1)

    dataRdd.collect().foreach(r => {
      try {
        statement.setString(1, r.getAs[String]("ORG_ID"))
        statement.setLong(2, monthFirstDay)
        statement.setString(3, r.getAs[String]("ORG_NAME"))
        // Spark's SUM over an integer column yields a long, so the value is converted through its
        // string form. A total beyond the Int range throws, and that row is logged and left out of
        // the batch.
        statement.setInt(4, r.getAs("CNT_SUM").toString.toInt)
        statement.setInt(5, r.getAs("CNT_DAY").toString.toInt)
        statement.setInt(6, r.getAs("CNT_NIGHT").toString.toInt)
        statement.setInt(7, r.getAs("CNT_ACC").toString.toInt)
        statement.setInt(8, r.getAs("RANK").toString.toInt)
        statement.setInt(9, r.getAs("CNT_MONITOR").toString.toInt)
        // TIRE_TIME is a sum over a long column, so it stays long and is read directly.
        statement.setLong(10, r.getAs[Long]("TIRE_TIME"))
        statement.addBatch()
      } catch {
        case e:Exception=>{
          log.error(s"${this.sourceChinese}mysql存储异常:ID" + r.getAs("ORG_ID") + ":异常原因：" + e)
        }
      }
    })
    // All bound rows go to MySQL in one batch after the loop, and rows that failed to bind are
    // simply absent from it.
    statement.executeBatch()
    statement.close()
  }

  private def monitorMonthStat(ss: SparkSession, monthFirstDay: Long, inputViewName: String, params: util.Map[String, Object], conn: Connection) = {
    val monitorMonthView = "monitorMontiView"
    // The grouping includes the name, org, plate colour and vehicle type, so a monitor whose org
    // or name changed during the month gives one row per distinct combination. RANK runs across
    // all of these rows, not within each org.
    val sql =
      s""" SELECT MONITOR_ID , MONITOR_NAME , ORG_ID, ORG_NAME, PLATE_COLOR , VEHICLE_TYPE , """ +
        s""" RANK() OVER (ORDER BY SUM(CNT_SUM) desc) RANK , """ +
        s""" SUM(CNT_SUM) CNT_SUM ,""" +
        s""" SUM(CNT_DAY) CNT_DAY ,""" +
        s""" SUM(CNT_NIGHT) CNT_NIGHT ,""" +
        s""" SUM(CNT_ACC) CNT_ACC,  """ +
        s""" SUM(TIRE_TIME) TIRE_TIME  """ +
        s""" FROM ${inputViewName} """ +
        s""" GROUP BY MONITOR_ID , ORG_ID, ORG_NAME, PLATE_COLOR , VEHICLE_TYPE , MONITOR_NAME """

    ss.sqlContext.sql(sql).createOrReplaceTempView(monitorMonthView)

    val dataRdd = ss.table(monitorMonthView).rdd

    val sql1 = TireMonthStatSql.monitorSql
    val statement1 = conn.prepareStatement(sql1)

    dataRdd.collect().foreach(r => {
      try {
        statement1.setString(1, r.getAs[String]("MONITOR_ID"))
        statement1.setLong(2, monthFirstDay)
        statement1.setString(3, r.getAs[String]("MONITOR_NAME"))
        statement1.setString(4, r.getAs[String]("ORG_ID"))
        statement1.setString(5, r.getAs[String]("ORG_NAME"))
        // PLATE_COLOR is grouped on rather than summed, so it keeps the IntegerType from the
        // schema and getAs[Int] applies.
        statement1.setInt(6, r.getAs[Int]("PLATE_COLOR"))
        statement1.setString(7, r.getAs[String]("VEHICLE_TYPE"))
        statement1.setInt(8, r.getAs("CNT_SUM").toString.toInt)
        statement1.setInt(9, r.getAs("CNT_DAY").toString.toInt)
        statement1.setInt(10, r.getAs("CNT_NIGHT").toString.toInt)
        statement1.setInt(11, r.getAs("CNT_ACC").toString.toInt)
        statement1.setInt(12, r.getAs("RANK").toString.toInt)
        statement1.setLong(13, r.getAs[Long]("TIRE_TIME"))
        statement1.addBatch()
      } catch {
        case e: Exception =>
          log.error(s"${this.sourceChinese}mysql存储异常:ID" + r.getAs("MONITOR_ID") + ":异常原因：" + e)
      }
    })
    statement1.executeBatch()
    statement1.close()

    val sql2 = TireMonthStatSql.monitorOrgSql
    val statement2 = conn.prepareStatement(sql2)

    // Binds the same aggregated rows again with ORG_ID as the first parameter, following the
    // placeholder order of monitorOrgSql.
    dataRdd.collect().foreach(r => {
      try {
        statement2.setString(1, r.getAs[String]("ORG_ID"))
        statement2.setLong(2, monthFirstDay)
        statement2.setString(3, r.getAs[String]("MONITOR_ID"))
        statement2.setString(4, r.getAs[String]("MONITOR_NAME"))
        statement2.setString(5, r.getAs[String]("ORG_NAME"))
        statement2.setInt(6, r.getAs[Int]("PLATE_COLOR"))
        statement2.setString(7, r.getAs[String]("VEHICLE_TYPE"))
        statement2.setInt(8, r.getAs("CNT_SUM").toString.toInt)
        statement2.setInt(9, r.getAs("CNT_DAY").toString.toInt)
        statement2.setInt(10, r.getAs("CNT_NIGHT").toString.toInt)
        statement2.setInt(11, r.getAs("CNT_ACC").toString.toInt)
        statement2.setInt(12, r.getAs("RANK").toString.toInt)
        statement2.setLong(13, r.getAs[Long]("TIRE_TIME"))
        statement2.addBatch()
      } catch {
        case e: Exception =>
          log.error(s"${this.sourceChinese}mysql存储异常:ID" + r.getAs("MONITOR_ID") + ":异常原因：" + e)
      }
    })
    statement2.executeBatch()
    statement2.close()
  }

  /**
   * Column names here must match those used in the Spark SQL of both stat methods. DAY is used
   * only to choose the latest org name.
   */
  def getMonitorDaySchema(): StructType = {
    DataTypes.createStructType(Array[StructField](
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("DAY", DataTypes.LongType, true),
      DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_ID", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("PLATE_COLOR", DataTypes.IntegerType, true),
      DataTypes.createStructField("VEHICLE_TYPE", DataTypes.StringType, true),
      DataTypes.createStructField("CNT_SUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_DAY", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_NIGHT", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_ACC", DataTypes.IntegerType, true),
      DataTypes.createStructField("TIRE_TIME", DataTypes.LongType, true)
    ))
  }

  /**
   * Reads one day-table row by column label. JDBC getInt and getLong return 0 for SQL NULL, so
   * numeric columns in REPORT are never null, while the string columns can be.
   */
  def getRow(result: ResultSet): Row = {
    val monitorId = result.getString("MONITOR_ID")
    val day = result.getLong("DAY")
    val monitorName = result.getString("MONITOR_NAME")
    val orgId = result.getString("ORG_ID")
    val orgName = result.getString("ORG_NAME")
    val plateColor = result.getInt("PLATE_COLOR")
    val vehicleType = result.getString("VEHICLE_TYPE")
    val cntSum = result.getInt("CNT_SUM")
    val cntDay = result.getInt("CNT_DAY")
    val cntNight = result.getInt("CNT_NIGHT")
    val cntAcc = result.getInt("CNT_ACC")
    val tireTime = result.getLong("TIRE_TIME")

    Row(monitorId, day, monitorName, orgId, orgName, plateColor, vehicleType, cntSum, cntDay, cntNight, cntAcc, tireTime)
  }
}
