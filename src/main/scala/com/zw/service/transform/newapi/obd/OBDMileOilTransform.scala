/*
 * Builds a daily and a monthly OBD mileage, fuel and urea report for each monitored vehicle from
 * one day of positional records, and writes both reports to MySQL. process joins each vehicle's
 * positions with its monitor info. calculationMileOil turns the earliest and latest OBD readings
 * of the day into differences, and process batches those rows into a day table named with a
 * year-month suffix. It then reads the day rows back through getMonthRow and getMileOilDaySchema
 * into a Spark temp view, which monthStats aggregates per vehicle into the month table. open has
 * to run first, because it sets namespace for the start and end task messages.
 */
package com.zw.service.transform.newapi.obd

import java.math.{BigDecimal, RoundingMode}
import java.sql.{Connection, PreparedStatement, ResultSet}
import java.util
import java.util.{Objects, UUID}

import com.alibaba.fastjson.JSON
import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.{OBDMileOil, Positional}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.DevOpsUtil
import org.apache.commons.collections.CollectionUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types.{DataTypes, StructField, StructType}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._
import scala.reflect._

class OBDMileOilTransform extends TransformNewAPI[Positional] {

  override var params: util.Map[String, AnyRef] = _
  override var transformChinese: String = "OBD里程油耗统计报表"
  override var SINK_TABLE_NAME: String = _
  var DAY_SINK_TABLE_NAME = "OBD_MILE_OIL_DAY_"
  var MONTH_SINK_TABLE_NAME = "OBD_MILE_OIL_MONTH"

  var namespace: String = ""
  val FAMILY: Array[Byte] = "0".getBytes
  val COLUMN_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes
  val COLUMN_ORG_NAME: Array[Byte] = "ORG_NAME".getBytes
  val COLUMN_MILE: Array[Byte] = "MILE".getBytes
  val COLUMN_OIL_WEAR: Array[Byte] = "OIL_WEAR".getBytes
  val COLUMN_OIL_WEAR_HUNDRED: Array[Byte] = "OIL_WEAR_HUNDRED".getBytes
  val COLUMN_UREA_WEAR: Array[Byte] = "UREA_WEAR".getBytes
  val COLUMN_UREA_OIL_WEAR: Array[Byte] = "UREA_OIL_WEAR".getBytes
  val COLUMN_TRAVEL_DAY: Array[Byte] = "TRAVEL_DAY".getBytes
  val COLUMN_MAX_MILE: Array[Byte] = "MAX_MILE".getBytes
  /**
   * Supplies a Kryo-based Spark Encoder for any type that has a ClassTag in implicit scope.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) = org.apache.spark.sql.Encoders.kryo[A](ct)

  /**
    * 初始化相关资源
    */
  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    // When the map has no HBase namespace key, namespace falls back to an empty string.
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
  }

  /**
    * 释放相关资源
    */
  override def close(): Unit = {
  }

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  def process(positionalRDD:  RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, AnyRef]): (RDD[Put], String) = {
    // Opens a DevOps task; the task entity returned here is closed at the end of process, along
    // with the error count.
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01012, namespace)
    var errorNum = 0

    // 当前统计时间的前一天(T-1)
    val time: DateTime = DateTime.now().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // day is the epoch time of that midnight in seconds and is written into every day row.
    val day = time.getMillis / 1000
    // Epoch seconds of the first day of the same month at midnight; it becomes the key of the
    // month rows.
    val monthTime = time.dayOfMonth().withMinimumValue().getMillis / 1000
    // 获取车辆的基本信息
    val monitorRdd = SourceUtils.getMonitorRdd()

    // The inner join keeps only vehicle ids found in both RDDs, and the later code reads the
    // MonitorInfo from monitorRdd rather than the one paired with the positions.
    val unionRdd: RDD[(UUID, (MonitorInfo, (Iterable[Positional], MonitorInfo)))] = monitorRdd.join(positionalRDD)

    // The six-digit year-month string picks both the day table that is written and the one that is
    // read back.
    val tableSuffix: String = time.toString("yyyyMM")
    log.info("开始OBD里程油耗统计（日表）")
    // Counts failures inside the executor-side map, where errorNum cannot be updated.
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    val outRDD: RDD[OBDMileOil] = unionRdd.map(vcIdData => try {
      val monitorInfo: MonitorInfo = vcIdData._2._1
      // Positions without an OBD object are removed and the rest are sorted by time. This lets
      // calculationMileOil take index 0 as the earliest reading and the last index as the latest.
      val pList: util.List[Positional] = vcIdData._2._2._1.toList
        .filter(p => {
          //剔除obd_obj为空的数据
          Objects.nonNull(p.getObdObj)
        })
        .sortBy(_.getVtime)
        .asJava

      calculationMileOil(pList, monitorInfo)
    }catch {
      // A failing vehicle yields null, so one bad record does not fail the job; the filter that
      // follows drops the null.
      case e: Exception => errorAcc.add(1); log.error(vcIdData._1 + " 数据异常", e); null
    }).filter(obdMileOil => {
      Objects.nonNull(obdMileOil)
    })

    // The connection is opened on the driver, and all writes go through it after the results are
    // collected there.
    val conn = SourceUtils.getMysqlConn(params).getConnection
    val sql: String = OBDMileOilSql.saveDayMysql.format(tableSuffix)

    val statement1: PreparedStatement = conn.prepareStatement(sql)
    // collect triggers the lazy map above, so errorAcc holds its final count only after this line.
    outRDD.collect().foreach(v => {
      try {
        statement1.setObject(1, day)
        statement1.setObject(2, v.getMonitorId)
        statement1.setObject(3, v.getMonitorName)
        statement1.setObject(4, v.getOrgName)
        statement1.setObject(5, v.getMile)
        statement1.setObject(6, v.getOilWear)
        statement1.setObject(7, v.getOilWearHundred)
        statement1.setObject(8, v.getUreaWear)
        statement1.setObject(9, v.getUreaOilWear)
        statement1.setObject(10, v.getTravelDay)
        statement1.addBatch()
      } catch {
        // A row whose parameters fail is left out of the batch and counted in errorNum.
        case e: Exception => errorNum += 1; log.error(transformChinese + "mysql存储异常:ID" + v.getMonitorId + ":异常原因：" + e)
      }
    })
    errorNum += errorAcc.value.toInt
    // All day rows are sent in a single batch, and only after the loop has finished.
    statement1.executeBatch()
    statement1.close()
    log.info("结束OBD里程油耗统计（日表）")

    // 统计月数据
    log.info("开始OBD里程油耗统计（月表）")
    val ss = SparkSession.builder().getOrCreate()

    val statement2 = conn.createStatement()
    // Reads day rows back through the same month suffix used for the save, so the view built from
    // them includes the rows inserted above.
    val result2: ResultSet = statement2.executeQuery(OBDMileOilSql.getDayMysql.format(tableSuffix))
    val rowList2 = new util.ArrayList[Row]()
    while (result2.next()) {
      rowList2.add(getMonthRow(result2))
    }
    statement2.close()
    val monthInputView: String = "MONTH_REPORT"
    // The Row fields from getMonthRow follow the same order as the schema columns, which
    // createDataFrame relies on.
    ss.sqlContext.createDataFrame(rowList2, getMileOilDaySchema()).createOrReplaceTempView(monthInputView)
    monthStats(ss, monthInputView, params, monthTime, conn)

    conn.close()
    log.info("结束OBD里程油耗统计（月表）")

    // Reports errorNum, which adds the per-row MySQL failures to the map failures from errorAcc.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    log.info("+++完成" + transformChinese + "统计")
    (null, null)
  }

  /**
   * Returns null for an empty list, and process filters that null out. Otherwise the result is the
   * difference between the readings at the list's first and last entries.
   */
  def calculationMileOil(pList: util.List[Positional], monitorInfo: MonitorInfo): OBDMileOil = {
    //以总里程计算方式计算obd里程
    if (CollectionUtils.isNotEmpty(pList)) {
      val firstP = pList.get(0)
      val firstObd = JSON.parseObject(firstP.getObdObj)
      // Each reading stays 0 when its stream id is absent or when its value is not positive.
      var firstMile: Double = 0d //总里程(km)
      var firstOilWear: Double = 0d //总油耗(L)
      var firstUreaWear: Double = 0d //尿素消耗(由于单位的千克，页面展示单位为L，转换公式：L = 1.09G)
      firstObd.getJSONArray("streamList").asScala.foreach(v => {
        val obj = JSON.parseObject(v.toString)
        obj.getIntValue("id") match {
          case 656 => // 总里程(km)
            val mile = obj.getDouble("value")
            firstMile = if (mile > 0) mile else 0
          case 1298 => // 总油耗(L)
            val oilWear = obj.getDouble("value")
            firstOilWear = if (oilWear > 0) oilWear else 0
          case 61452 => //尿素消耗(由于单位的千克，页面展示单位为L，转换公式：L = 1.09G)
            val ureaWear = obj.getDouble("value")
            firstUreaWear = if (ureaWear > 0) {
              // The raw urea value is divided by 1090 and kept to 2 decimals, so a raw 2180
              // becomes 2.00.
              new BigDecimal(ureaWear).divide(new BigDecimal(1090), 2, RoundingMode.HALF_UP).doubleValue()
            } else 0
          case _ => //doing nothing
        }
      })

      // When the list holds one element, first and last are the same, and every difference is 0.
      val lastP: Positional = pList.get(pList.size() - 1)
      val lastObd = JSON.parseObject(lastP.getObdObj)
      var lastMile: Double = 0d //总里程(km)
      var lastOilWear: Double = 0d //总油耗(L)
      var lastUreaWear: Double = 0d //尿素消耗(由于单位的千克，页面展示单位为L，转换公式：L = 1.09G)
      lastObd.getJSONArray("streamList").asScala.foreach(v => {
        val obj = JSON.parseObject(v.toString)
        obj.getIntValue("id") match {
          case 656 => // 总里程(km)
            val mile = obj.getDouble("value")
            lastMile = if (mile > 0) mile else 0
          case 1298 => // 总油耗(L)
            val oilWear = obj.getDouble("value")
            lastOilWear = if (oilWear > 0) oilWear else 0
          case 61452 => //尿素消耗(由于单位的千克，页面展示单位为L，转换公式：L = 1.09G)
            val ureaWear = obj.getDouble("value")
            lastUreaWear = if (ureaWear > 0) {
              new BigDecimal(ureaWear).divide(new BigDecimal(1090), 2, RoundingMode.HALF_UP).doubleValue()
            } else 0
          case _ => //doing nothing
        }
      })

      // For example, readings of 1000.0 and then 1250.0 km give a mile of 250.0, rounded half-up
      // to one decimal.
      val mile = new BigDecimal(lastMile).subtract(new BigDecimal(firstMile)).setScale(1, RoundingMode.HALF_UP)
      val oilWear = new BigDecimal(lastOilWear).subtract(new BigDecimal(firstOilWear)).setScale(1, RoundingMode.HALF_UP)
      var oilWearHundred = 0.0d
      if (mile.doubleValue() > 0d) {
        // Fuel per 100 km: 25.0 L over 250.0 km gives 0.1000 × 100 = 10.00. When mile is not
        // positive, the value stays 0, which avoids a division by zero.
        oilWearHundred = oilWear.divide(mile, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).doubleValue()
      }
      val ureaWear = new BigDecimal(lastUreaWear).subtract(new BigDecimal(firstUreaWear)).setScale(2, RoundingMode.HALF_UP)
      var ureaOilWear = 0.0d
      if (oilWear.doubleValue() > 0d) { //尿素消耗占总油耗的百分比
        // Urea as a percentage of fuel: 0.50 over 25.0 gives 0.0200 × 100 = 2.00. When fuel is not
        // positive, the value stays 0.
        ureaOilWear = ureaWear.divide(oilWear, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).doubleValue()
      }

      val data: OBDMileOil = new OBDMileOil()
      data.setMonitorId(monitorInfo.getMonitorId)
      data.setMonitorName(monitorInfo.getMonitorName)
      data.setOrgName(monitorInfo.getGroupName)
      data.setMile(mile.doubleValue())
      data.setOilWear(oilWear.doubleValue())
      data.setOilWearHundred(oilWearHundred)
      data.setUreaWear(ureaWear.doubleValue())
      data.setUreaOilWear(ureaOilWear)
      // A day counts as a travel day only when the computed mile is positive, so summing this
      // field gives the days driven.
      data.setTravelDay(if (mile.doubleValue() > 0d) 1 else 0)
      data
    } else null
  }

  /**
   * Copies one MySQL day row into a Spark Row, keeping the column order of getMileOilDaySchema.
   */
  private def getMonthRow(result: ResultSet) = {
    val day = result.getLong("DAY")
    val monitorId = result.getString("MONITOR_ID")
    val monitorName = result.getString("MONITOR_NAME")
    val orgName = result.getString("ORG_NAME")
    val mile = result.getDouble("MILE")
    val oilWear = result.getDouble("OIL_WEAR")
    val oilWearHundred = result.getDouble("OIL_WEAR_HUNDRED")
    val ureaWear = result.getDouble("UREA_WEAR")
    val ureaOilWear = result.getDouble("UREA_OIL_WEAR")
    val travelDay = result.getInt("TRAVEL_DAY")
    Row(day, monitorId, monitorName, orgName, mile, oilWear, oilWearHundred, ureaWear, ureaOilWear, travelDay)
  }

  private def getMileOilDaySchema(): StructType = {
    DataTypes.createStructType(Array[StructField](
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("MILE", DataTypes.DoubleType, true),
      DataTypes.createStructField("OIL_WEAR", DataTypes.DoubleType, true),
      DataTypes.createStructField("OIL_WEAR_HUNDRED", DataTypes.DoubleType, true),
      DataTypes.createStructField("UREA_WEAR", DataTypes.DoubleType, true),
      DataTypes.createStructField("UREA_OIL_WEAR", DataTypes.DoubleType, true),
      DataTypes.createStructField("TRAVEL_DAY", DataTypes.IntegerType, true)
    ))
  }

  /**
   * Aggregates the day view per vehicle and writes one row per vehicle to the month table, with
   * the month-start seconds as its key.
   */
  private def monthStats(ss: SparkSession, inputViewName: String, params: util.Map[String, AnyRef], month: Long, conn: Connection): Unit = {
    // 计算每辆车的里程-油耗-天数
    val mileOilStatsView: String = "mileOilStatsView"
    // Name and org come from each vehicle's row with the latest DAY. Mile, fuel, urea and travel
    // days are summed, the two percentages are averaged to 2 decimals, and maxMile is the largest
    // single-day mile.
    ss.sqlContext.sql(
      s"SELECT DISTINCT o1.MONITOR_ID monitorId,o2.MONITOR_NAME monitorName,o2.ORG_NAME orgName," +
        s" SUM(MILE) mile,SUM(OIL_WEAR) oilWear,ROUND(AVG(OIL_WEAR_HUNDRED),2) oilWearHundred,SUM(UREA_WEAR) ureaWear,ROUND(AVG(UREA_OIL_WEAR),2) ureaOilWear," +
        s" SUM(TRAVEL_DAY) travelDay,MAX(MILE) maxMile" +
        s" FROM $inputViewName o1," +
        s" (SELECT MONITOR_ID,MONITOR_NAME,ORG_NAME FROM $inputViewName t1 WHERE DAY = (SELECT MAX(DAY) FROM $inputViewName t2 WHERE t1.MONITOR_ID = t2.MONITOR_ID)) o2" +
        s" WHERE o1.MONITOR_ID = o2.MONITOR_ID" +
        s" GROUP BY o1.MONITOR_ID,o2.MONITOR_NAME,o2.ORG_NAME").createOrReplaceTempView(mileOilStatsView)

    val sql: String = OBDMileOilSql.saveMonthMysql
    val statement: PreparedStatement = conn.prepareStatement(sql)
    // The aggregated rows are collected to the driver, and their column aliases fill the 11
    // statement parameters in order.
    ss.table(mileOilStatsView).collect().foreach(r => {
      try {
        statement.setObject(1, month)
        statement.setObject(2, r.getAs("monitorId"))
        statement.setObject(3, r.getAs("monitorName"))
        statement.setObject(4, r.getAs("orgName"))
        statement.setObject(5, r.getAs("mile"))
        statement.setObject(6, r.getAs("oilWear"))
        statement.setObject(7, r.getAs("oilWearHundred"))
        statement.setObject(8, r.getAs("ureaWear"))
        statement.setObject(9, r.getAs("ureaOilWear"))
        statement.setObject(10, r.getAs("travelDay"))
        statement.setObject(11, r.getAs("maxMile"))
        statement.addBatch()
      } catch {
        // The failing row is logged and left out of the batch; it is not added to errorNum.
        case e: Exception => log.error(transformChinese + "mysql存储异常:ID" + r.getAs("monitorId") +  ":异常原因：" + e)
      }
    })
    statement.executeBatch()
    statement.close()
  }

}
