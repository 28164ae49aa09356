/*
 * Finds, for each vehicle, the spans of one past day during which ACC was on, and writes them to
 * MySQL along with per-vehicle day totals. process joins monitor records with the incoming
 * position batches and sorts each vehicle's points by time. It then hands them to
 * calculationAccDetail, which opens, extends and closes one span at a time through
 * handleOpenStatus, handleCloseStatus and handleBasicData. Both result sets are collected to the
 * driver and sent as two JDBC batches over one connection: detail rows first, then the month-named
 * day table. open must run before process, and process returns a pair of nulls instead of HBase
 * puts.
 */
package com.zw.service.transform.newapi.accstatsreport

import java.math.{BigDecimal, RoundingMode}
import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.{AccDetailData, Positional}
import com.zw.service.source.newapi.SourceUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import org.springframework.beans.BeanUtils

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
 * acc统计报表
 */
class AccStatsReportTransform extends TransformNewAPI[Positional] {

  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  override var params: util.Map[String, AnyRef] = _
  override var transformChinese: String = "ACC统计报表"
  override var SINK_TABLE_NAME: String = _
  val ACC_DETAIL_TABLE_NAME = "ACC_STATS_DETAIL" //acc明细表
  var namespace = ""

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
   * positionalRDD：监控对象ID及当前批次的定位信息集合，params：参数信息
   * 明细与日统计数据直接写入mysql，返回 (null, null)
   */
  def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, AnyRef]): (RDD[Put], String) = {
    // The target day is now minus SOURCE_ADVANCE_DAY days (cast as Int), floored to midnight; with
    // 1, a run at any hour targets yesterday 00:00. monthStr picks the month table and day is that
    // midnight in epoch seconds.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val monthStr: String = time.toString("yyyyMM")
    val day = time.getMillis / 1000

    // 获取车辆信息
    val monitorRdd = SourceUtils.getMonitorRdd
    // Inner join: a vehicle that lacks either a monitor record or positions in this batch is
    // dropped.
    val unionRdd: RDD[(UUID, (MonitorInfo, (Iterable[Positional], MonitorInfo)))] = monitorRdd.join(positionalRDD)

    // 统计ACC日明细数据
    val detailRdd = unionRdd.map(rdd => {
      try {
        val monitorInfo: MonitorInfo = rdd._2._1
        val vcId: UUID = rdd._1
        // The span logic measures gaps between consecutive points, so the points must be in
        // ascending vtime order.
        val pList = rdd._2._2._1.toList.sortBy(_.getVtime).asJava
        val detailList: util.ArrayList[AccDetailData] = calculationAccDetail(monitorInfo, pList)
        (vcId, detailList)
      } catch {
        // A failed vehicle becomes null, and the filter removes it along with empty lists, so
        // every kept list has at least one element, which the get(0) calls in the day totals rely
        // on.
        case e: Exception => {
          log.error(rdd._1.toString + " 统计ACC明细数据异常", e)
          null
        }
      }
    }).filter(v => v != null && v._2.size > 0)

    val conn = SourceUtils.getMysqlConn(params).getConnection
    // 保存acc日明细数据到mysql
    val sql1: String = AccStatsSql.detailMysql
    val statement = conn.prepareStatement(sql1)
    // A row whose setters throw is logged and left out, while the remaining rows are still added
    // to the batch.
    detailRdd.collect().flatMap(_._2.asScala).foreach(v => {
      try {
        statement.setString(1, v.getMonitorId)
        statement.setLong(2, v.getOpenTime)
        statement.setLong(3, v.getCloseTime)
        statement.setString(4, v.getMonitorName)
        statement.setLong(5, v.getDuration)
        statement.setDouble(6, v.getMile)
        statement.setDouble(7, v.getOpenLongitude)
        statement.setDouble(8, v.getOpenLatitude)
        statement.setDouble(9, v.getCloseLongitude)
        statement.setDouble(10, v.getCloseLatitude)
        statement.setString(11, v.getOpenLocation)
        statement.setString(12, v.getCloseLocation)
        statement.addBatch()
      } catch {
        case e: Exception => {
          log.error(s"${this.transformChinese}mysql存储异常:ID${v.getMonitorId}:异常原因：$e")
        }
      }
    })
    statement.executeBatch()
    statement.close()

    // 统计acc日统计数据
    val dayStatsRDD = detailRdd.map(v => (v._2.get(0).getMonitorId, v._2.get(0).getMonitorName, v._2.get(0).getOrgName, v._2.get(0).getGroupName,
      v._2.size(), v._2.asScala.map(_.getDuration).sum, v._2.asScala.map(_.getMile).sum))

    // 保存acc日统计数据到mysql
    val sql2: String = AccStatsSql.dayMysql.format(monthStr)
    val statement2 = conn.prepareStatement(sql2)
    // Each tuple holds id, name, org and group taken from the vehicle's first span, then the span
    // count, total duration and total mile.
    dayStatsRDD.collect().foreach(v => {
      try {
        statement2.setString(1, v._1)
        // Every day row gets the same midnight timestamp computed at the top.
        statement2.setLong(2, day)
        statement2.setString(3, v._2)
        statement2.setString(4, v._3)
        statement2.setString(5, v._4)
        statement2.setInt(6, v._5)
        statement2.setLong(7, v._6)
        statement2.setDouble(8, v._7)
        statement2.addBatch()
      } catch {
        case e: Exception => {
          log.error(s"${this.transformChinese}mysql存储异常:ID${v._1}:异常原因：$e")
        }
      }
    })
    statement2.executeBatch()
    statement2.close()

    conn.close()
    log.info(s"+++完成${this.transformChinese}统计")
    (null, null)
  }

  def calculationAccDetail(monitorInfo: MonitorInfo, pList: util.List[Positional]): util.ArrayList[AccDetailData] = {
    val accDetailList = new util.ArrayList[AccDetailData]()
    var accDetailData = new AccDetailData
    for (i <- 0 until pList.size) {
      val p: Positional = pList.get(i)
      var acc = 0
      if (p.getStatus != null) {
        val decimalStatus: Long = p.getStatus
        val binaryStatus: String = decimalStatus.toBinaryString
        // ACC is the lowest bit of status, e.g. 5 is "101" and ends in 1 (on), 4 is "100" (off); a
        // null status counts as off.
        acc = binaryStatus.substring(binaryStatus.length - 1, binaryStatus.length).toInt
      }

      // 时间差6分钟记为下个批次
      if (accDetailData.getLastTime != null && (p.getVtime - accDetailData.getLastTime) >= 360) {
        // A gap of 360 or more since the last ACC-on point ends the current span with the close
        // values from that point, e.g. on at 1000 then on at 1400 emits the span ending at 1000
        // and starts a new one at 1400.
        handleBasicData(accDetailData, monitorInfo, accDetailList)
        accDetailData = new AccDetailData
      }

      // acc=1 车辆在开启状态
      if (acc == 1) {
        // lastTime is set only on ACC-on points, so gaps are measured from the latest on point.
        accDetailData.setLastTime(p.getVtime)
        if (accDetailData.getOpenTime == null) {
          handleOpenStatus(accDetailData, p)
        }
        // Close fields are overwritten on every on point so they always describe the latest one.
        handleCloseStatus(accDetailData, p)

        // If the final point is on, the open span is emitted here so it is not lost when the loop
        // ends.
        if (i == (pList.size() - 1)) {
          handleBasicData(accDetailData, monitorInfo, accDetailList)
        }
      } else if (accDetailData.getOpenTime != null) {
        // An off point after an open span becomes its close point and ends it; off points with no
        // open span are ignored.
        handleCloseStatus(accDetailData, p)
        handleBasicData(accDetailData, monitorInfo, accDetailList)
        accDetailData = new AccDetailData
      }
    }
    accDetailList
  }

  /**
   * 赋值acc开启时基础数据
   **/
  def handleOpenStatus(accDetailData: AccDetailData, p: Positional): Unit = {
    // 保存acc开启时时间、经纬度、地址、里程基础数据
    accDetailData.setOpenTime(p.getVtime)
    if (p.getLongtitude != null) accDetailData.setOpenLongitude(p.getLongtitude)
    if (p.getLatitude != null) accDetailData.setOpenLatitude(p.getLatitude)
    accDetailData.setOpenLocation(p.getFormattedAddress)
    accDetailData.setOpenMile(p.getGpsMile)
  }

  /**
   * 赋值acc关闭时基础数据
   **/
  def handleCloseStatus(accDetailData: AccDetailData, p: Positional): Unit = {
    // 保存acc关闭时时间、经纬度、地址、里程基础数据
    accDetailData.setCloseTime(p.getVtime)
    if (p.getLongtitude != null) accDetailData.setCloseLongitude(p.getLongtitude)
    if (p.getLatitude != null) accDetailData.setCloseLatitude(p.getLatitude)
    accDetailData.setCloseLocation(p.getFormattedAddress)
    accDetailData.setCloseMile(p.getGpsMile)
  }

  /**
   * 赋值基础数据
   **/
  def handleBasicData(accDetailData: AccDetailData, m: MonitorInfo, accDetailList: util.List[AccDetailData]): Unit = {
    // Going through the string form gives decimal arithmetic, e.g. 105.1 - 100.04 = 5.06, rounded
    // HALF_UP to 5.1.
    val openMile = new BigDecimal(accDetailData.getOpenMile.toString)
    val closeMile = new BigDecimal(accDetailData.getCloseMile.toString)
    val mile = closeMile.subtract(openMile).setScale(1, RoundingMode.HALF_UP).doubleValue

    // 仅气吊车、高架车或里程大于0时保存
    val vehicleType = m.getVehicleType
    // The span is discarded when mile is 0 or less, unless the vehicle type is one of the two
    // listed.
    if (vehicleType != "气吊车" && vehicleType != "高架车" && mile <= 0) return

    accDetailData.setMile(mile)
    accDetailData.setMonitorId(m.getMonitorId)
    accDetailData.setMonitorName(m.getMonitorName)
    accDetailData.setOrgName(m.getGroupName)
    accDetailData.setGroupName(m.getAssignmentName)
    // A span made from a single on point has duration 0.
    accDetailData.setDuration(accDetailData.getCloseTime - accDetailData.getOpenTime)

    var saveData = new AccDetailData
    // The list gets a copy, so later changes to the caller's object do not alter the saved row.
    BeanUtils.copyProperties(accDetailData, saveData)
    accDetailList.add(saveData)
  }


  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    // namespace falls back to the empty string when the key is absent.
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  /**
   * Nothing to release here; process closes its own connection.
   */
  override def close(): Unit = {

  }
}
