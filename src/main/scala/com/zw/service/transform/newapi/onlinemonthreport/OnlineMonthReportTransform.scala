/*
 * Computes each vehicle's online minutes for one day from its positions and writes them into MySQL
 * at vehicle, group and area level. open must run first, because it stores the params and
 * namespace that process reads. process joins monitor info with each vehicle's position list and
 * turns the sorted positions into minutes through calculationOnlineRate. It then collects three
 * aggregations to the driver and batch-inserts them into the column for that day of the month.
 * DevOps start and end task messages wrap the run, and the end message carries the count of failed
 * rows.
 */
package com.zw.service.transform.newapi.onlinemonthreport

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.service.conf.ConfKeys
import scala.collection.JavaConverters.{asScalaBufferConverter, _}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.Positional
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.DevOpsUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

class OnlineMonthReportTransform extends TransformNewAPI[Positional] {
  override var params: util.Map[String, AnyRef] = _
  override var transformChinese: String = "车辆上线率监控报表"
  override var SINK_TABLE_NAME: String = _
  var MONITOR_SINK_TABLE_NAME: String = "VEHICLE_ONLINE_MONTH"
  var MONITOR_SINK_TABLE_NAME_NEW: String = "MONITOR_ONLINE_MONTH"
  var GROUP_SINK_TABLE_NAME: String = "GROUP_ONLINE_MONTH"
  var AREA_SINK_TABLE_NAME: String = "AREA_ONLINE_MONTH"
  var namespace = ""

  val COLUMN_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes
  val COLUMN_PLATE_COLOR: Array[Byte] = "PLATE_COLOR".getBytes
  val COLUMN_VEHICLE_TYPE: Array[Byte] = "VEHICLE_TYPE".getBytes
  val COLUMN_GROUP_NAME: Array[Byte] = "GROUP_NAME".getBytes
  val COLUMN_PROVINCE: Array[Byte] = "PROVINCE".getBytes
  val COLUMN_CITY: Array[Byte] = "CITY".getBytes
  val COLUMN_COUNTY: Array[Byte] = "COUNTY".getBytes
  /**
   * Length of one online slot in seconds, so 600, which is ten minutes; each slot holding at least
   * one position adds ten minutes.
   */
  val TIME_STEP = 10 * 60
  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Supplies a Kryo-based Spark Encoder for any type with a ClassTag, so datasets of arbitrary
   * classes can be built without a dedicated encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
   * Keeps the params for calculationOnlineRate and reads the namespace used in DevOps messages,
   * falling back to an empty string when the key is absent.
   */
  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {

  }

  //按10分钟时间片统计有定位的时段，返回在线分钟数
  private def calculationOnlineRate(positionals: util.List[Positional]): Int = {
    // Midnight of the report day, SOURCE_ADVANCE_DAY days before now; positions earlier than this
    // never count.
    val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    var count = 0
    var tmpTime = time.getMillis
    // The positions must be ascending by vtime, because tmpTime only moves forward. For example,
    // points at 08:03, 08:07 and 08:12 behave as follows: 08:03 counts and moves tmpTime to 08:10,
    // 08:07 is skipped, and 08:12 counts and moves tmpTime to 08:20.
    for (p <- positionals.asScala) {
      val vTime = p.getVtime * 1000L
      if (vTime >= tmpTime) {
        count += 1
        var date = new DateTime(vTime)
        date = date.withSecondOfMinute(0)
        date = date.withMinuteOfHour(date.get(org.joda.time.DateTimeFieldType.minuteOfHour) / 10 * 10)
        date = date.plusSeconds(TIME_STEP)
        tmpTime = date.getMillis
      }
    }
    // Converts counted slots to minutes; the example above gives 2 × 10 = 20.
    count * 10
  }

  def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, AnyRef]): (RDD[Put], String) = {
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01008, namespace)
    var errorNum = 0
    val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // The day-of-month column, such as "DAY5" on the fifth. firstDay is the epoch seconds of
    // midnight on the month's first day, which keys the monthly row.
    val day = "DAY" + time.toString("d")
    val firstDay = time.dayOfMonth().withMinimumValue().getMillis / 1000
    val monitorRdd = SourceUtils.getMonitorRdd
    // The join keeps only vehicles that appear both in the monitor source and in the position
    // data.
    val unionRdd = monitorRdd.join(positionalRDD)
    //对数据合并并处理返回空为异常数据
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    // A vehicle whose processing throws is logged, counted in the accumulator, returned as null
    // and then filtered out.
    val outRDD: RDD[(String, String, String, String, Int, MonitorInfo)] = unionRdd.map(vcIdData => {
      try {
        val monitorInfo = vcIdData._2._1
        val vcId = vcIdData._1
        val pList = vcIdData._2._2._1.toList.sortBy(_.getVtime).asJava
        val onlineCount = calculationOnlineRate(pList)
        (vcId.toString, monitorInfo.getGroupId, monitorInfo.getProvinceId, monitorInfo.getCityId, onlineCount, monitorInfo)
      } catch {
        case e: Exception =>
          errorAcc.add(1)
          log.error(vcIdData._1.toString + " 数据异常", e)
          null
      }
    }).filter(_ != null)
    //按车辆统计上线情况入mysql
    val monitorRDD = outRDD.filter(x => {
      val monitorInfo = x._6
      if (monitorInfo.getGroupId == null) {
        log.error(s" ${this.transformChinese}统计，vehicleId：${x._1}未在redis数据库找到字段：${ConfKeys.REDIS_10_ORG_ID}的配置。")
        false
      } else if (monitorInfo.getMonitorName == null || monitorInfo.getGroupName == null) {
        log.error(s"${this.transformChinese}统计，vehicleId：${x._1}未在redis数据库找到字段：${new String(this.COLUMN_MONITOR_NAME)}或者字段：${new String(this.COLUMN_GROUP_NAME)}的配置。")
        false
      } else {
        true
      }
    })
    val conn = SourceUtils.getMysqlConn(params).getConnection()

    // The day column name is filled into all three placeholders of the SQL template.
    val sql1 = OnlineMonthReportSql.monitorSql.format(day, day, day)
    val statement1 = conn.prepareStatement(sql1)
    // The rows are collected to the driver. A row that fails while its parameters are bound is
    // logged and counted, and the rest of the batch continues.
    monitorRDD.collect().foreach(v => {
      val m = v._6
      try {
        statement1.setLong(1, firstDay)
        statement1.setString(2, m.getMonitorId)
        statement1.setString(3, m.getGroupName)
        statement1.setString(4, m.getPlateColorName)
        statement1.setString(5, m.getVehicleType)
        statement1.setString(6, m.getMonitorName)
        statement1.setInt(7, v._5)
        statement1.addBatch()
      } catch {
        case e: Exception =>
          errorNum = errorNum + 1
          log.error(this.transformChinese + "mysql存储异常:ID" + m.getMonitorId + ":异常原因：" + e)
      }
    })
    // The accumulator is read only after collect has forced the map to run.
    errorNum += errorAcc.value.toInt
    statement1.executeBatch()
    statement1.close()

    // Group totals sum the members' minutes and take the group name from the last member's
    // MonitorInfo. Only a null group id is filtered out here; the name checks do not apply.
    val groupRDD = outRDD.filter(_._2 != null).groupBy(_._2).map(v => {
      val m = v._2.last._6
      (v._1, v._2.map(x => x._5).sum,m)
    })
    val sql2 = OnlineMonthReportSql.groupSql.format(day, day, day)
    val statement2 = conn.prepareStatement(sql2)
    groupRDD.collect().foreach(v => {
      val m = v._3
      try {
        statement2.setLong(1, firstDay)
        statement2.setString(2, v._1)
        statement2.setString(3, m.getGroupName)
        statement2.setInt(4, v._2)
        statement2.addBatch()
      } catch {
        case e: Exception =>
          errorNum = errorNum + 1
          log.error(this.transformChinese + "mysql存储异常:ID" + m.getMonitorId + ":异常原因：" + e)
      }
    })
    statement2.executeBatch()
    statement2.close()

    // Only rows with a two-character province id and a four-character city id are grouped by area.
    val areaRDD = outRDD.filter(x => x._3!= null && x._4 != null &&
      x._3.length == 2 && x._4.length == 4).groupBy(v => (v._3, v._4)).map(v => {
      val m = v._2.last._6
      (v._1._1, v._1._2, v._2.map(x => x._5).sum,m)
    })
    val sql3 = OnlineMonthReportSql.areaSql.format(day, day, day)
    val statement3 = conn.prepareStatement(sql3)
    areaRDD.collect().foreach(v => {
      val m = v._4
      try {
        statement3.setLong(1, firstDay)
        statement3.setString(2, v._1)
        // The city id is split into two halves, so "4401" becomes "44" and "01".
        statement3.setString(3, v._2.substring(0, 2))
        statement3.setString(4, v._2.substring(2, 4))
        statement3.setString(5, m.getProvince)
        statement3.setString(6, m.getCity)
        statement3.setString(7, m.getCounty)
        statement3.setInt(8, v._3)
        statement3.addBatch()
      } catch {
        case e: Exception =>
          errorNum = errorNum + 1
          log.error(this.transformChinese + "mysql存储异常:ID" + m.getMonitorId + ":异常原因：" + e)
      }
    })
    statement3.executeBatch()
    statement3.close()

    // The connection is closed only after all three batches have run.
    conn.close()

    // The end message carries the map failures plus the rows that failed at the driver.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    log.info("+++完成" + this.transformChinese + "统计")
    (null, null);
  }

}
