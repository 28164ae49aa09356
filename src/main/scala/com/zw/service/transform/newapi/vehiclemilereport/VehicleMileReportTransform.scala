/*
 * Computes each vehicle's mileage for one statistics day from its time-sorted position records,
 * and writes it into that day's column of a monthly MySQL table. open must run first, because it
 * stores the params and the namespace that process uses for its task messages. process reports a
 * task start and logs vehicles that lack group data. Spark then runs calculation per vehicle, and
 * the results are collected to the driver and added as a batch to one prepared statement. Failures
 * counted on executors and on the driver are summed into the end-of-task message.
 */
package com.zw.service.transform.newapi.vehiclemilereport

import java.util

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.Positional
import com.zw.service.entity.monitor.TaskStateEntity
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{DevOpsUtil, RedisUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

/**
  * 车辆里程统计报表
  */
class VehicleMileReportTransform extends TransformNewAPI[Positional] {
  /**
    * 初始化transform，这里可以做一些连接redis,tdengine数据等配置的初始化
    */
  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {}

  override var params: util.Map[String, AnyRef] = _
  override var transformChinese: String = "车辆里程统计报表"
  var namespace = ""

  /**
    * 入库的数据库表名 或tdengine的超级表名,请区分大小写!!！
    */
  override var SINK_TABLE_NAME: String = "VEHICLE_MILE_MONTH"

  val COLUMN_DAY_PREFIX = "DAY" // 本月1号到本月31号的字段前缀,完整字段：DAY1，DAY2...

  private val log = LoggerFactory.getLogger(this.getClass)

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
   * Each require throws IllegalArgumentException when its value is missing, and host must also be
   * non-empty. Inside process that exception is caught and counted as a failed vehicle.
   */
  def createRedisConn(params: util.Map[String, AnyRef]): Unit = {
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String] //redis连接信息
    val redisPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redisHosts != null, "参数:redis.hosts不能为空.")
    require(redisPass != null, "参数:redis.password不能为空.")
    require(host != null && host != "", "参数:redis.host不能为空")
    RedisUtil.initConf(redisHosts, redisPass, host)
    RedisUtil.poolInit(host)
  }

  /**
    * 计算car的里程
    */
  private def calculation(positionalList: util.List[Positional]): String = {
    // gpsMile holds the odometer at the start of the open driving segment, and a non-zero
    // beginTime marks a segment as open. Trace: ACC on and moving at odometer 100, then at 105,
    // then ACC off at 107 gives 105 - 100 = 5. Records with a null status are skipped entirely.
    var gpsMile: Double = 0
    var beginTime = 0L
    var totalMile: Double = 0
    var validGpsMile: Double = 0
    val size = positionalList.size()
    for (i <- 0 until size) {
      var p = positionalList.get(i)
      if (p.getStatus != null) {
        val decimalStatus = p.getStatus.toLong
        val binaryStatus = decimalStatus.toBinaryString // 状态2进制字符串
        // Only the lowest status bit is read, as ACC: status 3 is binary "11", which gives 1 (on).
        val accStatus = binaryStatus.substring(binaryStatus.length - 1, binaryStatus.length).toInt
        val speed = p.getSpeed
        // The last record closes an open segment, and its odometer counts only if the vehicle is
        // still moving.
        if (i == size - 1 && beginTime != 0) {
          p = positionalList.get(i)
          if (speed > 0) {
            validGpsMile = p.getGpsMile
          }
          val gpsMileSum = validGpsMile - gpsMile
          totalMile += gpsMileSum
        } else {
          val lGpsMile = p.getGpsMile
          if (accStatus > 0 && speed > 0) { // 点火并且速度大于0
            if (beginTime == 0) {
              beginTime = p.getVtime
              gpsMile = lGpsMile
            }
            validGpsMile = lGpsMile
          } else if (beginTime != 0) { // 开始熄火归零
          val gpsMileSum = validGpsMile - gpsMile // 有效gps里程差
            validGpsMile = lGpsMile
            totalMile += gpsMileSum
            // 归零
            gpsMile = 0
            beginTime = 0
          }
        }
      }
    }
    // Two decimals as text, e.g. 5.0 becomes "5.00".
    totalMile.formatted("%.2f")
  }

  /**
    * 数据处理
    */
  def process(positionalRDD: RDD[(java.util.UUID, (Iterable[Positional], MonitorInfo))],
                       params: util.Map[String, AnyRef]): (RDD[Put], String) = {
    val taskEntity: TaskStateEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK,
      DevopsConstant.TASK_ID_A01001, namespace)
    /**
      * 计算错误数
      */
    var errorNum = 0

    // 统计日期为当前日期减去提前天数，取当天零点
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy
    /**
      * 列名：DAY加上统计日期的日
      */
    val day = COLUMN_DAY_PREFIX + time.toString("d")
    // Epoch seconds of the first day of that month at midnight, which keys the monthly row. For a
    // statistics day on the 15th, the column is DAY15.
    val firstDay: Long = time.dayOfMonth().withMinimumValue().getMillis / 1000

    import scala.collection.JavaConverters._

    /**
      * 如果groupId,groupName为空，打印报警日志
      */
    positionalRDD.filter(x => x._2._2.getGroupId == null).foreach(x => {
      log.error(transformChinese + "计算告警，vehicleId：" + x._1.toString + "未在redis数据库找到字段：" + ConfKeys.REDIS_10_ORG_ID + "的配置。")
    })
    // This condition includes the one above, so a vehicle without a group id is logged twice.
    positionalRDD.filter(x => x._2._2.getGroupId == null || x._2._2.getGroupName == null).foreach(x => {
      log.error(transformChinese + "计算告警，vehicleId：" + x._1.toString +
        "未在redis数据库找到字段：" + "MONITOR_NAME 或者字段： COLUMN_GROUP_NAME" + "的配置。")
    })
    // Counts failures raised inside the executor-side map.
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    val dataRDD = positionalRDD
      .filter(x => {
        val m = x._2._2
        // Only vehicles with a monitor name, group name and group id are computed.
        m.getMonitorName != null && m.getGroupName != null && m.getGroupId != null
      })
      .map(vcIdData => {
        try {
          /**
            * 在这里创建redis连接
            */
          createRedisConn(params)
          val vcId = vcIdData._1
          // calculation depends on chronological order, so records are sorted by vtime first.
          val positionalList = vcIdData._2._1.toList.sortBy(_.getVtime)
          val totalMile = calculation(positionalList.asJava)
          (vcId, totalMile, vcIdData._2._2)
        } catch {
          case e: Exception =>
            errorAcc.add(1)
            log.error(vcIdData._1.toString + " 数据异常", e)
            // A failed vehicle yields null, which the next filter drops.
            null
        }
      })
      .filter(x => x != null && x._2 != null)
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    // The day column name is substituted into all three placeholders of the template.
    val sql = VehicleMileReportSql.saveMysql.format(day, day, day)
    val statement = conn.prepareStatement(sql)
    // collect triggers the Spark job and brings every result to the driver.
    dataRDD.collect()
      .foreach(v => {
        val m: MonitorInfo = v._3
        try {
          statement.setString(1, m.getMonitorId)
          statement.setString(2, m.getGroupId)
          statement.setLong(3, firstDay)
          statement.setString(4, m.getGroupName)
          statement.setString(5, m.getPlateColorName)
          statement.setString(6, m.getVehicleType)
          statement.setString(7, m.getMonitorName)
          statement.setDouble(8, v._2.toDouble)
          statement.addBatch()
        } catch {
          case e: Exception =>
            // A row whose parameters fail is left out of the batch and counted here.
            errorNum += 1
            log.error(transformChinese + "mysql存储异常:ID" + m.getMonitorId + ":异常原因：" + e)
        }
      })
    // Read after collect, so the accumulator already holds every executor failure.
    errorNum += errorAcc.value.toInt
    statement.executeBatch()
    statement.close()
    conn.close()
    log.info("+++完成" + transformChinese + "统计")
    // Rows are written directly to MySQL, so no Puts are returned with the table name.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    (null, SINK_TABLE_NAME)
  }
}
