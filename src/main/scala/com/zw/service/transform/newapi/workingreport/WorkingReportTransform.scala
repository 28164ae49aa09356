/*
 * Builds a daily working-hours report for each monitored vehicle and writes it to MySQL tables
 * named by month. process reads each vehicle's bound sensor thresholds from MySQL and broadcasts
 * them, then turns each vehicle's positional records into two time-ordered status lists, one per
 * sensor. math rebuilds the statuses for fluctuation-mode sensors, and mathDuration cuts each list
 * into segments, adding their lengths into one shared WorkingInfo and one WorkingDetail row per
 * segment. On the driver, the summaries and details are collected and batch-inserted. open must
 * run before process, because it sets the namespace used for the task start and end messages.
 */
package com.zw.service.transform.newapi.workingreport

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{Positional, WorkSensorThresholdInfo, WorkStatusData, WorkingDetail, WorkingInfo}
import com.zw.service.entity.monitor.TaskStateEntity
import com.zw.service.util.{DevOpsUtil, RedisUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag
import com.zw.service.source.newapi.SourceUtils

class WorkingReportTransform extends TransformNewAPI[Positional] {

  /**
   * Set by open; process takes its own params argument for the MySQL, Redis and day settings.
   */
  override var params: util.Map[String, Object] = _
  override var transformChinese: String = "工时报表"

  /**
   * Namespace sent with both DevOps task messages; it stays "" when the open params lack the key.
   */
  var namespace: String = ""
  /**
   * Prefix of the name returned by process, which appends the report month as yyyyMM.
   */
  override var SINK_TABLE_NAME: String = "WORKING_REPORT_"

  /**
   * Status codes compared with WorkStatusData.getWorkStatus; mathDuration totals codes 0 to 3, and
   * a segment with any other code still gets a detail row but adds to no total.
   */
  private val WORKSTATUS_STOP = 0 //停止
  private val WORKSTATUS_WORK = 1 //工作
  private val WORKSTATUS_AWAIT = 2 //待工作
  private val WORKSTATUS_AWAIT_MOVE = 3 //待工作--区间待工作

  /**
   * Detection-mode codes; mode 2 (fluctuation) is the one that makes math recompute statuses.
   */
  private val MODE_DIANYA = 0 //以电压形式表示
  private val MODE_YOUHAO_YUZHI = 1 //以阈值形式表示
  private val MODE_YOUHAO_BODONG = 2 //以波动值形式表示

  /**
   * A gap of more than 300 seconds between consecutive points ends a segment in mathDuration and
   * stops AWAIT marks from spreading back in setBodongWorkStatus.
   */
  private val DURATION_TO_SPLIT = 300 //300秒间隔就分割

  /**
   * Sequence numbers that tell mathDuration which half of WorkingInfo to fill; they are also
   * stored on each detail row.
   */
  private val SENSOR_SEQ_ONE = 1
  private val SENSOR_SEQ_TWO = 2

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Gives Dataset.map in getSensorData an Encoder for any class, so WorkSensorThresholdInfo
   * objects are carried as Kryo binary.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = org.apache.spark.sql.Encoders.kryo[A](ct)

  override def open(params: util.Map[String, Object]): Unit = {

    this.params = params
    // A missing key gives an empty namespace rather than null.
    this.namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {

  }

  /**
   * Runs inside the per-vehicle map, so it is called once per record; a failed require throws
   * IllegalArgumentException, which process catches, counts and uses to drop that vehicle.
   */
  def createRedisConn(params: util.Map[String, Object]): Unit = {
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redisPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]

    require(redisHosts != null, "参数:redis.hosts不能为空.")
    require(redisPass != null, "参数:redis.password不能为空.")
    require(host != "" && host != null, "参数:redis.host不能为空")
    // Configuration is set before the pool for host is built.
    RedisUtil.initConf(redisHosts, redisPass, host)
    RedisUtil.poolInit(host)
  }

  /**
   * Obtained when the transform is constructed; getSensorData reads through it and process uses it
   * to broadcast.
   */
  private val session: SparkSession = SparkSession.builder().getOrCreate()

  /**
   * Returns a null Put RDD, because all output goes to MySQL; the string is the month-suffixed
   * table name.
   */
  def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, Object]): (RDD[Put], String) = {
    val taskEntity: TaskStateEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01006, namespace)
    var errorNum = 0;
    val mysqlUrl = params.get("mysql.url").asInstanceOf[String]
    val jdbcProp = new util.Properties
    jdbcProp.put("user", params.get("mysql.username").asInstanceOf[String])
    jdbcProp.put("password", params.get("mysql.password").asInstanceOf[String])
    // The report day is the local midnight SOURCE_ADVANCE_DAY days ago; with an advance of 1, a
    // run at any hour maps to the start of yesterday. A null parameter unboxes to 0 and gives
    // today.
    val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val monthStr: String = time.toString("yyyyMM")
    // Epoch seconds of that midnight; bound as the day column of every summary row.
    val day = time.getMillis / 1000
    // The sensor map is collected to the driver and broadcast, so each task reads it locally by
    // vehicle UUID.
    val sensorBroadcast = session.sparkContext.broadcast(getSensorData(mysqlUrl, jdbcProp).collectAsMap())

    // Counts per-vehicle failures on executors; its value is read at 202, after collect has run
    // the map.
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    val dataRDD = positionalRDD.map(vcIdData => {
      try {

        createRedisConn(params)
        val vcId = vcIdData._1
        //注意：一个周期中可能会出现 sensorOne== null ,或者sensorTwo == null
        val sensorList: Iterable[WorkSensorThresholdInfo] = sensorBroadcast.value.getOrElse(vcId, null)
        if (sensorList == null) {
          null
        } else {
          val pList = vcIdData._2._1.toList.sortBy(_.getVtime)
          var statusListOne = new ListBuffer[WorkStatusData]()
          var statusListTwo = new ListBuffer[WorkStatusData]()
          var sensorOne: WorkSensorThresholdInfo = null
          var sensorTwo: WorkSensorThresholdInfo = null
          // Only output ids 80 and 81 are kept; if several sensors share an id, the last one
          // iterated wins.
          sensorList.foreach(sensorInfo => {

            if (sensorInfo.getSensorOutId == 80) {
              sensorOne = sensorInfo
            } else if (sensorInfo.getSensorOutId == 81) {
              sensorTwo = sensorInfo
            }
          })
          val vcIdStr = vcId.toString
          val vcIdBytes = UuidUtils.getBytesFromUUID(vcId)
          // A failure partway through keeps the points already added, so math still runs on
          // partial lists.
          try {
            for (p <- pList) {
              val wdOne = new WorkStatusData
              val wdTwo = new WorkStatusData

              wdOne.setVcId(vcIdStr)
              wdOne.setVcIdBytes(vcIdBytes)
              wdTwo.setVcId(vcIdStr)
              wdTwo.setVcIdBytes(vcIdBytes)

              val vTime = p.getVtime
              val speed = p.getSpeed

              if (sensorOne != null) {
                val workTypeOne = p.getWorkInspectionMethodOne
                // A point counts for sensor one only when its inspection method equals the
                // sensor's detection mode, which getSensorData stored minus one so the codes line
                // up.
                if (workTypeOne != null && sensorOne.getDetectionMode == workTypeOne) {
                  wdOne.setWorkType(workTypeOne.longValue)
                  if (p.getWorkingPositionOne != null) wdOne.setWorkStatus(p.getWorkingPositionOne)
                  if (p.getContinueTimeOne != null) wdOne.setContinueTime(p.getContinueTimeOne)
                  if (p.getFluctuateValueOne != null) wdOne.setFluctuateValue(p.getFluctuateValueOne)
                  if (p.getCheckDataOne != null) wdOne.setCheckData(p.getCheckDataOne)
                  if (speed != null) wdOne.setSpeed(p.getSpeed)
                  wdOne.setVtime(vTime)
                  statusListOne.add(wdOne)
                }
              }
              if (sensorTwo != null) {
                val workTypeValueTwo = p.getWorkInspectionMethodTwo
                if (workTypeValueTwo != null && sensorTwo.getDetectionMode == workTypeValueTwo) {
                  wdTwo.setWorkType(workTypeValueTwo.longValue)
                  if (p.getWorkingPositionTwo != null) wdTwo.setWorkStatus(p.getWorkingPositionTwo)
                  if (p.getContinueTimeTwo != null) wdTwo.setContinueTime(p.getContinueTimeTwo)
                  if (p.getFluctuateValueTwo != null) wdTwo.setFluctuateValue(p.getFluctuateValueTwo)
                  if (p.getCheckDataTwo != null) wdTwo.setCheckData(p.getCheckDataTwo)
                  if (speed != null) wdTwo.setSpeed(p.getSpeed)
                  wdTwo.setVtime(vTime)
                  statusListTwo.add(wdTwo)
                }
              }
            }
          } catch {
            case e: Exception =>
              errorAcc.add(1)
              log.error(s"+++${vcIdStr}异常！！！！！！", e)
          }

          // setBodongWorkStatus and mathDuration both depend on ascending vtime.
          statusListOne = statusListOne.sortBy(_.getVtime)
          statusListTwo = statusListTwo.sortBy(_.getVtime)
          val detailData = new ListBuffer[WorkingDetail]()
          // math fills detailData in place and returns the summary, so both travel out as one
          // pair.
          val workingInfo = math(statusListOne, statusListTwo, sensorOne, sensorTwo, vcId, detailData, vcIdData._2._2)
          (workingInfo, detailData)
        }
      } catch {
        case e: Exception =>
          errorAcc.add(1)
          log.error(vcIdData._1.toString + " 数据异常", e)
          null
      }
    }
    ).filter(_ != null)

    //保存概况数据
    val conn = SourceUtils.getMysqlConn(params).getConnection
    // The month suffix chooses the table, so rows for a day land in that month's table.
    val sql1 = WorkingReportMysql.saveMysql.format(monthStr)
    val statement1 = conn.prepareStatement(sql1)

    // Collects every vehicle's pair to the driver and binds twelve summary values per row.
    dataRDD.collect().foreach(w => {
      val v = w._1
      try {
        statement1.setString(1, v.getMonitorId)
        statement1.setLong(2, day)
        statement1.setString(3, v.getMonitorName)
        statement1.setLong(4, v.getWorkTimeOne)
        statement1.setLong(5, v.getStopTimeOne)
        statement1.setLong(6, v.getAwaitTimeOne)
        statement1.setLong(7, v.getWorkTimeTwo)
        statement1.setLong(8, v.getStopTimeTwo)
        statement1.setLong(9, v.getAwaitTimeTwo)
        statement1.setString(10, v.getOrgName)
        statement1.setLong(11, v.getStopMoveTimeOne)
        statement1.setLong(12, v.getStopMoveTimeTwo)
        statement1.addBatch()
      } catch {
        case e: Exception =>
          // A row that fails to bind is logged and left out of the batch; the run goes on.
          errorNum += 1
          log.error(s"${transformChinese}mysql存储异常:ID${v.getMonitorId}:异常原因：" + e)
      }
    })
    // Adds the executor-side failures so the end message reports both kinds.
    errorNum += errorAcc.value.toInt
    statement1.executeBatch()
    statement1.close()
    // 保存详细数据到mysql
    val sql2 = WorkingReportMysql.saveDetailMysql.format(monthStr)
    val statement2 = conn.prepareStatement(sql2)
    // Flattens the detail rows of all vehicles and both sensors into one batch.
    dataRDD.collect().flatMap(_._2).foreach(wd => {
      try {
        statement2.setString(1, wd.getMonitorId)
        statement2.setLong(2, wd.getStartTime)
        statement2.setInt(3, wd.getSensorSeq)
        statement2.setInt(4, wd.getWorkStatus)
        statement2.setString(5, wd.getMonitorName)
        statement2.setLong(6, wd.getEndTime)
        statement2.setLong(7, wd.getDuration)
        statement2.addBatch()
      } catch {
        case e: Exception =>
          errorNum += 1
          log.error(s"${transformChinese}mysql存储异常:ID${wd.getMonitorId}:异常原因：" + e)
      }
    })
    statement2.executeBatch()
    statement2.close()
    conn.close()

    log.info(s"+++完成${transformChinese}统计")
    // Reports completion with the total error count to the namespace from open.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    (null, SINK_TABLE_NAME + monthStr)
  }

  /**
   * Wrapped in parentheses with an alias so the Spark JDBC reader takes it as a table; it keeps
   * bindings with flag 1 to sensors of type 4.
   */
  val sql = "(select a.vehicle_id,a.sensor_id,a.baud_rate_calculate_number," +
    "a.baud_rate_threshold,a.speed_threshold,b.detection_mode," +
    "a.sensor_out_id from zw_m_sensor_vehicle a join zw_m_sensor_info b " +
    "on a.sensor_id = b.id and b.sensor_type = 4 where a.flag = 1) t "

  /**
    * @param mysqlUrl mysqlurl
    * @param jdbcProp mysql配置
    * @return RDD[车辆id，绑定的传感器信息]
    */
  private def getSensorData(mysqlUrl: String, jdbcProp: util.Properties): RDD[(UUID, Iterable[WorkSensorThresholdInfo])] = {
    // Mutates the caller's Properties by adding the driver class.
    jdbcProp.put("driver", "com.mysql.cj.jdbc.Driver")
    val mysqlDF = session.sqlContext.read.jdbc(mysqlUrl, sql, jdbcProp)
    import session.implicits._
    mysqlDF.map(res => {
      val sensorInfo = new WorkSensorThresholdInfo
      sensorInfo.setVcId(res.getAs("vehicle_id"))
      sensorInfo.setSensorId(res.getAs("sensor_id"))
      sensorInfo.setBaudCnt(res.getAs("baud_rate_calculate_number"))
      sensorInfo.setBuadThreshold(res.getAs("baud_rate_threshold"))
      sensorInfo.setSpeedThreshold(res.getAs("speed_threshold"))
      sensorInfo.setDetectionMode(res.getAs[Int]("detection_mode") - 1) //为了inspection_method统一性做减一处理
      // The output id is stored as text and parsed here; a non-numeric value throws
      // NumberFormatException and fails the read.
      sensorInfo.setSensorOutId(res.getAs[String]("sensor_out_id").toInt)
      sensorInfo
    }).rdd.groupBy(w => {
      // Groups rows by the UUID built from the vehicle_id string, matching the UUID keys of the
      // positional RDD.
      UuidUtils.getUUIDFromBytes(UuidUtils.getBytesFromStr(w.getVcId))
    })
  }

  /**
    * @param listOne    list1
    * @param listTwo    list2
    * @param sensorOne  传感器1阈值
    * @param sensorTwo  传感器2阈值
    * @param vcid       监控对象id
    * @param detailData 详细数据
    * @param monitorInfo 监控对象信息
    * @return WorkingInfo 工时信息对象
    */
  private def math(listOne: util.List[WorkStatusData], listTwo: util.List[WorkStatusData],
           sensorOne: WorkSensorThresholdInfo, sensorTwo: WorkSensorThresholdInfo,
           vcid: UUID, detailData: ListBuffer[WorkingDetail], monitorInfo: MonitorInfo): WorkingInfo = {
    var listOneRes = listOne
    var listTwoRes = listTwo
    // Only fluctuation-mode sensors get recomputed statuses; other modes keep the working position
    // from each record.
    if (sensorOne != null && sensorOne.getDetectionMode == MODE_YOUHAO_BODONG) listOneRes = setBodongWorkStatus(listOne, sensorOne)

    if (sensorTwo != null && sensorTwo.getDetectionMode == MODE_YOUHAO_BODONG) listTwoRes = setBodongWorkStatus(listTwo, sensorTwo)

    val workingInfo: WorkingInfo = new WorkingInfo()
    // Both calls write into the same WorkingInfo, each to the fields of its own sequence, and both
    // append to detailData.
    mathDuration(listOneRes, workingInfo, detailData, monitorInfo, SENSOR_SEQ_ONE)
    mathDuration(listTwoRes, workingInfo, detailData, monitorInfo, SENSOR_SEQ_TWO)

    workingInfo.setMonitorId(vcid.toString)
    workingInfo.setMonitorIdInHbase(UuidUtils.getBytesFromUUID(vcid))
    workingInfo.setMonitorName(monitorInfo.getMonitorName)
    workingInfo.setOrgName(monitorInfo.getGroupName)
    workingInfo
  }

  /**
    * 设置波动值类型的status
    *
    * @param list       list
    * @param sensorInfo 阈值
    * @return java.util.List[WorkStatusData]
    */
  private def setBodongWorkStatus(list: util.List[WorkStatusData], sensorInfo: WorkSensorThresholdInfo): util.List[WorkStatusData] = {
    // Works on the given list in place and returns it; every incoming status is first overwritten
    // with WORK.
    val data = list
    // awaitCnt counts how many earlier points are still marked AWAIT after a low-fluctuation
    // point; starting at baudCnt means none are marked.
    var awaitCnt = sensorInfo.getBaudCnt
    data.foreach(_.setWorkStatus(WORKSTATUS_WORK))

    var i = data.size - 1
    // Walks from the newest point to the oldest, so a low reading marks itself and earlier points.
    // With baudCnt 2, a low point sets awaitCnt to -1 and raises it to 0, and the next two earlier
    // points raise it to 1 and 2; all three are AWAIT and the third earlier point stays WORK.
    while (i >= 0) {
      val cp = data.get(i)
      if (cp.getFluctuateValue < sensorInfo.getBuadThreshold) {
        awaitCnt = -1
      }
      if (awaitCnt < sensorInfo.getBaudCnt) {
        awaitCnt += 1
        data.get(i).setWorkStatus(WORKSTATUS_AWAIT)
      }
      // A gap of more than 300 s before this point resets the counter, so the AWAIT run does not
      // cross the gap; the current point keeps its mark.
      if (i != 0 && data.get(i).getVtime - data.get(i - 1).getVtime > DURATION_TO_SPLIT) {
        awaitCnt = sensorInfo.getBaudCnt
      }
      //速度超过阈值的 是工作状态
      if (data.get(i).getSpeed > sensorInfo.getSpeedThreshold) {
        data.get(i).setWorkStatus(WORKSTATUS_WORK)
      }
      // A check value of 0 forces STOP and ends any AWAIT run.
      if (data.get(i).getCheckData == 0) {
        data.get(i).setWorkStatus(WORKSTATUS_STOP)
        awaitCnt = sensorInfo.getBaudCnt
      }
      // Zero fluctuation with a check value above 5 becomes WORK only at the oldest point or where
      // the check value changed from the point before; either way the AWAIT run ends.
      if (data.get(i).getFluctuateValue == 0 && data.get(i).getCheckData > 5) {
        if (i == 0) {
          data.get(i).setWorkStatus(WORKSTATUS_WORK)
        } else if (data.get(i).getCheckData != data.get(i - 1).getCheckData) {
          data.get(i).setWorkStatus(WORKSTATUS_WORK)
        }
        awaitCnt = sensorInfo.getBaudCnt
      }
      i -= 1
    }
    data
  }

  /**
    * 统计结果，并将结果放到入参 workingInfo中，通过这种方式，同步获取两边传感器结果值
    *
    * @param list         list
    * @param workingInfo  最终输出结果的workingInfo对象，通过这种方式，同步获取两边传感器结果值
    * @param detailData   详细数据list
    * @param monitorInfo  监控对象信息
    * @param sensorSeq    第几个传感器
    */
  private def mathDuration(list: util.List[WorkStatusData], workingInfo: WorkingInfo, detailData: ListBuffer[WorkingDetail], monitorInfo: MonitorInfo, sensorSeq: Int): Unit = {
    // An empty list adds no details and leaves that sensor's WorkingInfo fields as they were.
    if (list.size == 0) return

    var workTime: Long = 0 // 工作时间长度
    var stopTime: Long = 0 // 停止时间长度
    var awaitTime: Long = 0 // 待工作时间长度
    var stopMoveTime: Long = 0 // 移动过程中的停止时间--区域待工作

    var vtimeStart = 0l
    var vtimeBefore = 0l
    var vtimeNow = 0l
    var workStatus = -1
    var first: Boolean = true
    val lastNum = list.size - 1

    // Points at 0 W, 60 W, 120 A, 500 A and 560 A give W 0 to 120 (120 s), then A 120 to 120 (0 s,
    // closed by the 380 s gap), then A 500 to 560 (60 s) at the last point.
    for (i <- 0 until list.size) {
      val wsd = list.get(i)
      if (first) {
        first = false
        workStatus = wsd.getWorkStatus
        vtimeStart = wsd.getVtime
        vtimeBefore = wsd.getVtime
        vtimeNow = wsd.getVtime
      } else {
        vtimeNow = wsd.getVtime

        // A gap closes the open segment at the previous point's time, so the time inside the gap
        // is counted in no segment.
        if (vtimeNow - vtimeBefore > DURATION_TO_SPLIT) {
          val duration = vtimeBefore - vtimeStart
          if (WORKSTATUS_STOP == workStatus) {
            stopTime += duration
          } else if (WORKSTATUS_WORK == workStatus) {
            workTime += duration
          } else if (WORKSTATUS_AWAIT == workStatus) {
            awaitTime += duration
          } else if (WORKSTATUS_AWAIT_MOVE == workStatus) {
            stopMoveTime += duration
          }
          detailData.add(getWorkingDetail(monitorInfo, sensorSeq, vtimeStart, vtimeBefore, duration, workStatus))
          vtimeStart = wsd.getVtime
          workStatus = wsd.getWorkStatus
        } else if (workStatus != wsd.getWorkStatus) {
          // This branch is reached only when the gap is at most 300 s, so the segment ends at the
          // current point, which also opens the next segment.
          val timeEnd = if (vtimeNow - vtimeBefore > DURATION_TO_SPLIT) vtimeBefore else vtimeNow
          val duration = timeEnd - vtimeStart
          if (WORKSTATUS_STOP == workStatus) {
            stopTime += duration
          } else if (WORKSTATUS_WORK == workStatus) {
            workTime += duration
          } else if (WORKSTATUS_AWAIT == workStatus) {
            awaitTime += duration
          } else if (WORKSTATUS_AWAIT_MOVE == workStatus) {
            stopMoveTime += duration
          }
          detailData.add(getWorkingDetail(monitorInfo, sensorSeq, vtimeStart, timeEnd, duration, workStatus))
          vtimeStart = wsd.getVtime
          workStatus = wsd.getWorkStatus
        } else if (i == lastNum) {
          val duration = vtimeNow - vtimeStart
          if (WORKSTATUS_STOP == workStatus) {
            stopTime += duration
          } else if (WORKSTATUS_WORK == workStatus) {
            workTime += duration
          } else if (WORKSTATUS_AWAIT == workStatus) {
            awaitTime += duration
          } else if (WORKSTATUS_AWAIT_MOVE == workStatus) {
            stopMoveTime += duration
          }
          detailData.add(getWorkingDetail(monitorInfo, sensorSeq, vtimeStart, vtimeNow, duration, workStatus))
        }

      }
      // Updated on every pass, including the first, so the gap test always compares adjacent
      // points.
      vtimeBefore = wsd.getVtime //上一个数据时间
    }

    // Only sequences 1 and 2 are stored; any other value is dropped after its detail rows are
    // added.
    if (sensorSeq == SENSOR_SEQ_ONE) {
      workingInfo.setAwaitTimeOne(awaitTime)
      workingInfo.setStopTimeOne(stopTime)
      workingInfo.setWorkTimeOne(workTime)
      workingInfo.setStopMoveTimeOne(stopMoveTime)
    } else if (sensorSeq == SENSOR_SEQ_TWO) {
      workingInfo.setAwaitTimeTwo(awaitTime)
      workingInfo.setStopTimeTwo(stopTime)
      workingInfo.setWorkTimeTwo(workTime)
      workingInfo.setStopMoveTimeTwo(stopMoveTime)
    }
  }

  /**
   * Detail rows take their id and name from monitorInfo, while the summary row uses the vehicle
   * UUID string for its id.
   */
  private def getWorkingDetail(monitorInfo: MonitorInfo, sensorSeq: Int, startTime: Long, endTime: Long, duration: Long, workStatus: Int): WorkingDetail = {
    val detail: WorkingDetail = new WorkingDetail
    detail.setSensorSeq(sensorSeq)
    detail.setStartTime(startTime)
    detail.setEndTime(endTime)
    detail.setDuration(duration)
    detail.setMonitorId(monitorInfo.getMonitorId)
    detail.setMonitorName(monitorInfo.getMonitorName)
    detail.setWorkStatus(workStatus)
    detail
  }
}
