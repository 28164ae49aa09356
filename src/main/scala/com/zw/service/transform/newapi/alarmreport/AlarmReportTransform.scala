/*
 * Builds a daily alarm report per monitored vehicle and writes it to MySQL. open stores the job
 * parameters and the namespace, which process later passes to DevOpsUtil. process groups each
 * monitor's alarms by plate number and alarm type, reduces each group to speed, time, location and
 * count statistics in an AlarmHandleEntity, and collects the rows to the driver. It then
 * batch-inserts them into a month-named table and reports the per-row failure count in the
 * end-of-task message.
 */
package com.zw.service.transform.newapi.alarmreport

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.domain.oil.AlarmHandle
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.monitor.TaskStateEntity
import com.zw.service.entity.{AlarmHandleEntity, AlarmSourceEntity}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{DevOpsUtil, RedisUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

class AlarmReportTransform extends TransformNewAPI[AlarmSourceEntity] {
  override var params: util.Map[String, AnyRef] = _
  /**
   * Used as the prefix of this transform's log messages.
   */
  override var transformChinese: String = "报警报表"
  /**
   * taos数据库环境隔离
   */
  var namespace = ""

  /**
   * process returns this prefix with the report month appended, so the name depends on the
   * computed day.
   */
  override var SINK_TABLE_NAME: String = "ALARM_INFO_REPORT_"
  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Lets Spark SQL build an Encoder for any type by serializing it with Kryo, for types that have
   * no built-in encoder.
   */
  implicit def kryoEncoder[A](implicit ct: reflect.ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    // The namespace is passed to both DevOps task messages in process, so open must run before
    // process.
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {

  }

  /**
   * 创建redis连接池
   */
  def createRedisConn(params: util.Map[String, AnyRef]) = {
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redisPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    // All three Redis settings are checked before RedisUtil is configured, so a missing value
    // fails fast with IllegalArgumentException.
    require(redisHosts != null, "参数:redis.hosts不能为空.")
    require(redisPass != null, "参数:redis.password不能为空.")
    require(host != null && host != "", "参数:redis.host不能为空")
    RedisUtil.initConf(redisHosts, redisPass, host)
    RedisUtil.poolInit(host)
  }

  override def process(alarmRDD: RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))], params: util.Map[String, AnyRef]): (RDD[Put], String) = {
    // The start message returns the task entity that the end message at the bottom of process
    // needs.
    val taskEntity: TaskStateEntity = DevOpsUtil.
      pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A02001, namespace)
    var errorNum = 0
    // Goes back SOURCE_ADVANCE_DAY days and floors to local midnight, so with 1 the report covers
    // yesterday. A missing key unboxes to 0 and gives today's midnight.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // An advance day that lands in the previous month also selects the previous month's table.
    val monthStr = time.toString("yyyyMM")
    // Epoch seconds of the report day's midnight, stored in every row.
    val day = time.getMillis / 1000
    val dataRDD = alarmRDD.map {

      case (monitorId, (alarmEntities, monitorInfo)) =>
        // group alarms by plate number and alarm type, then aggregate speed and time statistics per group
        alarmEntities.toArray.filter(_.getPlateNum != null).sortBy(_.getAlarmStartTime).
          groupBy(o => (o.getPlateNum, o.getAlarmType)).map(group => {
          // Null speeds are dropped, so a group whose speeds are all null is removed by the filter
          // after this map.
          val speeds = group._2.map(_.getSpeed).filter(_ != null).map(_.doubleValue())
          (group._1._1, group._1._2, group._2.length, speeds,
            group._2, group._2.map(_.getPushType).filter(_ == 1), group._2.map(_.getPushType).filter(_ == 2),
            group._2.map(_.getStatus).filter(_ != 0))
        }).filter(_._4.nonEmpty).map(x => {
          // speeds is never empty here, because groups without any non-null speed were dropped just
          // before. min, max, head and last cannot throw.
          val speeds = x._4
          // alarms keeps start-time order because the array was sorted before groupBy. head is the
          // earliest alarm, last the latest-starting one. speeds.head is the first non-null speed,
          // which may belong to a later alarm than alarms.head.
          val alarms = x._5
          (x._1, x._2, x._3,
            speeds.min, speeds.max, speeds.sum, speeds.length,
            alarms.head.getAlarmStartTime, alarms.head.getAlarmStartLocation, speeds.head,
            alarms.last.getAlarmEndTime, alarms.last.getAlarmEndLocation, speeds.last,
            alarms.map(a => a.getAlarmEndTime - a.getAlarmStartTime).sum,
            alarms.head.getAlarmSouce, x._6.length, x._7.length, x._8.length

          )
        }).map(x => {
          val alarmHandleEntity = new AlarmHandleEntity()
          val alarmHandle = new AlarmHandle()
          alarmHandle.setVehicleId(monitorId.toString)
          alarmHandle.setVehicleIdHbase(UuidUtils.getBytesFromUUID(monitorId))
          alarmHandle.setPlateNumber(x._1)
          alarmHandle.setAlarmType(x._2)
          alarmHandle.setAlarmNumber(x._3)

          // Total speed and total count are the sum and number of non-null speeds, not of all
          // alarms.
          alarmHandleEntity.setMinSpeed(x._4)
          alarmHandleEntity.setMaxSpeed(x._5)
          alarmHandleEntity.setTotalSpeed(x._6)
          alarmHandleEntity.setTotalNum(x._7)
          alarmHandleEntity.setAlarmStartTime(x._8)
          alarmHandleEntity.setAlarmStartLocation(x._9)
          alarmHandleEntity.setAlarmStartSpeed(x._10)
          alarmHandleEntity.setAlarmEndTime(x._11)
          alarmHandleEntity.setAlarmEndLocation(x._12)
          alarmHandleEntity.setAlarmEndSpeed(x._13)
          // Sum of each alarm's own end minus start, so two alarms of 10 and 30 give 40 even if
          // they overlap or have gaps between them.
          alarmHandleEntity.setDuration(x._14)
          alarmHandleEntity.setAlarmSource(getAlarmSourceName(x._15))
          alarmHandleEntity.setAlarmHandle(alarmHandle) //构造AlarmHandle
          // Part, global and processed are counts of alarms with pushType 1, pushType 2 and a
          // non-zero status.
          alarmHandleEntity.setPart(x._16)
          alarmHandleEntity.setGlobal(x._17)
          alarmHandleEntity.setProcessed(x._18)

          (monitorInfo, alarmHandleEntity)
        })
    }.flatMap(x => x)
    // The MySQL inserts run on the driver after collect, so every report row is held in driver
    // memory.
    var conn = SourceUtils.getMysqlConn(params).getConnection
    // The statement text has a placeholder for the month, which is filled with monthStr.
    val saveMysql = AlarmReportSql.saveMysql.format(monthStr)
    val statement = conn.prepareStatement(saveMysql)
    dataRDD.collect().foreach(v => {
      // A row that throws while its parameters are set is logged and counted, and addBatch is not
      // reached for it.
      try {
        val m = v._1
        val a = v._2
        val ah = a.getAlarmHandle
        statement.setString(1, m.getMonitorId)
        statement.setLong(2, day)
        statement.setInt(3, ah.getAlarmType)
        statement.setString(4, m.getMonitorName)
        statement.setString(5, m.getAssignmentName)
        statement.setString(6, m.getProfessionalsName)
        statement.setString(7, m.getPlateColorName)
        statement.setInt(8, m.getMonitorType)
        statement.setInt(9, ah.getAlarmNumber)
        statement.setDouble(10, a.getMinSpeed)
        statement.setDouble(11, a.getMaxSpeed)
        statement.setDouble(12, a.getTotalSpeed)
        statement.setInt(13, a.getTotalNum)
        statement.setLong(14, a.getAlarmStartTime)
        statement.setString(15, a.getAlarmStartLocation)
        statement.setDouble(16, a.getAlarmStartSpeed)
        statement.setLong(17, a.getAlarmEndTime)
        statement.setString(18, a.getAlarmEndLocation)
        statement.setDouble(19, a.getAlarmEndSpeed)
        statement.setLong(20, a.getDuration)
        statement.setString(21, a.getAlarmSource)
        statement.setInt(22, a.getPart)
        statement.setInt(23, a.getGlobal)
        statement.setInt(24, a.getProcessed)
        statement.addBatch()
      } catch {
        case e: Exception =>
          errorNum += 1
          log.error(transformChinese + "mysql存储异常:ID" + v._1.getMonitorId + ":异常原因：" + e)

      }
    })
    // Sends all added rows to MySQL in one batch call.
    statement.executeBatch()
    statement.close()
    conn.close()
    log.info("+++完成" + transformChinese + "统计")
    // errorNum holds only the rows that failed before addBatch.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    (null, SINK_TABLE_NAME + monthStr)
  }

  /**
   * Maps source code 0 and 1 to fixed labels, and any other code to an empty string.
   */
  private def getAlarmSourceName(alarmSource: Int): String = {
    alarmSource match {
      case 0 =>
        "终端报警"
      case 1 =>
        "平台报警"
      case _ =>
        ""
    }
  }

}
