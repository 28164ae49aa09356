/*
 * For each monitored object, counts its position records three ways: all records, records whose
 * validity flag is 0, and records that fail CarDangerUtils.checkValid. It builds one
 * LocationStatsDetail per object, stamped with the start of a past day. All details are collected
 * to the driver and written to MySQL in a single JDBC batch. open must run first, because it sets
 * the namespace sent with the start and end task messages. Failures while building details or
 * binding rows are added together and reported, and process returns (null, null) because it writes
 * the rows itself.
 */
package com.zw.service.transform.newapi.cardangerous

import java.util.UUID
import java.util.{Map => JMap}

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.DevopsConstant
import com.zw.conf.GatherKeys.{SOURCE_ADVANCE_DAY, TAOS_NAMESPACE}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.carDangerous.LocationStatsDetail
import com.zw.service.entity.Positional
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.DevOpsUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Encoders
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

/**
 * 定位明细统计（有效/无效），统计结果写入mysql
 */
class PositionalValidTransform extends TransformNewAPI[Positional] {

  override var params: JMap[String, Object] = _
  /**
   * 大数据模块名称
   */
  override var transformChinese: String = "定位明细统计（有效/无效）"
  /**
   * Stays empty until open runs.
   */
  var namespace = ""
  override var SINK_TABLE_NAME: String = "LOCATION_STATS_DETAIL"

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Provides a Kryo-based Spark encoder for any type that has a ClassTag.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) = Encoders.kryo[A](ct)

  /**
   * 初始化资源
   *
   * @param params 传入参数
   */
  override def open(params: JMap[String, Object]): Unit = {
    this.params = params
    // A missing key yields an empty namespace; a non-String value makes the cast throw.
    namespace = params.getOrDefault(TAOS_NAMESPACE, "").asInstanceOf[String]
  }


  /**
   * 释放资源
   */
  override def close(): Unit = {

  }

  /**
   * 统计每个监控对象的定位有效/无效数，并批量写入mysql
   *
   * @param input  集群上游任务中的一个分片数据
   * @param params 传入参数
   * @return 已自行写入mysql，返回两个null即可
   */
  override def process(input: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: JMap[String, Object]): (RDD[Put], String) = {
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03004, this.namespace)
    var errorNum=0
    // SOURCE_ADVANCE_DAY must hold an Int; with 1, this is yesterday at midnight, since
    // roundFloorCopy truncates to the start of the day. It is computed once on the driver, so
    // every row shares the same day.
    val time = new DateTime().plusDays(-1 * params.get(SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear.roundFloorCopy
    // Counts objects whose detail building threw; it is filled only when an action runs the map.
    val errorAcc = input.sparkContext.longAccumulator
    val dataRDD = input.map(data => {
      try{
      // Each count traverses the Iterable again.
      val invalidCnt = data._2._1.count(x => CarDangerUtils.checkValid(x) ==false) //无效定位数(有效标识为0，经纬度非法)
      val posInvalid = data._2._1.count(x => x.getInvalid == 0) //无效定位数(有效标识为0)
      val total = data._2._1.count(x => true)
      val monitorInfo = data._2._2
        val detail = new LocationStatsDetail
        // For example, 10 records with 3 flagged 0 gives 7; the checkValid result does not affect
        // this number.
        val posValid = total - posInvalid //有效定位数
        // Stored as epoch seconds.
        detail.setDay(time.getMillis / 1000) //时间
        detail.setMonitorId(UuidUtils.getBytesFromUUID(data._1)) //监控对象id
        detail.setMonitorName(monitorInfo.getMonitorName) //监控对象名称
        detail.setPlateColor(monitorInfo.getPlateColor.shortValue()) //车牌颜色
        detail.setMonitorType(monitorInfo.getVehicleType) //监控对象类型
        detail.setGroupName(monitorInfo.getGroupName) //所属企业
        detail.setInvalid(invalidCnt) //无效定位（经纬度非法的数量）
        detail.setTotal(total) ////所有定位记录数（包括有效和无效的）
        detail.setPosValid(posValid) //有效定位数（有效标识位正常，经纬度合法）
        detail.setPosInvalid(posInvalid) //无效定位数（有效标识为无效，经纬度不为科学值）
        detail
      } catch {
        case e: Exception => {
          errorAcc.add(1)
          log.error(data._1.toString + " 数据异常", e)
          // Null marks the failed object so the filter below drops it.
          null
        }
      }
    }).filter(_ != null)
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val sql: String = PositionalValidSql.saveMysql
    val statement = conn.prepareStatement(sql)
    // Brings every detail to the driver, so errorNum is updated locally without races.
    dataRDD.collect.foreach(v => {
      try{
      statement.setLong(1, v.getDay)
      statement.setString(2, UuidUtils.getUUIDFromBytes(v.getMonitorId).toString)
      statement.setString(3, v.getMonitorName)
      statement.setInt(4, v.getPlateColor)
      statement.setString(5, v.getMonitorType)
      statement.setString(6, v.getGroupName)
      statement.setInt(7, v.getTotal)
      statement.setInt(8, v.getInvalid)
      // Interrupt and offline-displace are never set above, so they carry whatever a new
      // LocationStatsDetail holds.
      statement.setInt(9, v.getInterrupt)
      statement.setInt(10, v.getOfflineDisplace)
      statement.setInt(11, v.getPosValid)
      statement.setInt(12, v.getPosInvalid)
      statement.addBatch()
      } catch {
        case e: Exception =>
          // The row is left out of the batch because addBatch is skipped.
          errorNum += 1
          log.error(transformChinese + s"mysql存储异常:ID${UuidUtils.getUUIDFromBytes(v.getMonitorId).toString}:异常原因：${e}")
      }
    })
    // Read only after collect, since the accumulator is filled during that action.
    errorNum += errorAcc.value.toInt
    // Sends all bound rows in one round trip.
    statement.executeBatch()
    statement.close()
    conn.close()
    log.info(s"+++完成${transformChinese}统计")
    // Reports the combined count of build and binding failures.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    (null, null)
  }

}
