/*
 * Builds one daily mileage and fuel summary per monitored vehicle and stores the rows in a MySQL
 * table named by month. `process` gets readings grouped by vehicle UUID together with their
 * MonitorInfo. On the executors it sorts each group by time and passes it to
 * `buildMileageStatisticInfo`. That method drops abnormal points, then fills sensor mileage, GPS
 * mileage, fuel added and spilled, and fuel used, in that order, because the fuel-used step reads
 * the added and spilled totals. The driver collects the results and binds them into one batched
 * insert, counting failures from both sides for the end-of-task message.
 */
package com.zw.service.transform.newapi.mileagestatistic

import java.math.BigDecimal
import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.monitor.TaskStateEntity
import com.zw.service.entity.{MileageStatisticInfo, Positional}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{CommonUtil, DevOpsUtil, RedisUtil}
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

/**
  * description:里程统计
  */
class MileageStatisticTransform extends TransformNewAPI[Positional] {
   override var params: util.Map[String, Object] = _
   override var transformChinese: String = "里程统计"
   /**
    * `process` appends the yyyyMM month string of the processed day to this prefix to form the
    * name it returns.
    */
   override var SINK_TABLE_NAME = "MILEAGE_STATISTIC_"
  /**
   * Set by `open` from TAOS_NAMESPACE (empty when absent) and passed to the start and end task
   * messages, so `open` must run before `process`.
   */
  var namespace = ""

  private val log: Logger = LoggerFactory.getLogger(getClass)

  /**
   * Gives Spark SQL a Kryo-based Encoder for any type with a ClassTag in scope.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def close(): Unit = {
  }

  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE,"").asInstanceOf[String]

  }

  /**
    * 创建redis连接
    */
  def createRedisConn(params: util.Map[String, Object]): Unit = {

    // All three settings are required and the single host must also be non-empty; the config is
    // initialised before the pool is built for that host.
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redisPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redisHosts != null, "参数:redis.hosts不能为空.")
    require(redisPass != null, "参数:redis.password不能为空.")
    require(host != null && host != "", "参数:redis.host不能为空")
    RedisUtil.initConf(redisHosts, redisPass, host)
    RedisUtil.poolInit(host)
  }

  /**
    * 获取车辆是否有里程传感器，并计算里程
    */
  private def calculateSensorMileage(vcId: String, firstPositional: Positional, lastPositional: Positional, mileageStatisticInfo: MileageStatisticInfo): Unit = {
    // With a sensor, mileage is the last total minus the first, rounded half-up to one decimal,
    // e.g. 1200.44 to 1235.98 gives 35.54, stored as 35.5. Without one, only flag 0 is set and
    // mileage is left untouched.
    val sensorFlag = CommonUtil.checkHaveMileSensor(vcId)
    if (sensorFlag) {
      val firstMileageDecimal = new BigDecimal(firstPositional.getMileageTotal)
      val lastMileageDecimal = new BigDecimal(lastPositional.getMileageTotal)
      //首尾里程计算
      val mileage = lastMileageDecimal.subtract(firstMileageDecimal).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue
      mileageStatisticInfo.setMileage(mileage)
      mileageStatisticInfo.setSensorFlag(1)
    } else {
      mileageStatisticInfo.setSensorFlag(0)
    }
  }

  /**
    * 计算gpsMile
    */
  private def calculateGpsMile(firstPositional: Positional, lastPositional: Positional, mileageStatisticInfo: MileageStatisticInfo): Unit = {
    // Same first-to-last difference as sensor mileage, with no sensor check, so it is set for
    // every vehicle.
    val firstGpsMileDecimal = new BigDecimal(firstPositional.getGpsMile)
    val lastGpsMileDecimal = new BigDecimal(lastPositional.getGpsMile)
    val gpsMile = lastGpsMileDecimal.subtract(firstGpsMileDecimal).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue
    mileageStatisticInfo.setGpsMile(gpsMile)
  }

  /**
    * 总加注与总漏油(各自两个值的和)
    */
  private def calculateFuel(positionalList: util.List[Positional], mileageStatisticInfo: MileageStatisticInfo): Unit = {
    // Blank values on either channel are skipped, and both totals are always set, even when no
    // record had data (0.0). Example: one record with amounts "10.25" and "5.1" plus another with
    // "2" sums to 17.35, stored as 17.4.
    var totalFuelAmount = new BigDecimal(0.0)
    var totalFuelSpill = new BigDecimal(0.0)
    positionalList.foreach(positional => {

      val fuelAmountOne = positional.getFuelAmountOne
      if (StringUtils.isNotEmpty(fuelAmountOne)) {
        totalFuelAmount = totalFuelAmount.add(new BigDecimal(fuelAmountOne))
      }

      val fuelAmountTwo = positional.getFuelAmountTwo
      if (StringUtils.isNotEmpty(fuelAmountTwo)) {
        totalFuelAmount = totalFuelAmount.add(new BigDecimal(fuelAmountTwo))
      }

      val fuelSpillOne = positional.getFuelSpillOne
      if (StringUtils.isNotEmpty(fuelSpillOne)) {
        totalFuelSpill = totalFuelSpill.add(new BigDecimal(fuelSpillOne))
      }

      val fuelSpillTwo = positional.getFuelSpillTwo
      if (StringUtils.isNotEmpty(fuelSpillTwo)) {
        totalFuelSpill = totalFuelSpill.add(new BigDecimal(fuelSpillTwo))
      }
    })

    val totalFuelAmountD = totalFuelAmount.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue
    val totalFuelSpillD = totalFuelSpill.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue

    mileageStatisticInfo.setFuelAmount(totalFuelAmountD)
    mileageStatisticInfo.setFuelSpill(totalFuelSpillD)
  }

  /**
    * 使用总油耗
    */
  private def getUseLiquid(mileageStatisticInfo: MileageStatisticInfo, totalOilTank: BigDecimal): BigDecimal = {
    // Result is tank difference + fuel added − fuel spilled, rounded at each step. Example: tank
    // 20.0, added 17.4, spilled 1.2 gives 36.2.
    val fuelSpill = mileageStatisticInfo.getFuelSpill
    val fuelAmount = mileageStatisticInfo.getFuelAmount
    var res: BigDecimal = totalOilTank
    //使用总油耗=总油量+总加注
    if (fuelAmount != null) {
      res = res.add(new BigDecimal(fuelAmount)).setScale(1, BigDecimal.ROUND_HALF_UP)
    }
    //使用总油耗=总油量+总加注-总漏油
    if (fuelSpill != null) {
      res = res.subtract(new BigDecimal(fuelSpill)).setScale(1, BigDecimal.ROUND_HALF_UP)
    }

    res.setScale(1, BigDecimal.ROUND_HALF_UP)
  }

  /**
    * 总油量((首条数据油量1+首条数据油量2)-(末条数据油量1+末条数据油量2))
    *
    */
  private def getTotalOilTank(mileageStatisticInfo: MileageStatisticInfo, liquidPositionalList: util.List[Positional], totalOilTank: BigDecimal): BigDecimal = {
    // The caller passes only a non-empty list. With a single record, first and last are the same,
    // so the tank difference is zero and only the added and spilled totals count.
    val firstPositional = liquidPositionalList.get(0)
    val lastPositional = liquidPositionalList.get(liquidPositionalList.size() - 1)
    var res = totalOilTank
    val firstOilTankOne = firstPositional.getOilTankOne
    if (StringUtils.isNotEmpty(firstOilTankOne)) {
      res = res.add(new BigDecimal(firstOilTankOne))
    }
    val firstOilTankTwo = firstPositional.getOilTankTwo
    if (StringUtils.isNotEmpty(firstOilTankTwo)) {
      res = res.add(new BigDecimal(firstOilTankTwo))
    }
    val lastOilTankOne = lastPositional.getOilTankOne
    if (StringUtils.isNotEmpty(lastOilTankOne)) {
      res = res.subtract(new BigDecimal(lastOilTankOne))
    }
    val lastOilTankTwo = lastPositional.getOilTankTwo
    if (StringUtils.isNotEmpty(lastOilTankTwo)) {
      res = res.subtract(new BigDecimal(lastOilTankTwo))
    }
    res = getUseLiquid(mileageStatisticInfo, res)
    res
  }

  /**
    * 计算总油量
    */
  private def calculateOilTank(positionalList: util.List[Positional], mileageStatisticInfo: MileageStatisticInfo): Unit = {
    // A record counts as having tank data when either channel is non-blank and not the literal
    // "0". A value such as "0.0" still passes.
    val liquidPositionalList = positionalList.filter(positional => {
      val oilTankOne = positional.getOilTankOne
      if (StringUtils.isNotEmpty(oilTankOne) && !"0".equals(oilTankOne)) {
        true
      } else {
        val oilTankTwo = positional.getOilTankTwo
        if (StringUtils.isNotEmpty(oilTankTwo) && !"0".equals(oilTankTwo)) {
          true
        } else {
          false
        }
      }
    })
    var totalOilTank = new BigDecimal(0d)
    // With no tank readings, oilTank is set only when an added or spilled total exists;
    // `calculateFuel` runs earlier in the build and has set those fields by then.
    if (liquidPositionalList.isEmpty) {
      if (mileageStatisticInfo.getFuelAmount != null || mileageStatisticInfo.getFuelSpill != null) { //无总油量，但有总加注或总漏油
        totalOilTank = getUseLiquid(mileageStatisticInfo, totalOilTank)
        mileageStatisticInfo.setOilTank(totalOilTank.doubleValue())
      }
    } else {
      totalOilTank = getTotalOilTank(mileageStatisticInfo, liquidPositionalList, totalOilTank)
      mileageStatisticInfo.setOilTank(totalOilTank.doubleValue())
    }
  }

  /**
    * 构造对象
    */
  private def buildMileageStatisticInfo(vcId: String, vcIdBytes: Array[Byte], positionalList: util.List[Positional]): MileageStatisticInfo = {
    // Returns null only for an empty input. If the abnormal-value filter removes every record,
    // `pList(0)` throws, and `process` counts that vehicle as an error.
    var pList = positionalList
    if (pList.size() > 0) {
      //过滤异常值
      pList = CommonUtil.positionalInfoAbnormalFilter(pList)
      val firstPositional = pList(0)
      val lastPositional = pList.last
      val mileageStatisticInfo = new MileageStatisticInfo
      mileageStatisticInfo.setStartTime(firstPositional.getVtime)
      mileageStatisticInfo.setStartLon(firstPositional.getOriginalLongtitude)
      mileageStatisticInfo.setStartLat(firstPositional.getOriginalLatitude)
      mileageStatisticInfo.setEndTime(lastPositional.getVtime)
      mileageStatisticInfo.setEndLon(lastPositional.getOriginalLongtitude)
      mileageStatisticInfo.setEndLat(lastPositional.getOriginalLatitude)
      mileageStatisticInfo.setMonitorId(vcId)
      mileageStatisticInfo.setMonitorIdHBase(vcIdBytes)
      //有无里程传感器、以及里程数据
      calculateSensorMileage(vcId, firstPositional, lastPositional, mileageStatisticInfo)
      //gpsMile数据
      calculateGpsMile(firstPositional, lastPositional, mileageStatisticInfo)
      //总加注、总漏油
      calculateFuel(pList, mileageStatisticInfo)
      //总油量
      calculateOilTank(pList, mileageStatisticInfo)
      // Plate number is a provisional name; `process` overwrites it with the MonitorInfo name.
      mileageStatisticInfo.setMonitorName(firstPositional.getPlateNumber)
      mileageStatisticInfo
    } else {
      null
    }
  }

  def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, Object]): (RDD[Put], String) = {

    // The start message is pushed before any work, and its entity is reused by the end message.
    val taskEntity: TaskStateEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01002,namespace)

    //error日志条数
    var errorNum = 0

    //计算的日数据时间：T+N中：T
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val monthStr = time.toString("yyyyMM")
    //入库的时间戳（秒数）
    val day = time.getMillis / 1000

    // Counts per-vehicle exceptions on the executors; the driver reads it only after `collect` has
    // run the job.
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    val dataRDD: RDD[MileageStatisticInfo] = positionalRDD.mapPartitions((partition: Iterator[(UUID, (Iterable[Positional], MonitorInfo))]) => {
      partition.map((vcIdData: (UUID, (Iterable[Positional], MonitorInfo))) => {
        try {
          val vcId = vcIdData._1
          // Sorting by vtime makes the first and last records the earliest and latest, which every
          // first-to-last difference relies on.
          val pList = vcIdData._2._1.toList.sortBy(_.getVtime)

          val mileageStatisticInfo = buildMileageStatisticInfo(vcId.toString, UuidUtils.getBytesFromUUID(vcId), pList)
          if (mileageStatisticInfo == null) {
            null
          } else {
            //加入终端信息，所属组织信息
            val monitorInfo: MonitorInfo = vcIdData._2._2
            mileageStatisticInfo.setGroupName(monitorInfo.getGroupName)
            mileageStatisticInfo.setMonitorName(monitorInfo.getMonitorName)
            mileageStatisticInfo
          }

        } catch {
          // A failing vehicle is counted, logged and mapped to null, and the filter below drops
          // it, so one bad vehicle does not fail the job.
          case e: Exception => errorAcc.add(1)
            log.error(vcIdData._1.toString + " 数据异常", e)
            null
        }
      })
    }).filter(x => x != null)

    val conn = SourceUtils.getMysqlConn(params).getConnection
    // The month string is formatted into the statement text, so each month writes to its own
    // table.
    val sql = MileageStatisticSql.saveMysql.format(monthStr)
    val statement = conn.prepareStatement(sql)

    // All results come back to the driver, where they are bound in order to 16 parameters. If any
    // setter throws, `addBatch` is skipped, so that row is left out and counted.
    dataRDD.collect().foreach(v => {
      try {
        statement.setString(1, v.getMonitorId)
        statement.setLong(2, day)
        statement.setDouble(3, v.getMileage)
        statement.setInt(4, v.getSensorFlag)
        statement.setString(5, v.getMonitorName)
        statement.setString(6, v.getGroupName)
        statement.setDouble(7, v.getGpsMile)
        statement.setDouble(8, v.getOilTank)
        statement.setDouble(9, v.getFuelAmount)
        statement.setDouble(10, v.getFuelSpill)
        statement.setLong(11, v.getStartTime)
        statement.setDouble(12, v.getStartLon)
        statement.setDouble(13, v.getStartLat)
        statement.setLong(14, v.getEndTime)
        statement.setDouble(15, v.getEndLon)
        statement.setDouble(16, v.getEndLat)
        statement.addBatch()
      } catch {
        case e: Exception =>
          errorNum += 1
          log.error(transformChinese + "mysql存储异常:ID" + v.getMonitorId + ":异常原因：" + e)
      }
    })
    // Read after `collect`, so the accumulator already includes every executor failure.
    errorNum += errorAcc.value.toInt
    // All bound rows are sent to MySQL in one batch before the statement and connection are
    // closed.
    statement.executeBatch()

    statement.close()
    conn.close()

    log.info("+++" + "完成" + transformChinese + "统计")

    // The error count from the executors and the driver-side binding loop goes into the end-of-task message.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum,namespace)

    (null, SINK_TABLE_NAME + monthStr)
  }
}
