/*
 * Marks every monitor ID in the RDD as gathered for one day, set a configured number of days back,
 * and writes each as a row in a month-suffixed MySQL table with one JDBC batch. process passes
 * straight to processCommon, which returns no HBase puts, only the sink table name.
 */
package com.zw.service.transform.newapi.gatherstatus

import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.source.newapi.SourceUtils
import org.apache.spark.rdd.RDD
import org.apache.hadoop.hbase.client.Put
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import com.zw.service.entity.Positional

class GatherStatusTransform extends TransformNewAPI[Positional] {
  implicit def kryoEncoder[A](implicit ct: reflect.ClassTag[A]) = org.apache.spark.sql.Encoders.kryo[A](ct)

  override def close(): Unit = {

  }

  override var params: java.util.Map[String, Object] = _
  override var transformChinese: String = ""
  /**
   * Prefix for the returned table name; processCommon appends the yyyyMM month.
   */
  override var SINK_TABLE_NAME: String="GATHER_STATUS_"

  private val log = LoggerFactory.getLogger(this.getClass)

  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
  }

  /**
    * 基于 BasicInfo + gpsRDD 的transform
    */
  override def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))],
                       params: java.util.Map[String, Object]): (RDD[Put], String) = {
    processCommon(positionalRDD, params)
  }

  def processCommon[T](positionalRDD: RDD[(UUID, T)],
                       params: java.util.Map[String, Object]): (Null, String) = {
    // The value must be an Int or the cast fails; with 1, this is yesterday rounded down to 00:00.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val monthStr = time.toString("yyyyMM")
    val day = time.getMillis / 1000
    // Every ID gets the same day-start epoch seconds.
    val gatherStatusRDD = positionalRDD.map(r => (r._1, time.getMillis / 1000))
      .filter(x => {
        x != null
      })
    // count runs a full Spark job only to log the number of IDs.
    log.info(s"+++车辆ID聚集:${gatherStatusRDD.map(_ => 1).count()}")

    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val sql = GatherStatusMysql.saveMysql.format(monthStr)
    val statement = conn.prepareStatement(sql)
    // collect brings all IDs to the driver; a row whose parameters fail is logged and left out of
    // the batch.
    gatherStatusRDD.collect().foreach(v => {
      try {
        statement.setString(1, v._1.toString)
        statement.setLong(2, day)
        statement.setString(3, "1")
        statement.addBatch()
      } catch {
        case ex: Exception => log.error(s"${transformChinese}mysql存储异常:ID${v._1.toString}:异常原因：${ex}")
      }

    })
    statement.executeBatch()
    statement.close()
    conn.close()

    (null, SINK_TABLE_NAME + monthStr)
  }
}
