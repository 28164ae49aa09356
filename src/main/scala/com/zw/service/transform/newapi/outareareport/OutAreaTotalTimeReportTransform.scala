/*
 * Builds a daily per-monitor report on whether each monitor left its home province, and writes it
 * to a monthly MySQL table. `open` must run first: it stores the params and the namespace that the
 * DevOps start and end task messages use. `process` maps each monitor's positions on the executors
 * to an `OutAreaReport`, dropping nulls. It then collects the reports to the driver, batch-inserts
 * them, and reports the error count. It returns no `Put` RDD, only the sink name with the month
 * suffix.
 */
package com.zw.service.transform.newapi.outareareport

import java.{util => jutil}

import com.zw.platform.util.common.UuidUtils

import com.zw.service.util.DevOpsUtil

import collection.JavaConverters._
import org.apache.hadoop.hbase.client.Put
import com.zw.api.newapi.TransformNewAPI
import com.zw.service.entity.Positional
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.RedisUtil
import org.apache.commons.lang3.StringUtils
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.domain.reportManagement.OutAreaReport
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

/**
  * 出区域累计时长统计
  * 日统计
  */
class OutAreaTotalTimeReportTransform extends TransformNewAPI[Positional] {
  override var transformChinese: String = "出区划累计时长"
  private val log = LoggerFactory.getLogger(this.getClass)
  override var params: jutil.Map[String, AnyRef] = _
  /**
    * 输出表名
    */
  override var SINK_TABLE_NAME: String = "LEAVE_AREA_TIME_REPORT_"
  /**
   * Set by `open` from `TAOS_NAMESPACE`, and left empty when that key is absent.
   */
  var namespace = ""

  override def open(params: jutil.Map[String, AnyRef]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {}
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): org.apache.spark.sql.Encoder[A] = org.apache.spark.sql.Encoders.kryo[A](ct)

  /**
   * Each `require` throws `IllegalArgumentException` before the Redis pool is initialised when
   * hosts or password is null, or when host is null or empty.
   */
  def createRedisConn(params: jutil.Map[String, AnyRef]): Unit = {
    //redis配置
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redisPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redisHosts != null, "参数:redis.hosts不能为空.")
    require(redisPass != null, "参数:redis.password不能为空.")
    require(host != "" && host != null, "参数:redis.host不能为空")
    RedisUtil.initConf(redisHosts, redisPass, host)
    RedisUtil.poolInit(host)
  }

  override def process(positionalRDD: RDD[(jutil.UUID, (Iterable[Positional], MonitorInfo))], params: jutil.Map[String, AnyRef]): (RDD[Put], String) = {
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01009,namespace)
    var errorNum = 0
    // Midnight of the day `SOURCE_ADVANCE_DAY` days before now. With 1, that is the start of
    // yesterday. `day` is that instant in epoch seconds, and `monthStr` picks the monthly table.
    val time = new DateTime()
      .plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear()
      .roundFloorCopy()
    val monthStr = time.toString("yyyyMM")
    val day = time.getMillis / 1000
    // Counts records that threw on the executors. Its value is read on the driver only after
    // `collect` has run the map.
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    val dataRDD = positionalRDD.map(vcIdData => {
      try {
        val vcId = vcIdData._1
        // Sorting by `vtime` makes `outList.last` below the latest out-of-province point.
        val pList = vcIdData._2._1.toList.sortBy(_.getVtime).asJava
        val monitorInfo = vcIdData._2._2
        val monitorType = monitorInfo.getMonitorType.toString
        val monitorProvince = monitorInfo.getProvince
        // Only monitor type "0" with a non-blank province is reported. Every other monitor yields
        // null and is removed by the final filter.
        if ("0".equals(monitorType) && StringUtils.isNotBlank(monitorProvince)) {
          val validData = new jutil.ArrayList[Positional]()
          pList.asScala.foreach(positional => {
            val longitude = positional.getLongtitude
            val latitude = positional.getLatitude
            val vTime = positional.getVtime
            val locationProvince = positional.getProvince
            //经度或纬度为空或为0、时间为0、省份为空的数据都过滤掉
            if (null != longitude && null != latitude && 0.0 != longitude
              && 0.0 != latitude && 0 != vTime && StringUtils.isNotBlank(locationProvince)) {
              positional.setVtime(vTime)
              positional.setProvince(locationProvince)
              validData.add(positional)
            }
          })

          validData.asScala.foreach(p => {
            var prov = p.getProvince
            // Rewrites the traditional-character Hong Kong and Macau names to simplified form, so
            // they compare equal to the monitor's province.
            if ("香港特別行政區" == prov) {
              prov = "香港特别行政区"
            } else if ("澳門特別行政區" == prov) {
              prov = "澳门特别行政区"
            }
            p.setProvince(prov)
          })

          // A monitor whose points all failed the filter produces no row.
          if (validData.size == 0) {
            null
          } else {
            val outAreaReport = new OutAreaReport()
            outAreaReport.setMonitorId(monitorInfo.getMonitorId)
            outAreaReport.setMonitorIdHbase(UuidUtils.getBytesFromUUID(vcId))
            // `isOut` is 1 when at least one valid point lies in the monitor's own province, and 0
            // otherwise.
            if (validData.asScala.exists(p => monitorProvince == p.getProvince)) {
              outAreaReport.setIsOut(1)
            } else {
              outAreaReport.setIsOut(0)
            }
            // For points A (home, t=10), B (other, t=20) and C (other, t=30), `outTime` is 30;
            // with only home points it is 0.
            val outList = validData.asScala.filter(p => monitorProvince != p.getProvince)
            if (outList.isEmpty) {
              outAreaReport.setOutTime(0L)
            } else {
              outAreaReport.setOutTime(outList.last.getVtime)
            }

            outAreaReport
          }
        } else {
          null
        }
      } catch {
        case e: Exception => {
          errorAcc.add(1)
          log.error(vcIdData._1.toString +" 数据异常", e)
          null
        }
      }
    }).filter(_ != null)

    // Runs on the driver, so every report is held in memory at once. The four parameters bind
    // monitor id, day seconds, `isOut` and `outTime`, in that order.
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val sql = OutAreaTotalTimeReportSql.saveMysql.format(monthStr)
    val statement = conn.prepareStatement(sql)
    dataRDD.collect().foreach(v => {
      try {
        statement.setString(1, v.getMonitorId)
        statement.setLong(2, day)
        statement.setInt(3, v.getIsOut)
        statement.setLong(4, v.getOutTime)
        statement.addBatch()
      } catch {
        case e: Exception => {
          // Bind failures skip that row but still count toward the error total sent to DevOps.
          errorNum += 1
          log.error(transformChinese + "mysql存储异常:ID" + v.getMonitorId + ":异常原因：" + e)
        }
      }
    })
    errorNum += errorAcc.value.toInt
    // All rows go to MySQL in a single batch after binding finishes.
    statement.executeBatch()
    statement.close()
    conn.close()
    log.info("+++完成" + transformChinese + "统计")
    DevOpsUtil.pushEndTaskMessage(taskEntity,DevopsConstant.MESSAGE_TYPE_TASK,errorNum,namespace)
    (null, SINK_TABLE_NAME + monthStr)
  }
}
