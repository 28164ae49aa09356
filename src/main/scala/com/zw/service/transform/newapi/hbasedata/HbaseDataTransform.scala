/*
 * Turns one day of positions per vehicle into daily mileage, travel, stop, overspeed and online
 * statistics and writes them to a monthly MySQL table. In process, each vehicle's points are
 * folded into a PositionInfoForm on the executors. The first point seeds it through
 * addPositionInfoForm, and each later point updates it through setGpsTime, setAlarmStatus and
 * setOnlineInfo. The two TravelStopUtil passes then replace the travel and stop totals, and
 * copyProperties flattens the form into an IntegratedStatisticsInfo. Rows are collected to the
 * driver and batch-inserted, and failed vehicles and rows are counted in the task end message.
 */
package com.zw.service.transform.newapi.hbasedata

import java.text.DecimalFormat
import java.util.UUID

import com.google.common.base.Joiner
import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{IntegratedStatisticsInfo, PositionInfoForm, Positional, TravelDetail}
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{CommonUtil, Converter, DevOpsUtil, RedisUtil, TravelStopUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import java.util.{Objects, List => JList, Map => JMap}
import java.math.BigDecimal

import com.zw.platform.domain.basicinfo.MonitorInfo

import scala.reflect.ClassTag
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.Encoder

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._

/**
  * 大数据报表
  */
class HbaseDataTransform extends TransformNewAPI[Positional] {

  /**
   * Supplies a Kryo-based Spark Encoder for any type that has a ClassTag, so Dataset conversions
   * in scope can resolve one implicitly.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
   * Set by open; process reads the params argument it is passed, not this field.
   */
  override var params: JMap[String, Object] = _

  override var transformChinese: String = "大数据报表"

  /**
   * Filled from TAOS_NAMESPACE in open (empty string when absent) and passed to both DevOps task
   * messages, so open must run before process.
   */
  var namespace: String = ""

  /**
   * process appends the yyyyMM of the statistics day to this prefix to form the returned table
   * name.
   */
  override var SINK_TABLE_NAME: String = "INTEGRATED_STATISTICS_"

  /**
    * 离线判定时长
    */
  private val OFF_LINE_DURATION = 5 * 60L

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  override def open(params: JMap[String, Object]): Unit = {
    this.params = params
    // A value under TAOS_NAMESPACE that is not a String fails the cast with ClassCastException.
    namespace = params.getOrDefault(GatherKeys.TAOS_NAMESPACE, "").asInstanceOf[String]
  }

  /**
   * Holds nothing to release; the MySQL connection and statement are opened and closed inside
   * process.
   */
  override def close(): Unit = {}

  /**
    * 创建redis连接池
    */
  def createRedisConn(params: JMap[String, Object]): Unit = {
    // Runs inside the RDD map, once per vehicle record on the executors; a missing parameter makes
    // require throw, which the per-vehicle catch counts as a failed vehicle.
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redisPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redisHosts != null, s"参数:redis.hosts不能为空.")
    require(redisPass != null, s"参数:redis.password不能为空.")
    require(host != null && !host.equals(""), s"参数:redis.host不能为空")
    RedisUtil.initConf(redisHosts, redisPass, host)
    RedisUtil.poolInit(host)
  }

  /**
    * 获取超速报警状态
    *
    * @param alarm 报警标识
    * @return 1 报警 0 未报警
    */
  private def getOverSpeedAlarm(alarm: java.lang.Long): String = {
    try {
      if (alarm == null) return "0"
      // Masks bit 1 (value 2) of the alarm word: alarm 6 (binary 110) gives 2, so "1"; alarm 5
      // (binary 101) gives 0, so "0".
      val status = (alarm & Math.pow(2, 1).toLong).toInt
      Converter.toBlank(if (status == 0) 0 else 1)
    } catch {
      case e: Exception =>
        // Any failure is treated as no alarm and reported as "0".
        e.printStackTrace()
        "0"
    }
  }

  /**
    * 设置初始定位时长
    */
  private def setPositionInfoTime(vtime: String,
                                  overSpeedAlarmStatus: String,
                                  speed: Double,
                                  sensorSpeed: Double,
                                  acc: String,
                                  pif: PositionInfoForm) = {
    // Travel needs acc "1" and positive speed; start and end are both vtime, so the first point
    // contributes no duration and the count starts at 1.
    if ("1".equals(acc) && speed > 0) {
      //初始化行驶时长(秒)
      pif.setTravelTimeStart(vtime)
      pif.setTravelTimeEnd(vtime)
      pif.setTravelTime(Converter.toDouble(Converter.getTimeDiffS(pif.getTravelTimeStart, pif.getTravelTimeEnd)))
      pif.setTravelTimes(1)
    } else {
      pif.setTravelTime(0.0)
      pif.setTravelTimes(0);
    }
    // With acc "0" or "1" exactly one of travel or stop is seeded; an acc value that is neither,
    // with positive speed, falls into both else branches and leaves both durations at zero.
    if ("0".equals(acc) || speed == 0) {
      //初始化停车时长(秒)
      pif.setDownTimeStart(vtime)
      pif.setDownTimeEnd(vtime)
      pif.setDownTime(Converter.toDouble(Converter.getTimeDiffS(pif.getDownTimeStart, pif.getDownTimeEnd)))
    } else {
      pif.setDownTime(0.0)
    }

    //初始化行驶时长(秒) 传感器
    if ("1".equals(acc) && sensorSpeed > 0) {
      pif.setSensorTravelTimeStart(vtime)
      pif.setSensorTravelTimeEnd(vtime)
      pif.setSensorTravelTime(Converter.getTimeDiffS(pif.getSensorTravelTimeStart, pif.getSensorTravelTimeEnd))
      pif.setSensorTravelTimes(1L)
    } else {
      pif.setSensorTravelTime(0L)
      pif.setSensorTravelTimes(0L)
    }
    if ("0".equals(acc) || sensorSpeed == 0) {
      //初始化停车时长(秒) 传感器
      pif.setSensorDownTimeStart(vtime)
      pif.setSensorDownTimeEnd(vtime)
      pif.setSensorDownTime(Converter.getTimeDiffS(pif.getSensorDownTimeStart, pif.getSensorDownTimeEnd))
    } else {
      pif.setSensorDownTime(0L)
    }

    // An overspeed first point counts as one overspeed and one alarm, and sets the status that
    // setAlarmStatus later compares against.
    if ("1".equals(overSpeedAlarmStatus)) {
      pif.setOverSpeedAlarmStatus("1")
      pif.setOverSpeedTimes(1)
      pif.setAlarmTimes(1)
    } else {
      pif.setOverSpeedTimes(0)
      pif.setAlarmTimes(0)
    }
  }

  /**
   * Builds the form from a vehicle's first point: start, end and last mileage are all the same
   * reading, so GPS, device and sensor mileage start at zero, and dayTime is the Unix time of
   * midnight of timeYmd.
   */
  private def addPositionInfoForm(vtimes: Long,
                                  vtime: String,
                                  overSpeedAlarmStatus: String,
                                  gpsMile: Double,
                                  speed: Double,
                                  acc: String,
                                  vehicleId: String,
                                  vehicleIdBytes: Array[Byte],
                                  plateNumber: String,
                                  timeYmd: String,
                                  sensorFlag: Boolean,
                                  sensorMile: Double,
                                  sensorSpeed: Double) = {
    //新增变量
    val pif = new PositionInfoForm
    //设置时间
    pif.setDayTime(Converter.toBigInteger(Converter.convertToUnixTimeStamp(timeYmd + " 00:00:00")))
    pif.setVehicleId(vehicleId)
    pif.setVehicleIdInHbase(vehicleIdBytes)
    //车牌号
    pif.setPlateNumber(plateNumber)
    //开始时间
    pif.setStartTime(vtime)
    //结束时间
    pif.setEndTime(vtime)
    //每天第一个位置点的GPS里程
    pif.setLastMileage(gpsMile + "")
    //每天第一个位置点的GPS里程
    pif.setStartMileage(gpsMile + "")
    //最后一个位置点的里程数
    pif.setEndMileage(gpsMile + "")
    //车辆首次在线时间
    pif.setFirstOnlineGpsTime(vtimes)
    //车辆最后在线时间
    pif.setLastGpsTime(vtimes)
    // 是否接入里程传感器
    pif.setSensorFlag(if (sensorFlag) 1 else 0)
    //每天第一个位置点的里程传感器里程
    pif.setSensorLastMile(sensorMile)
    //每天第一个位置点的里程传感器里程
    pif.setSensorStartMile(sensorMile)
    //每天最后一个位置点的里程传感器里程
    pif.setSensorEndMile(sensorMile)
    //初始化上线次数
    pif.setOnlineCount(1)
    // Records the first online session start; setOnlineInfo appends one entry for each later
    // session.
    pif.getFirstDataTime.add(Converter.convertUnixToDatetime(pif.getFirstOnlineGpsTime))
    pif.setGpsMile(Converter.toDouble(pif.getEndMileage) - Converter.toDouble(pif.getStartMileage))
    pif.setDeviceMile(Converter.toDouble(pif.getEndMileage) - Converter.toDouble(pif.getStartMileage))
    // 传感器里程
    pif.setSensorMile(pif.getSensorEndMile - pif.getSensorStartMile)
    // Seeding runs last so it sees the form's fields already set.
    setPositionInfoTime(vtime, overSpeedAlarmStatus, speed, sensorSpeed, acc, pif)

    pif
  }

  /**
    * gps设置结束时间,里程和时长
    */
  private def setGpsTime(vtime: String, gpsMile: Double, sensorMile: Double, pif: PositionInfoForm) = {
    // Called for every point after the first: mileage is the current cumulative reading minus the
    // first point's, e.g. start 1200.5 and current 1250.0 give 49.5 for both GPS and device
    // mileage.
    pif.setEndTime(vtime)
    pif.setEndMileage(gpsMile + "")
    pif.setSensorEndMile(sensorMile) //传感器里程
    val result = Converter.toDouble(pif.getEndMileage) - Converter.toDouble(pif.getStartMileage)
    pif.setGpsMile(result)
    pif.setDeviceMile(result)
    val sensorResult = pif.getSensorEndMile - pif.getSensorStartMile
    pif.setSensorMile(sensorResult) //传感器里程
    pif.setLastMileage(gpsMile + "")
    pif.setSensorLastMile(sensorMile) //传感器里程
  }

  /**
    * 设置超速报警状态和次数
    */
  private def setAlarmStatus(overSpeedAlarmStatus: String, timeYmd: String, pif: PositionInfoForm) = {
    // 超速报警状态
    if ("1".equals(overSpeedAlarmStatus) && "0".equals(pif.getOverSpeedAlarmStatus)) {
      // Counts only rising edges: statuses 0,1,1,0,1 add one at each 0 to 1 change, giving two
      // overspeeds, while repeated 1s add nothing.
      pif.setOverSpeedAlarmStatus("1")
      pif.setOverSpeedTimes(pif.getOverSpeedTimes() + 1)
      pif.setAlarmTimes(pif.getAlarmTimes() + 1)
    }
    // Clearing the status on a 0 point re-arms the rising-edge check.
    if ("0".equals(overSpeedAlarmStatus) && "1".equals(pif.getOverSpeedAlarmStatus)) {
      pif.setOverSpeedAlarmStatus("0")
    }
  }

  /**
    * 统计车辆运营耗时
    */
  private def setOnlineInfo(vTimes: Long, pif: PositionInfoForm) = {
    // Times are Unix seconds, compared with the 300-second offline threshold: last 1000 and now
    // 1400 (gap 400) start a new session without adding duration, while now 1100 adds 100 seconds
    // online.
    val lastTime = new BigDecimal(pif.getLastGpsTime)
    val nowTime = new BigDecimal(vTimes)
    // 间隔达到离线判定时长,计算为离线
    if (nowTime.subtract(lastTime).longValue() >= OFF_LINE_DURATION) {
      //上线次数加1
      pif.setOnlineCount(pif.getOnlineCount + 1)
      //记录本次上线时间
      pif.getFirstDataTime.add(Converter.convertUnixToDatetime(vTimes))
      //更新首次上线时间
      pif.setFirstOnlineGpsTime(vTimes)
    } else {
      //车辆在线时长
      pif.setOnlineDuration(pif.getOnlineDuration + (vTimes - pif.getLastGpsTime))
    }
    //更新车辆最后在线时间
    pif.setLastGpsTime(vTimes)
  }

  /**
    * 设置传感器速度 行车,停车
    */
  private def setSensorTravelOrStopToPositionInfoForm(positionData: JList[Positional], pif: PositionInfoForm) = {
    // The sensor pass (true) and the device pass (false) overwrite the per-point travel and
    // stop values seeded in setPositionInfoTime. Only the results from TravelStopUtil reach the
    // output.
    val travelList = TravelStopUtil.getDetailList(positionData, true)
    // 行驶
    saveTravelOrStopData(pif, travelList.filter(x => x.isTravelState), true, 0);

    // 停车
    saveTravelOrStopData(pif, travelList.filter(x => !x.isTravelState), true, 1);
  }

  /**
    * 设置设备速度 行车,停车
    */
  private def setDeviceTravelOrStopToPositionInfoForm(positionData: JList[Positional], pif: PositionInfoForm) = {
    // Device pass: TravelStopUtil gets false, and its travel and stop segments overwrite the
    // device travel and stop fields seeded per point.
    val travelList = TravelStopUtil.getDetailList(positionData, false)
    // 行驶
    saveTravelOrStopData(pif, travelList.filter(x => x.isTravelState), false, 0);

    // 停车
    saveTravelOrStopData(pif, travelList.filter(x => !x.isTravelState), false, 1);
  }

  /**
    * 存储行驶停车时长
    *
    * @param sensorFlag  是否为传感器数据
    * @param travelFlag  是否行驶 0：行驶 1：停车
    */
  private def saveTravelOrStopData(pif: PositionInfoForm, item: JList[TravelDetail], sensorFlag: Boolean, travelFlag: Integer) = {
    // TravelDetail times are in milliseconds; the sum is converted to seconds, e.g. 30,000,000 ms
    // plus 70,000,000 ms gives 100,000 s, which is then capped at one day (86400).
    val time = item.map((x: TravelDetail) => x.getTravelTime.doubleValue()).sum / 1000
    // The count is the number of segments; an empty list gives zero time, zero count and zero
    // mileage.
    val times = item.size()
    val totalMile = item.map((x: TravelDetail) => x.getTotalGpsMile).sum
    if (travelFlag == 0) {
      if (sensorFlag) {
        pif.setSensorTravelTimes(times.toLong)
        // Sensor durations are truncated to whole seconds as Long, while device durations below
        // stay Double.
        pif.setSensorTravelTime(if (time > 86400) 86400L else time.toLong)
        pif.setSensorTravelMile(totalMile)
      } else {
        pif.setTravelTimes(times)
        pif.setTravelTime(if (time > 86400) 86400.0 else time)
        pif.setTravelMile(totalMile)
      }
    } else {
      if(sensorFlag) {
        pif.setSensorDownTime(if (time > 86400) 86400L else time.toLong)
        pif.setSensorDownMile(totalMile)
        pif.setSensorDownTimes(times.toLong)
      } else {
        pif.setDownTime(if (time > 86400) 86400.0 else time)
        pif.setDownMile(totalMile)
        pif.setDownTimes(times)
      }
    }
  }

  /**
    * 复制属性
    */
  private def copyProperties(pi: IntegratedStatisticsInfo, pif: PositionInfoForm) = {
    // Copies counters as they are, then chooses the headline mileage and durations from the sensor
    // pass when sensorFlag is 1 and from the device pass otherwise.
    pi.setAlarmTimes(pif.getAlarmTimes)
    pi.setDayTime(Converter.toLong(pif.getDayTime))
    pi.setNightTravelMile(pif.getNightTravelMile)
    pi.setOverSpeedTimes(pif.getOverSpeedTimes)
    pi.setPlateNumber(Converter.toBlank(pif.getPlateNumber))
    // vid
    pi.setVehicleId(Converter.toBlank(pif.getVehicleId))
    pi.setVehicleIdInHbase(pif.getVehicleIdInHbase)
    // 每天第一条数据的时间
    pi.setFirstDataTime(pif.getFirstDataTime)
    // 当天车辆在线时长
    pi.setOnlineDuration(pif.getOnlineDuration)
    pi.setOnlineCount(pif.getOnlineCount)
    //如果接入里程传感器，总里程 = （行驶里程（传感器）+ 停车里程（传感器））
    if (Objects.equals(pif.getSensorFlag, 1)) {
      // Headline mileage is travel plus stop mileage rounded to two decimals through
      // DecimalFormat, e.g. 10.126 + 2.0 gives 12.126, stored as 12.13.
      pi.setGpsMile(Converter.toDouble(new DecimalFormat("0.00").format(pif.getSensorTravelMile + pif.getSensorDownMile)))
      pi.setTravelMile(pif.getSensorTravelMile)
      // The "0" pattern rounds durations to whole seconds before converting to Integer.
      pi.setTravelTime(Converter.toInteger(new DecimalFormat("0").format(pif.getSensorTravelTime)))
      pi.setTravelTimes(Converter.toInteger(pif.getSensorTravelTimes))
      pi.setDownMile(pif.getSensorDownMile)
      pi.setDownTime(Converter.toInteger(new DecimalFormat("0").format(pif.getSensorDownTime)))
      pi.setDownTimes(pif.getSensorDownTimes.intValue())
    } else {
      pi.setGpsMile(Converter.toDouble(new DecimalFormat("0.00").format(pif.getTravelMile + pif.getDownMile)))
      pi.setTravelMile(pif.getTravelMile)
      pi.setTravelTime(Converter.toInteger(new DecimalFormat("0").format(pif.getTravelTime)))
      pi.setTravelTimes(pif.getTravelTimes)
      pi.setDownMile(pif.getDownMile)
      pi.setDownTime(Converter.toInteger(new DecimalFormat("0").format(pif.getDownTime)))
      pi.setDownTimes(pif.getDownTimes)
    }
    pi.setSensorFlag(pif.getSensorFlag) //是否接入里程传感器
    // Device fields always come from the device pass, whatever the sensor flag, so for vehicles
    // without a sensor they match the headline fields.
    pi.setDeviceMile(pif.getDeviceMile)
    pi.setDeviceTravelMile(pif.getTravelMile)
    pi.setDeviceTravelTime(Converter.toLong(new DecimalFormat("0").format(pif.getTravelTime)))
    pi.setDeviceTravelTimes(Converter.toLong(pif.getTravelTimes))
    pi.setDeviceDownMile(pif.getDownMile)
    pi.setDeviceDownTime(Converter.toLong(new DecimalFormat("0").format(pif.getDownTime)))
    pi.setDeviceDownTimes(Converter.toLong(pif.getDownTimes))
    pi.setSensorMile(pif.getSensorMile)
    pi.setSensorTravelMile(pif.getSensorTravelMile)
    pi.setSensorTravelTime(pif.getSensorTravelTime)
    pi.setSensorTravelTimes(pif.getSensorTravelTimes)
    pi.setSensorDownMile(pif.getSensorDownMile)
    pi.setSensorDownTime(pif.getSensorDownTime)
    pi.setSensorDownTimes(pif.getSensorDownTimes)
  }

  /**
   * Returns null in place of an RDD of Puts together with the monthly table name; rows are written
   * to MySQL here, not returned.
   */
  def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: JMap[String, Object]): (RDD[Put], String) = {
    // 推送监控中心任务开始执行消息
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK,
      DevopsConstant.TASK_ID_A01005, namespace)

    // 记录异常数量
    var errorNum = 0

    // 转换时间
    val time = new DateTime()
      .plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy()
    // The statistics day is now minus SOURCE_ADVANCE_DAY days, floored to local midnight;
    // SOURCE_ADVANCE_DAY must be an Int or the cast fails.
    val monthStr = time.toString("yyyyMM")
    // Epoch seconds of that midnight, bound as the second insert parameter for every row.
    val day = time.getMillis / 1000

    // Counts vehicles that fail on the executors; its value is read on the driver only after
    // collect has run the map.
    val errorAcc = positionalRDD.sparkContext.longAccumulator
    val dataRDD = positionalRDD.map(vcIdData => {
      try {
        //创建redis连接池
        createRedisConn(params)

        // Stays null until the first point; a vehicle with no points keeps it null, so the later
        // setters throw and the vehicle is counted as an error.
        var pif: PositionInfoForm = null
        val vcId = vcIdData._1.toString
        val vcIdBytes = UuidUtils.getBytesFromUUID(vcIdData._1)
        // 是否接入里程传感器
        val sensorFlag = CommonUtil.checkHaveMileSensor(vcId)
        val res = new IntegratedStatisticsInfo()

        vcIdData._2._1.foreach(p => {
          val vtimes = p.getVtime
          var vtime = p.getVtimeStr
          val gpsMile = p.getGpsMile
          val speed = p.getSpeed
          val status = p.getStatus
          val plateNumber = p.getPlateNumber
          val sensorMile = p.getMileageTotal
          val sensorSpeed = p.getMileageSpeed
          // 超速报警状态
          var overSpeedAlarmStatus = getOverSpeedAlarm(p.getAlarm)
          var acc = "0"

          //状态位长度为32时,解析acc和超速报警状态
          if (Converter.toBlank(status).length == 32) {
            val accStatus = Converter.getStatus_TH(status)
            acc = Converter.toBlank(accStatus.get("acc"))
            overSpeedAlarmStatus = Converter.toBlank(accStatus.get("overSpeedAlarm"))
          }
          //状态位长度小于32时,只解析acc
          if (Converter.toBlank(status).length < 32) {
            acc = Converter.toBlank(Converter.getStatus(status).get("acc"))
          }
          // Takes the first 10 characters of the time string as the date part; a shorter string
          // throws and fails the whole vehicle.
          val timeYmd = vtime.substring(0, 10)
          // 第一个点
          if (pif == null) {
            pif = addPositionInfoForm(vtimes, vtime, overSpeedAlarmStatus, gpsMile, speed, acc,
              vcId, vcIdBytes, plateNumber, timeYmd, sensorFlag, sensorMile, sensorSpeed)
          } else {
            //设置结束时间,里程和时长
            setGpsTime(vtime, gpsMile, sensorMile, pif)

            //统计超速报警状态和次数
            setAlarmStatus(overSpeedAlarmStatus, timeYmd, pif)

            //统计车辆运营耗时
            setOnlineInfo(vtimes, pif)
          }
        })

        //统计行驶时长和停车时长
        var list = vcIdData._2._1.toList.asJava
        // The travel and stop passes use the filtered points, while mileage, alarm and online
        // counters above used all points.
        list = CommonUtil.positionalInfoAbnormalFilter(list)
        setSensorTravelOrStopToPositionInfoForm(list, pif)
        setDeviceTravelOrStopToPositionInfoForm(list, pif)
        // Must follow both passes, since copyProperties reads the travel and stop totals they
        // wrote.
        copyProperties(res, pif)

        //是否对异常的统计结果数据处理
        if (params.getOrDefault(GatherKeys.HANDLING_EXCEPTION_RESULT, java.lang.Boolean.FALSE).asInstanceOf[Boolean]) {
          //如果设备里程和行驶里程小于0，则置为0
          if (res.getDeviceDownMile < 0 || res.getDeviceTravelMile < 0) {
            // Resets by group: one negative part zeroes all three fields, e.g. device travel 5.0
            // and device stop -0.2 both become 0 along with device mileage.
            res.setDeviceDownMile(0.0)
            res.setDeviceTravelMile(0.0)
            res.setDeviceMile(0.0)
          }
          //如果总里程和行驶里程小于0，则置为0
          if (res.getDownMile < 0 || res.getTravelMile < 0) {
            res.setDownMile(0.0)
            res.setTravelMile(0.0)
            res.setGpsMile(0.0)
          }
          //如果传感器和行驶里程小于0，则置为0
          if (res.getSensorDownMile < 0 || res.getSensorTravelMile < 0) {
            res.setSensorDownMile(0.0)
            res.setSensorTravelMile(0.0)
            res.setSensorMile(0.0)
          }
          if (res.getNightTravelMile < 0) {
            res.setNightTravelMile(0.0)
          }
        }

        res
      } catch {
        case e: Exception =>
          errorAcc.add(1)
          log.error(vcIdData._1.toString + " 数据异常", e)
          // A failed vehicle becomes null and is dropped by the following filter, so it produces
          // no row.
          null
      }
    }).filter(_ != null)

    // Runs on the driver: collect brings every vehicle's row into driver memory before any insert.
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    // The month is substituted into the statement, so each month writes its own table; the 31
    // parameter indexes below must follow that statement's placeholder order.
    val sql = HbaseDataMysql.saveMysql.format(monthStr)
    val statement = conn.prepareStatement(sql)
    dataRDD.collect().foreach(v => {
      // A row whose binding fails is not added to the batch and is counted in errorNum; the next
      // row overwrites the partly set parameters.
      try {
        statement.setString(1, v.getVehicleId)
        statement.setLong(2, day)
        statement.setString(3, v.getPlateNumber)
        statement.setDouble(4, v.getGpsMile)
        statement.setInt(5, v.getTravelTime)
        statement.setInt(6, v.getDownTime)
        statement.setInt(7, v.getOverSpeedTimes)
        statement.setInt(8, v.getTravelTimes)
        statement.setInt(9, v.getAlarmTimes)
        statement.setDouble(10, v.getNightTravelMile)
        // Session start times are stored as one comma-joined string.
        statement.setString(11, Joiner.on(",").join(v.getFirstDataTime))
        statement.setLong(12, v.getOnlineDuration)
        statement.setInt(13, v.getOnlineCount)
        statement.setDouble(14, v.getTravelMile)
        statement.setDouble(15, v.getDownMile)
        statement.setInt(16, v.getDownTimes)
        statement.setInt(17, v.getSensorFlag)
        statement.setDouble(18, v.getDeviceMile)
        statement.setDouble(19, v.getDeviceTravelMile)
        statement.setLong(20, v.getDeviceTravelTime)
        statement.setLong(21, v.getDeviceTravelTimes)
        statement.setDouble(22, v.getDeviceDownMile)
        statement.setLong(23, v.getDeviceDownTime)
        statement.setLong(24, v.getDeviceDownTimes)
        statement.setDouble(25, v.getSensorMile)
        statement.setDouble(26, v.getSensorTravelMile)
        statement.setLong(27, v.getSensorTravelTime)
        statement.setLong(28, v.getSensorTravelTimes)
        statement.setDouble(29, v.getSensorDownMile)
        statement.setLong(30, v.getSensorDownTime)
        statement.setLong(31, v.getSensorDownTimes)
        statement.addBatch()
      } catch {
        case e: Exception =>
          errorNum = errorNum + 1
          log.error(transformChinese + "mysql存储异常:ID" + v.getVehicleId + ":异常原因：" + e)
      }
    })
    // The reported error count combines insert-binding failures with vehicles that failed on the
    // executors.
    errorNum += errorAcc.value.toInt
    // All collected rows go to MySQL in a single batch execution.
    statement.executeBatch()
    statement.close()
    conn.close()

    log.info("+++完成" + transformChinese + "统计")

    // 推送监控中心任务执行完成消息
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)

    (null, SINK_TABLE_NAME + monthStr)
  }
}
