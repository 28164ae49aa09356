/*
 * Finds offline instantaneous displacements for each monitor and saves them to MySQL. Valid
 * positions in the current batch are right-joined with each monitor's last stored valid location,
 * sorted by vtime and walked in consecutive pairs. A pair whose time gap is at least 1800 and
 * whose point distance is at least 50000 becomes an OfflineDisplaceDetail. The details are
 * collected to the driver and inserted as one JDBC batch, bracketed by devops start and end
 * messages that carry the error count. open must run before process so namespace is set, and
 * process returns (null, null) instead of HBase puts.
 */
package com.zw.service.transform.newapi.cardangerous

import java.util.{Map, UUID}

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.Positional
import com.zw.service.entity.carDangerous.OfflineDisplaceDetail
import com.zw.service.source.newapi.{LastValidLocationOfflineSource, SourceUtils}
import com.zw.service.util.DevOpsUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag
import scala.collection.mutable.ListBuffer

/**
  * 离线位移明细
  */
class OfflineDisplaceDetailTransform extends TransformNewAPI[Positional] {

  /**
   * Builds a Kryo-based Spark Encoder for any type with a ClassTag, so Dataset operations on these
   * entity types have an implicit encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] =
    Encoders.kryo[A](ct)

  override var params: Map[String, Object] = _
  override var transformChinese: String = "离线位移明细"
  /**
   * Empty until open reads it from params; it is sent with both devops task messages.
   */
  var namespace: String = ""
  override var SINK_TABLE_NAME: String = "OFFLINE_DISPLACE_DETAIL"
  private val log = LoggerFactory.getLogger(this.getClass)

  //里程阈值
  val mileValue = 50000

  //时间阈值
  val timeValue = 1800

  /**
   * Returns null unless both thresholds are met. For example, vtimes 1000 and 3000 give a gap of
   * 2000, which is at least 1800, and a distance of 60000 is at least 50000, so a detail is built;
   * a gap of 1700 yields null.
   */
  private def processOfflineDisplace(uuid: UUID, monitorInfo: MonitorInfo, startPoint: Positional, endPoint: Positional): OfflineDisplaceDetail = {
    val diffTime = endPoint.getVtime - startPoint.getVtime
    val displaceMile = getDistanceBy2Point((startPoint.getLongtitude, startPoint.getLatitude), (endPoint.getLongtitude, endPoint.getLatitude))
    // 满足离线时间差和位移距离认为是离线瞬间位移
    if (diffTime >= timeValue && displaceMile >= mileValue) {
      val detail = new OfflineDisplaceDetail
      detail.setEndTime(endPoint.getVtime)
      detail.setMonitorId(UuidUtils.getBytesFromUUID(uuid))
      detail.setMonitorName(monitorInfo.getMonitorName)
      detail.setPlateColor(monitorInfo.getPlateColor.shortValue())
      detail.setMonitorType(monitorInfo.getVehicleType)
      detail.setGroupName(monitorInfo.getGroupName)
      detail.setStartTime(startPoint.getVtime)
      detail.setDisplaceMile(displaceMile)
      // Speed comes from the earlier point of the pair, not the later one.
      detail.setSpeed(startPoint.getSpeed.toString)
      detail.setLevel("1") // 风险等级为1
      detail.setDataStatus("正常")
      detail.setStartLonlat(s"${startPoint.getLongtitude},${startPoint.getLatitude}")
      detail.setEndLonlat(s"${endPoint.getLongtitude},${endPoint.getLatitude}")
      detail
    } else {
      null
    }

  }

  /**
    * 数据初始化
    *
    * @param params 全局配置
    */
  override def open(params: Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {

  }

  /**
    * 处理方法
    *
    * @param input  数据集
    * @param params 全局配置
    */
  def process(input: RDD[(UUID, (scala.Iterable[Positional], MonitorInfo))], params: Map[String, Object]): (RDD[Put], String) = {
    // 推送任务开始执行消息
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03003, namespace)
    // Driver-side total that sums row-binding failures and the per-monitor failures counted in
    // errorAcc.
    var errorNum: Int = 0

    // Keeps the MonitorInfo and drops positions that CarDangerUtils.checkValid rejects.
    val validRDD = input.map(x => {
      (x._1, (x._2._1.filter(pos => {
        // 过滤异常数据
        CarDangerUtils.checkValid(pos)
      }), x._2._2))
    })

    // 获取上一有效位置数据, 与当前数据合并
    val lastLocationSource = new LastValidLocationOfflineSource
    val lastLocationRDD = lastLocationSource.load(1, SparkSession.builder().getOrCreate(), params)

    val errorAcc = input.sparkContext.longAccumulator
    // The right outer join keeps every monitor in the current batch, even one with no stored last
    // location.
    val dataRDD = lastLocationRDD.rightOuterJoin(validRDD).map(r => {
      val left = r._2._1
      val right = r._2._2
      // Positions are sorted by vtime, with or without a stored location, so each is compared with
      // its time neighbour.
      if (left.isEmpty) {
        (r._1, (right._1.toStream.sortBy(_.getVtime), right._2))
      } else {
        (r._1, (((left.get._1 ++ right._1).toStream.sortBy(_.getVtime)), right._2))
      }
    }).filter((x: (UUID, (Iterable[Positional], MonitorInfo))) => {
      // Needs at least two points, counting the stored one, to form a pair.
      x._2._1.size > 1 //位移对比需要两个元素
    }).map(data => {
      val uuid = data._1
      try {
        val list = data._2._1
        val monitorInfo = data._2._2
        var startPoint: Positional = null
        var endPoint: Positional = null
        val resList = new ListBuffer[OfflineDisplaceDetail]
        // Pairs each point with the one before it, so points a, b and c are checked as (a,b) and
        // (b,c).
        for (pos <- list) {
          endPoint = pos
          if (startPoint != null) {
            val detail = processOfflineDisplace(uuid, monitorInfo, startPoint, endPoint)
            if (detail != null) {
              resList += detail
            }
          }
          //赋值给下一次使用
          startPoint = pos

        }
        resList
      } catch {
        // A failing monitor is counted in the accumulator and yields null, which the next filter
        // drops.
        case ex: Exception => {
          errorAcc.add(1)
          log.error(s"${uuid.toString} 数据异常", ex)
          null
        }
      }
    }).filter(_ != null).flatMap(x => x)
    // 存储自定义需求离线明细mysql
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    val sql = OfflineDisplaceDetailSql.saveMysql
    val statement = conn.prepareStatement(sql)
    // collect pulls every detail to the driver, where one prepared statement batches all the rows.
    dataRDD.collect
      .foreach(v => {
        try {
          statement.setLong(1, v.getEndTime())
          statement.setString(2, UuidUtils.getUUIDFromBytes(v.getMonitorId).toString)
          statement.setString(3, v.getMonitorName)
          statement.setInt(4, v.getPlateColor)
          statement.setString(5, v.getMonitorType)
          statement.setString(6, v.getGroupName)
          statement.setLong(7, v.getStartTime())
          statement.setDouble(8, v.getDisplaceMile)
          statement.setString(9, v.getSpeed)
          statement.setString(10, v.getLevel)
          statement.setString(11, v.getDataStatus)
          statement.setString(12, v.getMonitorProcess)
          statement.setString(13, v.getRemark)
          statement.setString(14, v.getEndLonlat)
          statement.setString(15, v.getStartLonlat)
          statement.addBatch()
        } catch {
          // A row that fails while its parameters are bound is logged and counted, but the other
          // rows still go into the batch.
          case ex: Exception => {
            errorNum += 1
            log.error(s"${transformChinese}mysql存储异常:ID${UuidUtils.getUUIDFromBytes(v.getMonitorId).toString}:异常原因：$ex")
          }
        }

      })
    // This must follow collect, because the accumulator is only filled once that action has run.
    errorNum += errorAcc.value.toInt
    statement.executeBatch()
    statement.close()
    conn.close()
    log.info(s"+++完成${transformChinese}统计")
    // 上报任务状态及异常数
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    (null, null)
  }

  /**
    * 获取两点间距离, 异常时返回0
    */
  private def getDistanceBy2Point(a: (Double, Double), b: (Double, Double)): Double = {
    // Any exception from the distance calculation gives 0, which is below the distance threshold,
    // so that pair produces no detail.
    try {
      CarDangerUtils.getDistance(a._1, a._2, b._1, b._2)
    } catch {
      case ex: Exception => {
        0
      }
    }
  }

}
