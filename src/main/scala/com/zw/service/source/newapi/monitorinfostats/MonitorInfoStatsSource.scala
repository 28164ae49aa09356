/*
 * Builds one daily statistics row per monitor from that day's GPS points and alarms, and
 * batch-inserts the rows into a MySQL table named by month. load first sets the shared time field,
 * then gets the union of position and alarm data from SourceUtils and left-joins it onto the
 * monitor RDD. statsMonitorData maps each joined record to a MonitorStatsInfo, and saveData
 * collects the rows to the driver and writes them. Both later steps read time, so it must be set
 * before they run. load always returns an empty RDD.
 */
package com.zw.service.source.newapi.monitorinfostats

import java.math.BigDecimal
import java.{util => ju}

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{AlarmSourceEntity, MileStatsData, MonitorStatsInfo, Positional}
import com.zw.service.source.newapi.SourceUtils
import com.zw.util.OtherUtil
import org.apache.commons.collections4.queue.CircularFifoQueue
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag
import scala.util.control.Breaks.{break, breakable}

/**
  *  运维数据-->日常统计报表统计--日表统计 数据源
  *  车辆信息统计，日表
  */
class MonitorInfoStatsSource extends SourceNewAPI[Positional] {
  // 特殊类型需要增加此隐式参数
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A]

  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  override val sourceChinese: String = "车辆信息统计天表数据源"
  /**
   * Set by load from initTime(params); used as the row's day in seconds and as the yyyyMM table
   * suffix.
   */
  var time: DateTime = _

  /**
   * Alarm types counted as overspeed alarms in statsMonitorData.
   */
  private val overSpeedAlarm = List(1, 164, 76, 67, 74)
  /**
   * Alarm types whose getSpeedTime values are summed into the fatigue duration.
   */
  private val fatigueAlarm = List(2, 79)
  private val oneHundred = new BigDecimal("100")
  private val sinkTableName = "MONITOR_INFO_STATS_"

  /**
    * 统计过程：
    *     1、对全天GPS数据进行遍历，
    *     2、统计总里程数（刨除限值内的跳点，gps无变化点）
    *     3、定位统计（状态为可用/总数）
    *     4、漂移统计（连续3个点速度大于160km/h时纳入计数）
    * 入库：监控对象天表统计
    */
  override def load(ss: SparkSession, params: ju.Map[String, Object]):
  RDD[(ju.UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info("开始车辆信息统计（日表），MONITOR_INFO_STATS")
    try {
      // Assigned before any RDD work because the map closure and saveData both read it.
      time = initTime(params)
      val unionRdd: RDD[(ju.UUID, ((Iterable[Positional], MonitorInfo), Option[(Iterable[AlarmSourceEntity], MonitorInfo)]))]
      = SourceUtils.getUnionData(ss, params)
      val monitorRdd = SourceUtils.getMonitorRdd
      // With no monitor RDD, nothing is computed or saved, and load still returns an empty RDD.
      if (monitorRdd != null) {
        // The left outer join keeps every monitor, so a monitor with no positions or alarms still
        // gets a row holding only its descriptive fields.
        val statsRDD: RDD[MonitorStatsInfo] = statsMonitorData(monitorRdd.leftOuterJoin(unionRdd))
        saveData(statsRDD, params)
      }
    } catch {
      // Errors are logged and rethrown, so the run fails.
      case e: Exception =>
        log.error("车辆信息统计（日表）算法异常！", e)
        throw e
    }
    log.info("结束车辆信息统计（日表），MONITOR_INFO_STATS")
    // Results go straight to MySQL, so callers get an empty RDD.
    ss.sparkContext.emptyRDD
  }

  /**
    * 统计每个监控对象的各项运维数据
    *
    * @param unionRdd 车辆信息数据（含位置信息）, 车辆报警数据, 车辆信息
    *                 Iterable[Positional],                   （车辆位置信息数据）
    *                 MonitorInfo,                            （车辆信息对象）
    *                 Iterable[AlarmSourceEntity],            （车辆报警数据）
    * @return
    */
  private def statsMonitorData(unionRdd: RDD[(ju.UUID, (MonitorInfo, Option[((Iterable[Positional], MonitorInfo), Option[(Iterable[AlarmSourceEntity], MonitorInfo)])]))])
  : RDD[MonitorStatsInfo] = {

    // Capacity 3: offering a fourth speed evicts the oldest, so the size stays 3. Each further
    // consecutive point above 160 therefore counts one more drift. For speeds 170, 180, 190, 200
    // the count is 2.
    val driftQueue: CircularFifoQueue[Double] = new CircularFifoQueue[Double](3)

    val statsRdd: RDD[MonitorStatsInfo] = unionRdd.map(record => {
      // The queue is captured by the closure and reused for every record a task processes, so it
      // is emptied to stop one monitor's speeds from leaking into the next.
      driftQueue.clear()
      // record._2._1 is the monitor from the monitor RDD; record._2._2 is the optional joined
      // position and alarm data.
      val monitorInfo = record._2._1
      //车辆信息统计实体类
      val statsInfo = new MonitorStatsInfo
      //填充非计算类数据
      statsInfo.setDay(time.getMillis / 1000)
      statsInfo.setMonitorId(UuidUtils.getBytesFromStr(monitorInfo.getMonitorId))
      statsInfo.setMonitorIdStr(monitorInfo.getMonitorId)
      statsInfo.setMonitorName(monitorInfo.getMonitorName)
      statsInfo.setPlateColor(monitorInfo.getPlateColor)
      statsInfo.setGroupId(monitorInfo.getGroupId)
      statsInfo.setGroupName(monitorInfo.getGroupName)
      // When a source value is null, the entity keeps its default.
      if (monitorInfo.getAccessNetwork != null) {
        statsInfo.setAccessStatus(monitorInfo.getAccessNetwork)
      }
      if (monitorInfo.getIsStart != null) {
        statsInfo.setOperation(monitorInfo.getIsStart)
      }

      // A break here skips all counting and both rate calculations, so the row keeps only the
      // fields filled above.
      breakable({
        //保存GPS里程数据的工具实体类
        val mileStatsData = new MileStatsData
        //如果没有位置对象信息，则退出循环
        if (record._2._2.isEmpty) {
          break()
        }
        val posAlarmData = record._2._2.get
        if (posAlarmData._2.isDefined) {
          // Each matching alarm adds one to the overspeed count or adds its speed time divided by
          // 1000 to the fatigue duration.
          posAlarmData._2.get._1.filter(a => overSpeedAlarm.contains(a.getAlarmType) || fatigueAlarm.contains(a.getAlarmType))
            .foreach(a => {
              //超速报警数量
              if (overSpeedAlarm.contains(a.getAlarmType)) {
                statsInfo.setOverSpeedNum(statsInfo.getOverSpeedNum + 1)
              }
              //疲劳驾驶时长（秒）
              if (fatigueAlarm.contains(a.getAlarmType)) {
                statsInfo.setFatigueDuration(statsInfo.getFatigueDuration + (a.getSpeedTime / 1000))
              }
            }
            )
        }
        posAlarmData._1._1
          .foreach(p => {
            // This inner breakable acts as a per-point continue. The point has already been
            // counted before any break, and a skipped point leaves the last valid coordinates
            // unchanged. The next distance is then measured from the previous valid point.
            breakable({
              //位置数据总数
              statsInfo.setPositionalNum(statsInfo.getPositionalNum + 1)
              //如果是定位数据，定位数据数+1
              if (ju.Objects.equals(p.getInvalid, 1)) {
                //修改上线状态
                statsInfo.setUplineStatus(1)
                //定位数据数
                statsInfo.setPositionalPassNum(statsInfo.getPositionalPassNum + 1)
              }
              //超速的点，进行漂移计算
              var speed: Double = 0
              if (p.getSpeed != null) {
                speed = p.getSpeed.doubleValue()
              }
              // A speed of 160 or less, or a null speed read as 0, resets the run of consecutive
              // high-speed points.
              if (speed > 160) {
                driftQueue.offer(speed)
              } else {
                driftQueue.clear()
              }
              if (driftQueue.size() == 3) {
                //漂移次数+1
                statsInfo.setDriftNum(statsInfo.getDriftNum + 1)
              }
              //如果经纬度有数据丢失，则结束
              if (p.getLongtitude == null || p.getLatitude == null) {
                break()
              }
              //里程计算
              val longitude = p.getLongtitude.doubleValue()
              val latitude = p.getLatitude.doubleValue()
              //或者经纬度有字面量0，则直接结束循环
              if (longitude != 0 && latitude != 0) {
                // The first valid point only seeds the previous position; no distance is added for
                // it.
                if (mileStatsData.getLastLongitude == null) {
                  //如果上个正常的GPS点对象没有被赋值，则给该GPS点对象赋值成为初始点，不做里程计算
                  mileStatsData.setLastLongitude(longitude)
                  mileStatsData.setLastLatitude(latitude)

                } else {
                  //如果，上一个正常点的经纬度被赋了，则开始计算
                  var mile: Double = OtherUtil.getDistance(longitude, latitude, mileStatsData.getLastLongitude, mileStatsData.getLastLatitude)
                  //里程数保留两位小数，以四舍五入保存
                  mile = new BigDecimal(mile.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
                  //先判断里程在不在正常点内，小于2000
                  if (mile < 2000) {
                    // Below 2000, a segment counts toward both full and total mileage and resets
                    // the middle-point run. From 2000 to 10000, it counts toward both only while
                    // fewer than 5 such segments have come in a row; after that, only toward
                    // total. Above 10000, it counts only toward total. For six consecutive 3000
                    // segments, the first five reach full mileage and the sixth does not.
                    statsInfo.setTrackTotalMileFull(statsInfo.getTrackTotalMileFull + mile)
                    //累计车辆行驶总里程（有效里程）
                    statsInfo.setTrackTotalMile(statsInfo.getTrackTotalMile + mile)
                    //从正常点恢复到正常点，连续中间点累计数量设置为0
                    mileStatsData.setContinueMiddlePoint(0)
                  }
                  else if (mile >= 2000 && mile <= 10000) {
                    //累计连续优化中间点，小于5的时候，里程有效
                    if (mileStatsData.getContinueMiddlePoint < 5) {
                      // In the branch below, the counter is not increased or reset, so it stays at
                      // 5 until a segment falls outside the 2000–10000 band.
                      statsInfo.setTrackTotalMileFull(statsInfo.getTrackTotalMileFull + mile)
                      //累计车辆行驶总里程（有效里程）
                      statsInfo.setTrackTotalMile(statsInfo.getTrackTotalMile + mile)
                      //连续中间点累计数量+1
                      mileStatsData.setContinueMiddlePoint(mileStatsData.getContinueMiddlePoint + 1)
                    } else {
                      //累计车辆行驶总里程，连续中间点达到5个时不累计完整里程
                      statsInfo.setTrackTotalMile(statsInfo.getTrackTotalMile + mile)
                    }
                  }
                  else {
                    //累计车辆行驶总里程（有效里程）
                    statsInfo.setTrackTotalMile(statsInfo.getTrackTotalMile + mile)
                    //连续中间点累计数量设置为0
                    mileStatsData.setContinueMiddlePoint(0)
                  }
                  //上个gps点经纬度赋值
                  mileStatsData.setLastLongitude(longitude)
                  // Reached from all three bands, so the next distance is always taken from this
                  // point.
                  mileStatsData.setLastLatitude(latitude)
                }
              } else {
                //如果有字面量0，跳出此次循环
                break()
              }
            })
          })
        //如果总里程数等于0，则轨迹完整率也为0
        if (statsInfo.getTrackTotalMile == 0) {
          // This guard avoids dividing by zero when no distance was added.
          statsInfo.setTrackFullRate(0.0)
        } else {
          //轨迹完整率=完整里程/总里程*100
          val mile = new BigDecimal(statsInfo.getTrackTotalMile.toString)
          val fullMile = new BigDecimal(statsInfo.getTrackTotalMileFull.toString)
          // Rounding mode 4 is half-up, to four decimals before scaling. For example, full 750
          // over total 1000 gives 0.7500, then 75.00.
          val mileRate = fullMile.divide(mile, 4, 4).multiply(oneHundred)
          statsInfo.setTrackFullRate(mileRate.doubleValue()) //轨迹完整率
        }
        //定位率=有效点/总上传GPS点
        val totalP = new BigDecimal(statsInfo.getPositionalNum.toString)
        val passP = new BigDecimal(statsInfo.getPositionalPassNum.toString)
        // Same rounding as the track rate. For example, 80 located points out of 100 gives 80.00.
        val passRate = passP.divide(totalP, 4, 4).multiply(oneHundred)
        statsInfo.setPositionalPassRate(passRate.doubleValue())
      })
      statsInfo
    })
    statsRdd
  }

  /**
    * 将车辆数据统计的最终结果保存数据库
    */
  private def saveData(monitorStatsInfo: RDD[MonitorStatsInfo],
                       params: ju.Map[String, Object]): Unit = {

    if (monitorStatsInfo != null) {
      // The suffix is substituted into the SQL template, so each month's rows go to that month's
      // table.
      val tableSuffix = time.toString("yyyyMM")
      val conn = SourceUtils.getMysqlConn(params).getConnection
      val sql = MonitorInfoStatsSql.saveMysql.format(tableSuffix)
      val statement = conn.prepareStatement(sql)

      // collect pulls every row to the driver. Parameters are bound in the template's column
      // order. A row that throws while binding is logged and not added to the batch.
      monitorStatsInfo.collect.foreach(v => {
        try {
          statement.setLong(1, v.getDay)
          statement.setString(2, v.getMonitorIdStr)
          statement.setString(3, v.getMonitorName)
          statement.setInt(4, v.getPlateColor)
          statement.setString(5, v.getGroupId)
          statement.setString(6, v.getGroupName)
          statement.setInt(7, v.getAccessStatus)
          statement.setInt(8, v.getOperation)
          statement.setInt(9, v.getUplineStatus)
          statement.setDouble(10, v.getTrackTotalMile)
          statement.setDouble(11, v.getTrackTotalMileFull)
          statement.setDouble(12, v.getTrackFullRate)
          statement.setInt(13, v.getPositionalNum)
          statement.setInt(14, v.getPositionalPassNum)
          statement.setDouble(15, v.getPositionalPassRate)
          statement.setInt(16, v.getDriftNum)
          statement.setInt(17, v.getOverSpeedNum)
          statement.setLong(18, v.getFatigueDuration)
          statement.addBatch()
        } catch {
          case e: Exception =>
            log.error(s"${this.sourceChinese}mysql存储异常:ID${v.getMonitorIdStr}:异常原因：$e")
        }
      })
      // The whole batch runs in one call. The statement and connection are then closed, but only
      // if that call returns normally.
      statement.executeBatch
      statement.close()
      conn.close()
    }
  }

}
