/*
 * Builds a daily energy report per vehicle (mileage, fuel, engine, idle and travel time, and
 * averages) from positional records, and writes it into a MySQL table named for the month. open
 * stores the parameters and namespace, so it must run before process. For each monitor, process
 * keeps only records whose OBD stream list carries both stream ids 656 and 1298, sorts them by
 * vtime and passes them to calculationData. calculationData walks the records once and switches
 * between idle and travel segments using a CalculateEnergyData scratch object. At each confirmed
 * switch it calls saveTravelIdleData to close the finished segment.
 */
package com.zw.service.transform.newapi.energy

import java.sql.PreparedStatement
import java.util

import com.alibaba.fastjson.{JSON, JSONObject}
import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.{CalculateEnergyData, EnergyConsumption, Positional}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{DevOpsUtil, RedisUtil}
import org.apache.commons.collections.CollectionUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._
import scala.math.BigDecimal.RoundingMode
import scala.reflect.ClassTag

/**
  * 能耗数据表
  *
  */
class EnergyConsumptionTransform extends TransformNewAPI[Positional] {
  override var params: java.util.Map[String, Object] = _

  override var transformChinese: String = "能耗统计日报表"

  /**
   * Read in open; used only in the DevOps start and end messages that process pushes.
   */
  var namespace: String = ""

  /**
   * This is only a prefix: process appends the report month as yyyyMM to name the target table.
   */
  override var SINK_TABLE_NAME: String = "ENERGY_CONSUMPTION_STATS_DAY_"
  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Lets Spark derive an Encoder for any type that has a ClassTag, using Kryo serialization.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] =
    Encoders.kryo[A](ct)

  /**
   * A missing namespace becomes the empty string rather than null.
   */
  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {}

  /**
   * require throws IllegalArgumentException if any Redis setting is absent, or if host is empty,
   * before RedisUtil is configured and pooled for that host.
   */
  def createRedisConn(params: util.Map[String, Object]): Unit = {
    val redisHosts: String = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redisPass: String = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host: String = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]

    require(redisHosts != null, "参数:redis.hosts不能为空.")
    require(redisPass != null, "参数:redis.password不能为空.")
    require(host != null && host != "", "参数:redis.host不能为空")
    RedisUtil.initConf(redisHosts, redisPass, host)
    RedisUtil.poolInit(host)
  }

  /**
   * The returned pair holds no Puts: the first element is null and the second is the table name
   * for the report month, because rows go straight to MySQL.
   */
  def process(positionalRDD: RDD[(java.util.UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, Object]): (RDD[Put], String) = {
    // 推送任务启动消息
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01004, namespace)
    // 推送任务异常条数
    var errorNum: Int = 0

    // The window starts at local midnight, advance days back. With an advance of 1 it is
    // yesterday: day holds that midnight in epoch seconds and monthStr its yyyyMM, so a run on the
    // first of a month targets the previous month's table.
    val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val monthStr: String = time.toString("yyyyMM")
    val day: Long = time.getMillis / 1000

    val dataRDD: RDD[EnergyConsumption] = positionalRDD.map(vcIdData => {
      val mid: String = vcIdData._1.toString
      // calculationData reads a mileage (656) and a fuel (1298) value from every record, so
      // records lacking either, or lacking a stream list, are dropped here. The vtime sort matters
      // because the segment logic assumes ascending time.
      val pList: java.util.List[Positional] = vcIdData._2._1.toList.filter(p => {
        val obdObj: JSONObject = JSON.parseObject(p.getObdObj)
        var mileFlag: Boolean = false
        var oilWearFlag: Boolean = false
        if (null != obdObj && null != obdObj.getJSONArray("streamList")) {
          obdObj.getJSONArray("streamList").toArray.foreach(v => {
            val obj: JSONObject = JSON.parseObject(v.toString)
            obj.getIntValue("id") match {
              case 656 =>
                mileFlag = true
              case 1298 =>
                oilWearFlag = true
              case _ =>
            }
          })
        }
        mileFlag && oilWearFlag
      }).sortBy(p => {
        p.getVtime
      }).asJava
      // A monitor with no usable record yields null, which the following filter removes.
      calculationData(mid, pList)
    }).filter(null != _)

    val conn = SourceUtils.getMysqlConn(params).getConnection
    //按月份生成插入语句
    val sql: String = EnergyConsumptionSql.saveMysql.format(monthStr)
    val statement: PreparedStatement = conn.prepareStatement(sql)
    // All rows are collected to the driver and added to one batch. Parameters are bound in the
    // placeholder order of saveMysql. A row that fails to bind is logged and counted in errorNum,
    // and the other rows are still added.
    dataRDD.collect().foreach(v => {
      try {
        statement.setObject(1, v.getMonitorId)
        statement.setObject(2, day)
        statement.setObject(3, v.getMonitorName)
        statement.setObject(4, v.getTotalMile)
        statement.setObject(5, v.getTravelMile)
        statement.setObject(6, v.getIdleMile)
        statement.setObject(7, v.getEngineWorkingTime)
        statement.setObject(8, v.getTravelTime)
        statement.setObject(9, v.getIdleTime)
        statement.setObject(10, v.getAvgSpeed)
        statement.setObject(11, v.getTravelAvgSpeed)
        statement.setObject(12, v.getOilCapacity)
        statement.setObject(13, v.getTravelOilCapacity)
        statement.setObject(14, v.getIdleOilCapacity)
        statement.setObject(15, v.getKilometersOilWear)
        statement.setObject(16, v.getTravelKilometersOilWear)
        statement.setObject(17, v.getIdleOilWear)
        statement.addBatch()
      } catch {
        case e: Exception => {
          errorNum = errorNum + 1
          log.error(s"${transformChinese}mysql存储异常:ID${v.getMonitorId}:异常原因：$e")
        }
      }
    })

    statement.executeBatch()
    statement.close()
    conn.close()
    log.info(s"+++完成${transformChinese}统计")
    // The error count sent here covers only binding failures from the loop above.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    (null, SINK_TABLE_NAME + monthStr)
  }

  /**
   * Expects pList sorted by vtime, with every element carrying a stream list, as process ensures.
   * It returns null only for an empty list. Times are treated as seconds, as the later division by
   * 3600 to get hours shows.
   */
  def calculationData(mid: String, pList: java.util.List[Positional]): EnergyConsumption = {
    if (CollectionUtils.isEmpty(pList)) {
      return null
    }
    val ec: EnergyConsumption = new EnergyConsumption
    ec.setMonitorId(mid)
    val cd: CalculateEnergyData = new CalculateEnergyData
    for (i <- 0 until pList.size) {
      val p: Positional = pList.get(i)
      val obdObj: JSONObject = JSON.parseObject(p.getObdObj)
      val nowTime: Long = p.getVtime
      var speed: Double = 0
      var rotationRate: Double = 0
      var mile: Double = 0
      var oilWear: Double = 0
      // An id that is absent leaves its value at 0, so a record with no speed or rotation reads as
      // travel with the engine off.
      obdObj.getJSONArray("streamList").toArray.foreach(v => {
        val obj: JSONObject = JSON.parseObject(v.toString)
        obj.getIntValue("id") match {
          case 656 =>
            mile = obj.getDouble("value")
          case 768 =>
            rotationRate = obj.getDouble("value")
          case 779 =>
            speed = obj.getDouble("value")
          case 1298 =>
            oilWear = obj.getDouble("value")
          case _ =>
        }
      })

      // Only the first record sets the day's baseline. Total mile and total oil are the last
      // reading minus these values.
      if (null == cd.getFirstMile) {
        cd.setFirstMile(mile)
        cd.setFirstOilWear(oilWear)
      }
      // Idle (0) means the engine is turning at a speed of 5 or less; everything else, including
      // engine off, counts as travel (1). For example, speed 3 with rotation 800 gives 0, and
      // speed 3 with rotation 0 gives 1.
      val travelStatus: Int = if (speed <= 5 && rotationRate > 0) 0 else 1
      //判断是否初次上传数据
      if (null == cd.getTravelStatus) {
        cd.setTravelStatus(travelStatus)
        if (travelStatus == 0) {
          cd.setIdleFirstTime(nowTime)
          cd.setIdleFirstMile(mile)
          cd.setIdleFirstOilWear(oilWear)
        } else {
          cd.setTravelFirstTime(nowTime)
          cd.setTravelFirstMile(mile)
          cd.setTravelFirstOilWear(oilWear)
        }
      } else if (cd.getTravelStatus() == travelStatus) { //当前状态没有切换
        // A record matching the confirmed status cancels any pending travel-to-idle candidate, so
        // a short idle dip is not counted.
        cd.setIdleStatusFirstTime(null)
      } else if (travelStatus == 0) { //驾驶-->怠速
        // A travel-to-idle switch stays a candidate until 60 s after its first idle record. For
        // example, idle records at t=100, 130 and 170 confirm the switch at 170, and the travel
        // segment is closed at 100.
        if (cd.getIdleStatusFirstTime() == null) {
          cd.setIdleStatusFirstTime(nowTime)
          cd.setIdleStatusFirstMile(mile)
          cd.setIdleStatusFirstOilWear(oilWear)
        }
        if (nowTime - cd.getIdleStatusFirstTime >= 60) {
          saveTravelIdleData(travelStatus, nowTime, mile, oilWear, ec, cd)
          cd.setTravelStatus(travelStatus)
          cd.setIdleStatusFirstTime(null)
        }
      } else { //怠速-->驾驶
        // An idle-to-travel switch is confirmed at once and closes the idle segment at this
        // record.
        saveTravelIdleData(travelStatus, nowTime, mile, oilWear, ec, cd)
        cd.setTravelStatus(travelStatus)
      }
      //计时状态
      if (rotationRate > 0) {
        if (cd.getEngineWorkingFirstTime() == null) {
          cd.setEngineWorkingFirstTime(nowTime)
        }
      } else if (null != cd.getEngineWorkingFirstTime()) {
        // Engine time adds the span from the first record with rotation above 0 to the next record
        // with rotation 0. For example, on at 1000 and off at 1600 adds 600 s.
        ec.setEngineWorkingTime(ec.getEngineWorkingTime + nowTime - cd.getEngineWorkingFirstTime)
        cd.setEngineWorkingFirstTime(null)
      }

      //遍历到最后一条数据
      if (i == pList.size() - 1) {
        //结束数据时为怠速状态
        if (cd.getTravelStatus == 0) {
          // The last record closes whichever segment is open, measured up to this record.
          ec.setIdleTime(ec.getIdleTime + nowTime - cd.getIdleFirstTime)
          ec.setIdleMile(ec.getIdleMile + (mile - cd.getIdleFirstMile))
          ec.setIdleOilCapacity(ec.getIdleOilCapacity + (oilWear - cd.getIdleFirstOilWear))
        } else { //结束数据时为驾驶状态
          ec.setTravelTime(ec.getTravelTime + nowTime - cd.getTravelFirstTime)
          ec.setTravelMile(ec.getTravelMile + (mile - cd.getTravelFirstMile))
          ec.setTravelOilCapacity(ec.getTravelOilCapacity + (oilWear - cd.getTravelFirstOilWear))
        }
        //行驶里程
        ec.setTravelMile(BigDecimal.apply(new java.math.BigDecimal(ec.getTravelMile)).setScale(1, RoundingMode.HALF_UP).doubleValue())
        //行驶油耗
        ec.setTravelOilCapacity(BigDecimal.apply(new java.math.BigDecimal(ec.getTravelOilCapacity)).setScale(1, RoundingMode.HALF_UP).doubleValue())
        //怠速里程
        ec.setIdleMile(BigDecimal.apply(new java.math.BigDecimal(ec.getIdleMile)).setScale(1, RoundingMode.HALF_UP).doubleValue())
        //怠速油耗
        ec.setIdleOilCapacity(BigDecimal.apply(new java.math.BigDecimal(ec.getIdleOilCapacity)).setScale(1, RoundingMode.HALF_UP).doubleValue())
        // 结束行驶状态，存在计时情况
        if (cd.getEngineWorkingFirstTime != null) {
          // An engine span still open at the end counts up to the last record. The travel time
          // then stored is engine time minus idle time, which replaces the segment sums.
          ec.setEngineWorkingTime(ec.getEngineWorkingTime + nowTime - cd.getEngineWorkingFirstTime)
        }
        // 行驶时间=发动机工作时间-怠速时间
        ec.setTravelTime(ec.getEngineWorkingTime - ec.getIdleTime)
        //总里程
        ec.setTotalMile(mile - cd.getFirstMile())
        // Like the segment sums, this is rounded HALF_UP to one decimal; for example, 1234.56
        // minus 1100.00 gives 134.6.
        ec.setTotalMile(BigDecimal.apply(new java.math.BigDecimal(ec.getTotalMile)).setScale(1, RoundingMode.HALF_UP).doubleValue())
        //总油耗
        ec.setOilCapacity(oilWear - cd.getFirstOilWear)
        ec.setOilCapacity(BigDecimal.apply(new java.math.BigDecimal(ec.getOilCapacity)).setScale(1, RoundingMode.HALF_UP).doubleValue())
        //平均速度
        // Under 18 s the hours round to 0.00 below, so such a time gives 0 like no time at all.
        if (ec.getTotalMile() <= 0 || ec.getEngineWorkingTime < 18) {
          ec.setAvgSpeed(0.0)
        } else {
          // Average speed is km divided by hours, with the hours rounded to two decimals. For
          // example, 120.0 km over 7200 s (2.00 h) gives 60.0.
          ec.setAvgSpeed(
            new java.math.BigDecimal(ec.getTotalMile()).divide(
              new java.math.BigDecimal(ec.getEngineWorkingTime)
                .divide(new java.math.BigDecimal("3600"), 2, java.math.BigDecimal.ROUND_HALF_UP)
              , 1, java.math.BigDecimal.ROUND_HALF_UP).doubleValue()
          )
        }
        //行驶平均速度
        if (ec.getTravelMile <= 0 || ec.getTravelTime < 18) {
          ec.setTravelAvgSpeed(0.0)
        } else {
          // Uses the same formula on travel mile and on travel time as engine time minus idle
          // time.
          ec.setTravelAvgSpeed(
            new java.math.BigDecimal(ec.getTravelMile).divide(
              new java.math.BigDecimal(ec.getTravelTime)
                .divide(new java.math.BigDecimal("3600"), 2, java.math.BigDecimal.ROUND_HALF_UP)
              , 1, java.math.BigDecimal.ROUND_HALF_UP).doubleValue()
          )
        }
        //百里油耗
        if (ec.getOilCapacity <= 0 || ec.getTotalMile <= 0) {
          ec.setKilometersOilWear(0.0)
        } else {
          // Oil per 100 km keeps the ratio to four decimals and then multiplies by 100. For
          // example, 12.3 over 150.0 gives 0.0820, stored as 8.2.
          ec.setKilometersOilWear(
            new java.math.BigDecimal(ec.getOilCapacity).divide(new java.math.BigDecimal(ec.getTotalMile), 4, java.math.BigDecimal.ROUND_HALF_UP)
              .multiply(new java.math.BigDecimal("100")).doubleValue()
          )
        }
        //行驶百里油耗
        if (ec.getTravelOilCapacity <= 0 || ec.getTravelMile <= 0) {
          ec.setTravelKilometersOilWear(0.0)
        } else {
          ec.setTravelKilometersOilWear(
            new java.math.BigDecimal(ec.getTravelOilCapacity).divide(new java.math.BigDecimal(ec.getTravelMile), 4, java.math.BigDecimal.ROUND_HALF_UP)
              .multiply(new java.math.BigDecimal("100")).doubleValue()
          )
        }

        //怠速小时油耗
        if (ec.getIdleOilCapacity <= 0 || ec.getIdleTime < 18) {
          ec.setIdleOilWear(0.0)
        } else {
          // Idle oil per hour is kept to two decimals. For example, 1.5 over 1800 s (0.50 h) gives
          // 3.00.
          ec.setIdleOilWear(
            new java.math.BigDecimal(ec.getIdleOilCapacity).divide(
              new java.math.BigDecimal(ec.getIdleTime)
                .divide(new java.math.BigDecimal("3600"), 2, java.math.BigDecimal.ROUND_HALF_UP)
              , 2, java.math.BigDecimal.ROUND_HALF_UP).doubleValue()
          )
        }
        // The monitor name comes from the plate number of the last record.
        ec.setMonitorName(p.getPlateNumber)
      }
    }
    ec
  }

  /**
   * Called only on a confirmed switch, with travelStatus as the new state. It adds the closing
   * segment to ec and reseeds the start values in cd.
   */
  def saveTravelIdleData(travelStatus: Integer, nowTime: Long, mile: Double, oilWear: Double, ec: EnergyConsumption, cd: CalculateEnergyData): Unit = {
    if (travelStatus == 0) { //驾驶-->怠速
      // The travel segment ends where the idle candidate began, so the 60 s waiting period counts
      // as idle. The idle segment then starts from the candidate's values.
      ec.setTravelTime(ec.getTravelTime + cd.getIdleStatusFirstTime - cd.getTravelFirstTime)
      ec.setTravelMile(ec.getTravelMile + (cd.getIdleStatusFirstMile - cd.getTravelFirstMile))
      ec.setTravelOilCapacity(ec.getTravelOilCapacity + (cd.getIdleStatusFirstOilWear - cd.getTravelFirstOilWear))
      cd.setTravelFirstTime(null)
      cd.setTravelFirstMile(null)
      cd.setTravelFirstOilWear(null)
      cd.setIdleFirstTime(cd.getIdleStatusFirstTime())
      cd.setIdleFirstMile(cd.getIdleStatusFirstMile())
      cd.setIdleFirstOilWear(cd.getIdleStatusFirstOilWear())

    } else { //怠速-->驾驶
      // The idle segment ends at the current record, which also supplies the start values of the
      // new travel segment.
      ec.setIdleTime(ec.getIdleTime + nowTime - cd.getIdleFirstTime)
      ec.setIdleMile(ec.getIdleMile + (mile - cd.getIdleFirstMile))
      ec.setIdleOilCapacity(ec.getIdleOilCapacity + (oilWear - cd.getIdleFirstOilWear))
      cd.setIdleFirstTime(null)
      cd.setIdleFirstMile(null)
      cd.setIdleFirstOilWear(null)
      cd.setTravelFirstTime(nowTime)
      cd.setTravelFirstMile(mile)
      cd.setTravelFirstOilWear(oilWear)

    }
  }
}
