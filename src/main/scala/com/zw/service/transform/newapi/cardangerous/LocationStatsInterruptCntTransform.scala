/*
 * Counts the detail records held for each monitor UUID and stores one row per monitor in MySQL,
 * stamped with the start of a day some days back. open must run before process, because it sets
 * the namespace used by the devops start and end task messages. process collects the counts on the
 * driver and binds each one into a single batched prepared statement. It then executes the batch
 * once and reports how many rows failed to bind.
 */
package com.zw.service.transform.newapi.cardangerous

import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.carDangerous.LocationStatsDetail
import com.zw.service.source.newapi.cardangerous.LocationInterruptSql
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.DevOpsUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

class LocationStatsInterruptCntTransform extends TransformNewAPI[LocationStatsDetail] {
  override var params: java.util.Map[String, Object] = _
  override var transformChinese: String = "定位明细统计-定位中断统计"

  var namespace: String = ""
  override var SINK_TABLE_NAME: String = "LOCATION_STATS_DETAIL"

  private val log = LoggerFactory.getLogger(this.getClass)

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {}

  def process(input: RDD[(UUID, (Iterable[LocationStatsDetail], MonitorInfo))], params: java.util.Map[String, Object]): (RDD[Put], String) = {

    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03006, namespace)
    var errorNum = 0
    // SOURCE_ADVANCE_DAY 天前当天的0点
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val dataRDD = input.map(data => (data._1, data._2._1.size)).filter(_ != null)

    // Epoch seconds, for example 1,700,000,000,000 ms becomes 1,700,000,000.
    val day = time.getMillis / 1000

    val conn = SourceUtils.getMysqlConn(params)
      .getConnection()

    val sql = LocationInterruptSql.saveMysql
    val statement = conn.prepareStatement(sql)

    // The parameters are day, monitor id and count, in that order; a row whose binding throws is
    // logged, counted in errorNum and left out of the batch.
    dataRDD.collect().foreach(v => {
      try {
        statement.setLong(1, day)
        statement.setString(2, v._1.toString)
        statement.setInt(3, v._2)
        statement.addBatch()
      } catch {
        case ex: Exception => {
          errorNum += 1

          log.error(s"${transformChinese}mysql存储异常:ID${v._1.toString}:异常原因：${ex}")
        }
      }
    })

    statement.executeBatch()
    statement.close()
    conn.close()

    log.info(s"+++完成${transformChinese}统计")
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    (null, null)
  }
}
