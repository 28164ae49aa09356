/*
 * Builds location-interrupt records, meaning gaps of at least ten minutes between a monitor's
 * neighbouring valid positions within one target day. The day's start and end act as virtual
 * points, so gaps at the edges of the day count too. process does the work in Spark, collects the
 * records to the driver and batch-inserts them into MySQL. It then reports the combined error
 * count to the monitoring push. open must run before process, because it sets the namespace used
 * by both monitoring messages.
 */
package com.zw.service.transform.newapi.cardangerous

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.Positional
import com.zw.service.entity.carDangerous.LocationInterruptDetail
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.DevOpsUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag

/**
 * 定位中断明细
 */
class LocationInterruptDetailTransform extends TransformNewAPI[Positional] {

  /**
   * 转换名称
   */
  override var transformChinese: String = "定位中断明细"
  var namespace: String = ""

  override var SINK_TABLE_NAME: String = "LOCATION_INTERRUPT_DETAIL"
  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  override var params: util.Map[String, AnyRef] = null

  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    // Falls back to an empty namespace when the TAOS namespace key is absent.
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {

  }

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  /**
   * 处理函数
   *
   * @param input 输入RDD
   * @return 结果直接写入mysql,返回(null, null)
   */
  def process(input: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, AnyRef]): (RDD[Put], String) = {
    //推送任务开始运行消息到监控
    @transient val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03002, namespace)
    //统计错误条数
    var errorNum = 0
    // Target day start is now minus SOURCE_ADVANCE_DAY days, floored to midnight; with 1 it is
    // yesterday 00:00.
    val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear.roundFloorCopy
    // Counts monitors whose processing threw on executors; it is read on the driver only after
    // collect has run the job.
    val errorAcc = input.sparkContext.longAccumulator
    val dataRDD = input.map(data => {
      var uuid: UUID = data._1
      try {
        // Each point is paired with the one before it in iteration order, so this order decides
        // which gaps are measured.
        var list: Iterable[Positional] = data._2._1.filter(CarDangerUtils.checkValid)
        val monitorInfo: MonitorInfo = data._2._2
        //以当天起止时刻作为首尾虚拟点,统计当天开始和结束处的中断
        val firstVPos = new Positional
        // Vtime is in seconds, hence the division of the millisecond value by 1000.
        firstVPos.setVtime(time.getMillis / 1000)
        val lastVPos = new Positional
        lastVPos.setVtime(time.plusDays(1).getMillis / 1000)
        var startPoint: Positional = firstVPos
        var endPoint: Positional = null

        val resList = new ListBuffer[LocationInterruptDetail]
        // Example with the day starting at 0 and points at 300 and 1200: the gap of 300 is
        // skipped, and the gap of 900 gives a record from 300 to 1200.
        list.foreach(pos => {
          endPoint = pos
          val detail = processInterrupt(uuid, monitorInfo, startPoint, endPoint)
          if (detail != null) {
            resList += detail
          }
          startPoint = pos
        })
        // Closes the last gap against the day end; with no valid points this yields one record
        // spanning 86400 seconds.
        endPoint = lastVPos
        val detail = processInterrupt(uuid, monitorInfo, startPoint, endPoint)
        if (detail != null) {
          resList += detail
        }
        resList
      } catch {
        case e: Exception => {
          errorAcc.add(1)
          log.error(s"${uuid.toString} 数据异常", e)
          // Null marks a failed monitor, and the filter below drops it, so none of that monitor's
          // records are stored.
          null
        }

      }
    }).filter(_ != null).flatMap(x => x)
    //存储结果数据到mysql

    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val sql = LocationInterruptDetailSql.saveMysql
    val statement = conn.prepareStatement(sql)
    // All records are pulled to the driver and bound in parameter order matching saveMysql. A row
    // that throws while binding is counted and not added to the batch.
    dataRDD.collect().foreach(v => {
      try {
        statement.setLong(1, v.getStartTime)
        // The monitor id is held as bytes in the record and stored as a UUID string.
        statement.setString(2, UuidUtils.getUUIDFromBytes(v.getMonitorId).toString)
        statement.setString(3, v.getMonitorName)
        statement.setInt(4, v.getPlateColor)
        statement.setString(5, v.getMonitorType)
        statement.setString(6, v.getGroupName)
        statement.setLong(7, v.getInterruptTime)
        statement.setLong(8, v.getEndTime)
        statement.setString(9, v.getStartLocation)
        statement.setString(10, v.getEndLocation)
        statement.addBatch()
      } catch {
        case e: Exception =>
          errorNum += 1
          log.error(s"${transformChinese}mysql存储异常:ID${UuidUtils.getUUIDFromBytes(v.getMonitorId).toString}:异常原因：${e}")
      }
    })
    // The total error count is rows that failed binding plus monitors that failed processing.
    errorNum += errorAcc.value.toInt
    statement.executeBatch()
    statement.close()
    conn.close()

    log.info("+++完成" + transformChinese + "统计")
    //推送任务运行结束消息到监控
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    (null, null)
  }

  //相邻两点时间间隔不少于10分钟时生成一条中断明细,否则返回null
  private def processInterrupt(uuid: UUID, monitorInfo: MonitorInfo, startPoint: Positional, endPoint: Positional): LocationInterruptDetail = {
    // The threshold is inclusive, so a gap of exactly 600 seconds produces a record.
    val diffTime = endPoint.getVtime - startPoint.getVtime
    if (diffTime >= 10 * 60) {
      val detail = new LocationInterruptDetail
      detail.setStartTime(startPoint.getVtime)
      detail.setMonitorId(UuidUtils.getBytesFromUUID(uuid))
      detail.setMonitorName(monitorInfo.getMonitorName)
      detail.setPlateColor(monitorInfo.getPlateColor.shortValue().toInt)
      detail.setMonitorType(monitorInfo.getVehicleType)
      detail.setGroupName(monitorInfo.getGroupName)
      detail.setInterruptTime(diffTime)
      detail.setEndTime(endPoint.getVtime)
      // A location is set only when both coordinates are present; otherwise it is left unset.
      if (startPoint.getLongtitude != null && startPoint.getLatitude != null) {
        detail.setStartLocation(s"${startPoint.getLongtitude},${startPoint.getLatitude}")
      }
      if (endPoint.getLongtitude != null && endPoint.getLatitude != null) {
        detail.setEndLocation(s"${endPoint.getLongtitude},${endPoint.getLatitude}")
      }
      detail
    } else
      null
  }
}
