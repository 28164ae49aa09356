/*
 * Builds each vehicle's last known position offline and writes one row per vehicle to MySQL. Each
 * vehicle's cached last-valid-location records are merged with the day's positions that pass the
 * validity check, and the newest position is kept. open must run before process so that namespace
 * is set for the DevOps start and end messages. The rows are written with one batched prepared
 * statement on the driver, and process returns a pair of nulls instead of HBase puts.
 */
package com.zw.service.transform.newapi.cardangerous

import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.Positional
import com.zw.service.entity.carDangerous.LastValidLocation
import com.zw.service.source.newapi.{LastValidLocationOfflineSource, SourceUtils}
import com.zw.service.util.DevOpsUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

/**
  * 车辆最后在线位置数据预处理任务(离线计算)
  */
class LastPositionalTransform extends TransformNewAPI[Positional] {

  override var params: java.util.Map[String, Object] = _
  //任务内容-转换成中文 用于记录日志
  override var transformChinese: String = "两客一危-最后在线位置（离线计算）"
  /**
   * Stays empty until open reads it from the parameters.
   */
  var namespace: String = ""
  // 表名
  override var SINK_TABLE_NAME: String = "LAST_VALID_LOCATION_OFFLINE"
  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  // 为 spark DataSet API 提供 Encoder
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {}

  def process(input: RDD[(UUID, (Iterable[Positional], MonitorInfo))],
              params: java.util.Map[String, Object]): (RDD[Put], String) = {
    // The returned entity is passed to the end message so both reports refer to the same task run.
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03001, namespace)
    var errorNum = 0
    // 获取配置参数的有效时间
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy()

    // 处理数据
    val validRDD = input.map { x =>
      (x._1, (x._2._1.filter(p => CarDangerUtils.checkValid(p)), x._2._2))
    }

    // 获取车辆缓存的有效位置数据
    val lastLocationSource = new LastValidLocationOfflineSource
    val lastLocationRDD = lastLocationSource.load(1, SparkSession.builder().getOrCreate(), params)

    // Counts failures inside the executor-side map; its value is only reliable after collect has
    // run the job.
    val errorAcc = input.sparkContext.longAccumulator
    val dataRDD = lastLocationRDD
      .fullOuterJoin(validRDD, if (validRDD.getNumPartitions == 0) lastLocationRDD.getNumPartitions else validRDD.getNumPartitions)
      .map { r =>
        val left = r._2._1 //有效位置
        val right = r._2._2 //原始位置
        // If only one side exists, that side's list is taken as it is, without sorting. If both
        // exist, they are concatenated and sorted by vtime so the newest is last, and the monitor
        // info comes from the cached side.
        if (left.isEmpty) {
          (r._1, right.get)
        } else if (right.isEmpty) {
          (r._1, left.get)
        } else {
          (r._1, (((left.get._1 ++ right.get._1).toStream.sortBy(_.getVtime)), left.get._2))
        }
      }.filter(_._2._1.nonEmpty)
      .map { vcIdData => //车辆最后驾驶状态
        try {
          val pos = vcIdData._2._1.last //取最后一条数据
          val monitorInfo = vcIdData._2._2
          val lastLocation = new LastValidLocation
          // Stores the start of the day, SOURCE_ADVANCE_DAY days back, in epoch seconds; a value
          // of 1 gives midnight at the start of yesterday.
          lastLocation.setDay(time.getMillis / 1000)
          lastLocation.setMonitorId(pos.getVehicleId)
          lastLocation.setMonitorName(monitorInfo.getMonitorName)
          lastLocation.setLastLocation(s"${pos.getLongtitude},${pos.getLatitude}")
          lastLocation.setLastTime(pos.getVtime)
          // A null speed stays null instead of becoming the string "null".
          lastLocation.setLastSpeed(if (pos.getSpeed == null) null else pos.getSpeed.toString)
          lastLocation
        } catch {
          case e: Exception =>
            errorAcc.add(1)
            log.error(vcIdData._1.toString + " 数据异常", e)
            // Failed records become null and are dropped by the filter that follows.
            null
        }
      }.filter(_ != null)

    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val sql = LastPositionalSql.saveMysql
    val statement = conn.prepareStatement(sql)

    //数据写入mysql
    dataRDD.collect().foreach(v => {
      try {
        statement.setLong(1, v.getDay())
        // The monitor id is stored as a byte form and is written as a UUID string.
        statement.setString(2, UuidUtils.getUUIDFromBytes(v.getMonitorId()).toString)
        statement.setString(3, v.getMonitorName())
        statement.setString(4, v.getLastLocation())
        statement.setLong(5, v.getLastTime())
        statement.setString(6, v.getLastSpeed())
        statement.addBatch()
      } catch {
        case e: Exception => {
          errorNum += 1
          log.error(s"${transformChinese}mysql存储异常:ID${UuidUtils.getUUIDFromBytes(v.getMonitorId()).toString}:异常原因：${e}")
        }
      }
    })
    // Adds the executor-side failures to the driver-side count before it is reported.
    errorNum += errorAcc.value.toInt

    // All rows are sent in one batch after the loop.
    statement.executeBatch()
    statement.close()
    conn.close()

    log.info(s"+++完成${transformChinese}统计")

    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)

    //返回结果 RDD[Put]、输入参数中的表名
    (null, null)
  }
}
