/*
 * Tallies the offline displacement detail records for each monitor UUID and saves each tally as a
 * MySQL row keyed by that UUID and an epoch-second day. The namespace read in open feeds the
 * devops start and end messages for task A03005, which are sent around the work in process, so
 * open must be called first. All tallies are pulled to the driver and added to one
 * prepared-statement batch. The batch is sent with a single executeBatch, after which the
 * statement and connection are closed.
 */
package com.zw.service.transform.newapi.cardangerous

import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.carDangerous.OfflineDisplaceDetail
import com.zw.service.source.newapi.cardangerous.OfflineDisplaceSql
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.DevOpsUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

class LocationStatsOfflineDisplaceCntTransform extends TransformNewAPI[OfflineDisplaceDetail] {
  override var params: java.util.Map[String, Object] = null

  override var transformChinese: String = "定位明细统计-离线位移统计"

  var namespace: String = ""
  override var SINK_TABLE_NAME: String = "LOCATION_STATS_DETAIL"

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Supplies a Kryo-based Encoder for any type that has a ClassTag.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {}

  def process(input: RDD[(UUID, (Iterable[OfflineDisplaceDetail], MonitorInfo))], params: java.util.Map[String, Object]): (RDD[Put], String) = {

    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03005, namespace)
    var errorNum = 0
    // SOURCE_ADVANCE_DAY 天前当天的0点
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val dataRDD = input.map(data => (data._1, data._2._1.size)).filter(_ != null)

    val day = time.getMillis / 1000

    val conn = SourceUtils.getMysqlConn(params)
      .getConnection()

    val sql = OfflineDisplaceSql.saveMysql
    val statement = conn.prepareStatement(sql)

    // A bind failure only skips that monitor and raises errorNum, which pushEndTaskMessage then
    // reports.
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
