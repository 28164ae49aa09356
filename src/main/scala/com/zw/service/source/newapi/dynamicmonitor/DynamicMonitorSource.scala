/*
 * Builds a daily per-vehicle dynamic monitoring summary and writes it to MySQL. load fixes the
 * statistics day in the shared field time, reports task start and end through DevOpsUtil, and
 * joins position and alarm data via SourceUtils.getUnionData. handleDynamicMonitorData then folds
 * each vehicle's positions and alarms into one DynamicMonitorInfo, collects the rows to the driver
 * and batch-inserts them. createRow and the two private JDBC readers turn statistics, threshold
 * settings and vehicle configuration into Spark rows and keyed RDDs.
 */
package com.zw.service.source.newapi.dynamicmonitor

import java.util.{Objects, Properties, UUID}

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.{MonitorInfo, VehicleInfo}
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{AlarmSourceEntity, DynamicMonitorInfo, Positional, WorkSensorThresholdInfo}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.DevOpsUtil
import com.zw.util.AlarmTypeUtil
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

/**
  *
  * 统计动态报表信息
  *
  */
class DynamicMonitorSource extends SourceNewAPI[Positional] {
  /**
   * Lets Dataset.map in the JDBC readers produce Java bean objects such as WorkSensorThresholdInfo
   * and VehicleInfo. Encoders.kryo stores each object as one binary column.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "动态监控报表"

  /**
   * Set by load before handleDynamicMonitorData runs, because the map closure reads it on
   * executors. If it has not been assigned, getMillis fails there.
   */
  var time: DateTime = _


  override def load(sparkSession: SparkSession, params: java.util.Map[String, AnyRef]):
  RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    // A beforeDay of 0 keeps the day returned by initTime unchanged.
    load(0, sparkSession, params)
  }

  def load(beforeDay: Int, ss: SparkSession, params: java.util.Map[String, AnyRef]):
  RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info("开始统计动态报表信息，zw_s_orgnization_alarms")
    try {
      val namespace = params.get(GatherKeys.TAOS_NAMESPACE).asInstanceOf[String]
      //开始任务
      val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A05001, namespace)
      time = initTime(params)
      // Shifts the base day backwards, so beforeDay 2 moves it back two days.
      time = time.plusDays(-1 * beforeDay)
      log.info(s"+++${sourceChinese}离线数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")

      val jdbcProp = SourceUtils.initMysqlProp(params)
      val mysqlUrl: String = params.get("mysql.url").asInstanceOf[String]

      //根据两个数据源关联
      val unionRdd = SourceUtils.getUnionData(ss, params)
      // 处理动态监控报表数据
      handleDynamicMonitorData(mysqlUrl, jdbcProp, params, unionRdd)
      //结束任务
      DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, 0, namespace)
    } catch {
      // The end message is pushed only on success. On failure the error is logged and rethrown,
      // and the caller sees it.
      case e: Exception =>
        log.error("统计动态报表信息异常", e)
        throw e
    }
    log.info("结束统计动态报表信息，zw_s_orgnization_alarms")
    // Results go straight to MySQL, so this returns an empty RDD; a failure is rethrown.
    ss.sparkContext.emptyRDD
  }

  /**
    * 处理动态监控报表数据
    *
    */
  def handleDynamicMonitorData(mysqlUrl: String, jdbcProp: Properties, params: java.util.Map[String, AnyRef],
                               unionRdd: RDD[(UUID, ((Iterable[Positional], MonitorInfo), Option[(Iterable[AlarmSourceEntity], MonitorInfo)]))]
                              ): Unit = {
    // Builds one summary per key of the union. v._2._1._1 holds the positions and v._2._2 holds
    // the optional alarms.
    val saveRows: RDD[DynamicMonitorInfo] = unionRdd.map(v => {
      val info: DynamicMonitorInfo = new DynamicMonitorInfo
      // Stored in seconds, not milliseconds.
      info.setTime(time.getMillis / 1000)
      //使用定位数据处理
      v._2._1._1.toList foreach { p =>
        // The vid and posFirst come from the first position in iteration order. posLast and oid
        // are overwritten on each pass, so the last position wins. Rows without positions, or
        // whose last group id is null, keep oid null and are removed by the filter.
        if (info.getVid == null)
          info.setVid(UuidUtils.getUUIDFromBytes(p.getVehicleId).toString)

        if (info.getPosFirst == null)
          info.setPosFirst(p.getVtime)
        info.setPosLast(p.getVtime)
        info.setOid(p.getGroupId)
      }
      //使用报警数据统计
      v._2._2.toList foreach { e =>
        e._1.foreach(a => {
          // Stays true only when the type falls in one of the listed categories. Unlisted types
          // add nothing to the total, handled or message counts.
          var flag: Boolean = true
          a.getAlarmType match {
            case 0 | 18 | 19 | 20 | 21 | 22 | 24 | 25 | 26 | 27 | 28 | 31 | 2011 | 2012 | 2111 | 2112 | 2211 | 2212 =>
              info.setAlarmOther(info.getAlarmOther + 1) //其他报警
            case 1 | 164 =>
              //超速报警 | 进出区域超速报警
              info.setAlarmSpeed(info.getAlarmSpeed + 1) //超速报警
            case 2 => //疲劳驾驶
              info.setAlarmTired(info.getAlarmTired + 1) //疲劳驾驶报警
            case 23 => // 绿标路段超限
              info.setAlarmLine(info.getAlarmLine + 1) //绿标路段超限报警
            case 77 | 7702 | 7703 =>
              info.setAlarmDawn(info.getAlarmDawn + 1) //凌晨行驶报警
            case 12611 | 12612 | 12613 | 12614 | 12615 | 12616 | 12617 | 12618 | 12619 | 12620 | 12621 | 12622
                 | 12623 | 12624 | 12625 | 12626 | 12627 | 12628 | 12629 | 12630 | 12631 | 12632 | 12633 | 12634
                 | 12635 | 12636 | 12637 | 12638 | 12639 | 12640 | 12641 | 12642 =>
              info.setAlarmCamera(info.getAlarmCamera + 1) //摄像头相关报警
            case _ => flag = false
          }
          // Checked apart from flag, so an alarm whose type is not counted can still set the
          // device status to 1.
          if (AlarmTypeUtil.deviceException.contains(a.getAlarmType)) {
            info.setDeviceStatus(1) // 如果有设备异常报警,则设置为不正常
          }
          // For example, type 2 with status 1 and handle type 下发短信 adds one each to the tired,
          // total, handled and message counts.
          if (flag) {
            info.setAlarmAll(info.getAlarmAll + 1) //报警总数
            if (Objects.equals(a.getStatus, 1)) {
              info.setAlarmHandled(info.getAlarmHandled + 1) //已处理报警数
              if (Objects.equals(a.getHandleType, "下发短信")) //报警处理类型：下发短信
                info.setMsgNum(info.getMsgNum + 1)
            }
          }
        })
      }
      info
    }).filter(_.getOid != null)
    // 保存到mysql
    val conn = SourceUtils.getMysqlConn(params).getConnection
    val statement = conn.prepareStatement(DynamicMonitorSql.saveMysql)
    // A row whose parameter setting throws is logged, and the loop goes on with the next row.
    saveRows.collect().foreach(v => try {
      // The parameter indexes must match the placeholder order in DynamicMonitorSql.saveMysql,
      // where time comes before vid.
      statement.setLong(1, v.getTime)
      statement.setString(2, v.getVid)
      statement.setString(3, v.getOid)
      statement.setLong(4, v.getPosFirst)
      statement.setLong(5, v.getPosLast)
      statement.setInt(6, v.getDeviceStatus)
      statement.setInt(7, v.getMsgNum)
      statement.setInt(8, v.getAlarmHandled)
      statement.setInt(9, v.getAlarmAll)
      statement.setInt(10, v.getAlarmSpeed)
      statement.setInt(11, v.getAlarmTired)
      statement.setInt(12, v.getAlarmLine)
      statement.setInt(13, v.getAlarmDawn)
      statement.setInt(14, v.getAlarmCamera)
      statement.setInt(15, v.getAlarmOther)
      statement.addBatch()
    } catch {
      case e: Exception =>
        log.error(s"动态监控报表mysql存储异常:ID${v.getVid}:异常原因：${e}")
    })
    // All collected rows are sent in one batch, and then the statement and the connection are
    // closed.
    statement.executeBatch()
    statement.close()
    conn.close()
  }

  /**
    * 创建row对象
    *
    * @param info 统计数据对象
    */
  def createRow(info: DynamicMonitorInfo): Row = {
    // The field order here is vid, time, oid, which differs from the insert order. Any schema used
    // with these rows must follow this order.
    Row(
      info.getVid,
      info.getTime,
      info.getOid,
      info.getPosFirst,
      info.getPosLast,
      info.getDeviceStatus,
      info.getMsgNum,
      info.getAlarmHandled,
      info.getAlarmAll,
      info.getAlarmSpeed,
      info.getAlarmTired,
      info.getAlarmLine,
      info.getAlarmDawn,
      info.getAlarmCamera,
      info.getAlarmOther)
  }

  /**
    * 获取工况阈值配置
    */
  private def getSensorData(mysqlUrl: String, jdbcProp: Properties): RDD[(UUID, Iterable[WorkSensorThresholdInfo])] = {
    // This changes the caller's Properties object, and the driver entry stays set after the call.
    jdbcProp.put("driver", "com.mysql.cj.jdbc.Driver")
    // The parenthesised subquery with alias t is passed to read.jdbc in place of a table name.
    val sql: String = "(select id ENTERPRISE_ID,organization_zone area_id from organization_info where organization_zone is not null)t"

    val mysqlDF = SparkSession.builder().getOrCreate().sqlContext.read.jdbc(mysqlUrl, sql, jdbcProp)

    // Records are grouped by a UUID derived from the vehicle id string. detection_mode is shifted
    // down by one, so 1 becomes 0. sensor_out_id is parsed with toInt, and a non-numeric value
    // throws NumberFormatException.
    val sensorRDD: RDD[(UUID, Iterable[WorkSensorThresholdInfo])] = mysqlDF.map(res => {
      val wsti = new WorkSensorThresholdInfo
      wsti.setVcId(res.getAs[String]("vehicle_id"))
      wsti.setSensorId(res.getAs[String]("sensor_id"))
      wsti.setBaudCnt(res.getAs[Int]("baud_rate_calculate_number"))
      wsti.setBuadThreshold(res.getAs[Double]("baud_rate_threshold"))
      wsti.setSpeedThreshold(res.getAs[Double]("speed_threshold"))
      wsti.setDetectionMode(res.getAs[Int]("detection_mode") - 1)
      wsti.setSensorOutId(res.getAs[String]("sensor_out_id").toInt)
      wsti
    }).rdd.groupBy(w => UuidUtils.getUUIDFromBytes(UuidUtils.getBytesFromStr(w.getVcId)))
    sensorRDD
  }

  /**
    * 获取综合监控车辆信息表：zw_m_config zw_m_vehicle_info
    *
    * @param mysqlUrl 连接信息
    * @param jdbcProp 配置
    * @return 车辆信息
    */
  private def getConfigVehicleInfo(mysqlUrl: String, jdbcProp: Properties): RDD[(UUID, VehicleInfo)] = {
    // Joins config rows with vehicle and vehicle type rows, keeping only rows whose flag is 1.
    // Each result is keyed by a UUID derived from the vehicle id.
    val sql = new StringBuilder
    sql ++= s"(SELECT vi.id,vi.brand,vt.vehicle_category vehicleCategoryId,vi.is_start isStart FROM zw_m_config c"
    sql ++= " INNER JOIN zw_m_vehicle_info vi ON vi.id = c.vehicle_id AND vi.flag = 1"
    sql ++= " INNER JOIN zw_m_vehicle_type vt ON vt.id = vi.vehicle_type AND vt.flag = 1"
    sql ++= s" WHERE c.flag = 1)t"
    val mysqlDF = SparkSession.builder().getOrCreate().sqlContext.read.jdbc(mysqlUrl, sql.toString, jdbcProp)
    val sensorRDD: RDD[(UUID, VehicleInfo)] = mysqlDF.map(res => {
      val vehicleInfo = new VehicleInfo
      vehicleInfo.setId(res.getAs[String]("id"))
      vehicleInfo.setBrand(res.getAs[String]("brand")) //车牌号
      vehicleInfo.setVehicleCategoryId(res.getAs[String]("vehicleCategoryId")) //车辆型号Id
      vehicleInfo.setIsStart(res.getAs[Int]("isStart")) //车辆运营状态
      (UuidUtils.getUUIDFromBytes(UuidUtils.getBytesFromStr(vehicleInfo.getId)), vehicleInfo)
    }).rdd
    sensorRDD
  }
}
