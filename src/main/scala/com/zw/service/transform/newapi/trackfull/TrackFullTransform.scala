/*
 * Computes, for each monitored object, how complete its track is, and writes the results to three
 * MySQL tables: per-segment detail, monthly per object, and monthly per group. process joins the
 * monitor records with each object's positions and sorts the positions by time.
 * calculationTrackFullRate then splits each track into alternating continuous and missing
 * segments, summing distances for each. Back on the driver, process collects the segments and
 * batches them into the detail table. It then sums them per object and per group for the month
 * tables, with the day's columns chosen from the statistics date. Errors are counted and sent with
 * the task's end message.
 */
package com.zw.service.transform.newapi.trackfull

import java.math.BigDecimal
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.DevopsConstant.{MESSAGE_TYPE_TASK, TASK_ID_A01011}
import com.zw.conf.GatherKeys._
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.conf.ConfKeys.REDIS_10_ORG_ID
import com.zw.service.entity.{MileStatsData, Positional, TrackFullData}
import com.zw.service.source.newapi.SourceUtils._
import com.zw.service.util.DevOpsUtil.{pushEndTaskMessage, pushStartTaskMessage}
import com.zw.util.OtherUtil.getDistance
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
  * 程序功能：监控对象轨迹完整率统计（日）
  */
class TrackFullTransform extends TransformNewAPI[Positional] {

  override var params: java.util.Map[String, Object] = _
  override var transformChinese: String = "轨迹完整率统计报表"
  override var SINK_TABLE_NAME: String = _
  var MONITOR_SINK_TABLE_NAME = "MONITOR_TRACK_DETAIL"        //写入监控对象综合报表
  var MONITOR_MONTH_SINK_TABLE_NAME = "MONITOR_TRACK_MONTH"   //写入监控对象月统计表
  var GROUP_MONTH_SINK_TABLE_NAME = "GROUP_TRACK_MONTH"       //写入企业月统计表
  var namespace: String = ""
  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Must run before process, because namespace, which is read here and defaults to "", is passed
   * to both task messages.
   */
  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(TAOS_NAMESPACE,"").asInstanceOf[String]
  }

  override def close(): Unit = {

  }

  //按相邻两点间距离把轨迹切分为完整段与缺失段：小于2000为连续，2000到10000之间最多连续5个点视为连续，其余视为缺失
  private def calculationTrackFullRate(positionals: java.util.List[Positional], monitorInfo: MonitorInfo): java.util.ArrayList[TrackFullData] = {
    val trackFullDataList = new java.util.ArrayList[TrackFullData]()
    var trackFullData: TrackFullData = new TrackFullData(monitorInfo)
    val mileStatsData: MileStatsData = new MileStatsData()
    val lastIndex = positionals.size() - 1
    for (i <- 0 to lastIndex) {
      val p = positionals.get(i)
      if (p.getLongtitude != null && p.getLatitude != null) {
        val longitude = p.getLongtitude.toDouble
        val latitude = p.getLatitude.toDouble
        if (longitude != 0.0 && latitude != 0.0) {
          // The first valid point only seeds the previous-point state; no distance is counted for
          // it.
          if (mileStatsData.getLastLongitude == null){
            mileStatsData.setLastLongitude(longitude)
            mileStatsData.setLastLatitude(latitude)
            mileStatsData.setLastTime(p.getVtime)
            mileStatsData.setLastLocation(p.getFormattedAddress)
          }else{
            var mile: Double = getDistance(longitude, latitude, mileStatsData.getLastLongitude, mileStatsData.getLastLatitude)
            // Rounds to two decimals through the string form, so 1234.565 becomes 1234.57 instead
            // of picking up binary-fraction error.
            mile = new BigDecimal(mile.toString).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
            val continueStatus = mileStatsData.getContinueStatus
            if (mile < 2000){
              if (continueStatus != null && continueStatus == 1){
                trackFullDataList.add(trackFullData)
                trackFullData = new TrackFullData(monitorInfo)
              }
              mileStatsData.setContinueStatus(0)
              trackFullData.setTrackTotalMileFull(trackFullData.getTrackTotalMileFull+mile)
              trackFullData.setTrackTotalMile(trackFullData.getTrackTotalMile+mile)
              mileStatsData.setContinueMiddlePoint(0)
            }else if(2000 <= mile && mile <= 10000){
              if (mileStatsData.getContinueMiddlePoint < 5){
                if (continueStatus != null && continueStatus == 1){
                  trackFullDataList.add(trackFullData)
                  trackFullData = new TrackFullData(monitorInfo)
                }
                mileStatsData.setContinueStatus(0)
                trackFullData.setTrackTotalMileFull(trackFullData.getTrackTotalMileFull+mile)
                trackFullData.setTrackTotalMile(trackFullData.getTrackTotalMile+mile)
                mileStatsData.setContinueMiddlePoint(mileStatsData.getContinueMiddlePoint+1)
              }else{
                if (continueStatus != null && continueStatus == 0){
                  trackFullDataList.add(trackFullData)
                  trackFullData = new TrackFullData(monitorInfo)
                }
                  mileStatsData.setContinueStatus(1)
                  trackFullData.setTrackTotalMile(trackFullData.getTrackTotalMile+mile)
              }
            }else{
              if (continueStatus != null && continueStatus == 0){
                trackFullDataList.add(trackFullData)
                trackFullData = new TrackFullData(monitorInfo)
              }
              mileStatsData.setContinueStatus(1)
              trackFullData.setTrackTotalMile(trackFullData.getTrackTotalMile+mile)
              mileStatsData.setContinueMiddlePoint(0)
            }
            // A segment opened at the last point gets no start time. The check before the final
            // add therefore drops it, even though its distance was already summed.
            if (i != lastIndex && trackFullData.getStartTime == null){
              trackFullData.setStartTime(mileStatsData.getLastTime)
              trackFullData.setStartLocation(mileStatsData.getLastLocation)
            }
            trackFullData.setEndTime(p.getVtime)
            trackFullData.setEndLocation(p.getFormattedAddress)
            mileStatsData.setLastLongitude(longitude)
            mileStatsData.setLastLatitude(latitude)
            mileStatsData.setLastTime(p.getVtime)
            mileStatsData.setLastLocation(p.getFormattedAddress)
          }
        }
      }
    }
    // Earlier segments are stored when the status flips. Only the final open segment is stored here,
    // also when the last point has no valid coordinate.
    if (trackFullData.getStartTime != null)
      trackFullDataList.add(trackFullData)
    return trackFullDataList
  }

  //自定义kryo
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  def process(positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: java.util.Map[String, Object]): (RDD[Put], String) = {

    //获取任务监控实体，并推送任务开始执行消息
    val taskEntity = pushStartTaskMessage(MESSAGE_TYPE_TASK, TASK_ID_A01011,namespace)
    var errorNum = 0

    //获取时间
    val time = new DateTime().plusDays(-1 * params.get(SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // Joda pattern "d" is the unpadded day of the month, so the 7th gives the column names DAY7F
    // and DAY7T, which are placed into the month SQL templates.
    val dayF = "DAY" + time.toString("d") + "F"
    val dayT = "DAY" + time.toString("d") + "T"
    // First day of that month at midnight, in epoch seconds. It is the month key for both month
    // tables.
    val monthTime = time.dayOfMonth().withMinimumValue().getMillis / 1000

    val monitorRdd: RDD[(UUID, MonitorInfo)] = getMonitorRdd
    // An inner join, so objects missing from either side are dropped. The MonitorInfo used
    // afterwards comes from getMonitorRdd, not the one carried in the position tuple.
    val unionRdd: RDD[(UUID, (MonitorInfo, (Iterable[Positional], MonitorInfo)))] = monitorRdd.join(positionalRDD)

    val errorAcc = positionalRDD.sparkContext.longAccumulator
    // Any exception for one object is counted in errorAcc and the row becomes null, then is
    // filtered out, so one bad track does not fail the job.
    val outRDD = unionRdd.map(vcIdData => {
      try {
        val monitorInfo: MonitorInfo = vcIdData._2._1
        val vcId = vcIdData._1
        val pList: java.util.List[Positional] = vcIdData._2._2._1.toList.sortBy(_.getVtime).asJava
        val trackFullData: java.util.ArrayList[TrackFullData] = calculationTrackFullRate(pList, monitorInfo)
        (vcId.toString, monitorInfo.getGroupId, trackFullData, monitorInfo)
      } catch {
        case ex: Exception => {
          errorAcc.add(1)
          log.error(s"${vcIdData._1.toString} 数据异常", ex)
          null
        }
      }
    }).filter(_ != null)

    /**
      * 写入监控对象综合报表
      */
    val conn = getMysqlConn(params).getConnection()
    val sql1 = TrackFullSql.monitorSql
    val statement1 = conn.prepareStatement(sql1)
    // Objects with no group id, monitor name or group name are left out of the detail table only.
    // The monitor month table below still includes them.
    outRDD.filter(x=>{
      val monitorInfo = x._4
      if(monitorInfo.getGroupId == null){
        log.error(s""" ${transformChinese}统计，vehicleId：${x._1}未在redis数据库找到字段：${REDIS_10_ORG_ID}的配置。""")
        false
      }else if(monitorInfo.getMonitorName == null || monitorInfo.getGroupName ==null){
        log.error(s"""${transformChinese}统计，vehicleId：${x._1}未在redis数据库找到字段：MONITOR_NAME 或者字段：GROUP_NAME 的配置。""")
        false
      }else true
    }).flatMap(_._3.asScala).collect().foreach(t => {
      try {
        statement1.setLong(1, t.getStartTime)
        statement1.setString(2, t.getMonitorId)
        statement1.setLong(3, t.getEndTime)
        statement1.setString(4, t.getMonitorName)
        statement1.setString(5, t.getGroupName)
        statement1.setString(6, t.getPlateColor)
        statement1.setString(7, t.getVehicleType)
        statement1.setString(8, t.getStartLocation)
        statement1.setString(9, t.getEndLocation)
        // Segment sums are divided by 1000 and rounded half-up to two decimals before being
        // written; the same conversion is used for both month tables.
        val fullMile =new BigDecimal(t.getTrackTotalMileFull.toString).divide(new BigDecimal("1000")).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()
        val totalMile = new BigDecimal(t.getTrackTotalMile.toString).divide(new BigDecimal("1000")).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()
        statement1.setDouble(10,fullMile)
        statement1.setDouble(11, totalMile)
        statement1.addBatch()
      } catch {
        case e: Exception =>
          errorNum += 1
          log.error(transformChinese + "监控对象明细统计异常:" + "ID" + t.getMonitorId + ":异常原因：" + e)
      }
    })
    // Reads the accumulator only after collect above has run the mapping, so the count reflects
    // the evaluated rows.
    errorNum += errorAcc.value.toInt
    statement1.executeBatch()
    statement1.close()

    /**
      * 写入监控对象月统计表
      */
    val sql2 = TrackFullSql.monitorMonthSql.format(dayF,dayT,dayF,dayF,dayT,dayT)
    val statement2 = conn.prepareStatement(sql2)
    // Per object, the full and total miles of all its segments are summed. For example, segments
    // 4500/4500 and 0/12000 give 4500 full and 16500 total.
    val monitorMonthRdd = outRDD.map(x => (x._1, x._2, x._3.asScala.map(_.getTrackTotalMileFull).sum, x._3.asScala.map(_.getTrackTotalMile).sum , x._4))
    monitorMonthRdd.collect().foreach(v => {
      try {
        val m = v._5
        statement2.setLong(1,monthTime)
        statement2.setString(2,v._1)
        statement2.setString(3,m.getMonitorName)
        statement2.setString(4,m.getGroupId)
        statement2.setString(5,m.getGroupName)
        statement2.setString(6,m.getPlateColorName)
        statement2.setString(7,m.getVehicleType)

        val fullMile =new BigDecimal(v._3.toString).divide(new BigDecimal("1000")).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()
        val totalMile = new BigDecimal(v._4.toString).divide(new BigDecimal("1000")).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()
        statement2.setDouble(8,fullMile)
        statement2.setDouble(9,totalMile)
        statement2.addBatch()
      } catch {
        case e: Exception =>
          errorNum += 1
          log.error(transformChinese + "监控对象月统计异常，监控对象ID：" + v._1 + ":异常原因:" + e)
      }
    })
    statement2.executeBatch()
    statement2.close()

    /**
      * 写入企业月统计表
      */
    val sql3 = TrackFullSql.groupMonthSql.format(dayF,dayT,dayF,dayF,dayT,dayT)
    val statement3 = conn.prepareStatement(sql3)
    // Groups per-object monthly sums by group id and adds them up. The MonitorInfo of the last
    // member only supplies the group name, which all members share through that id.
    monitorMonthRdd.filter(_._2 != null).groupBy(_._2).map(v=>(v._1,v._2.map(_._3).sum,v._2.map(_._4).sum,v._2.map(_._5).last)).collect().foreach(v =>{
     try{
       val m = v._4
       statement3.setLong(1,monthTime)
       statement3.setString(2,v._1)
       statement3.setString(3,m.getGroupName)

       val fullMile =new BigDecimal(v._2.toString).divide(new BigDecimal("1000")).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()
       val totalMile = new BigDecimal(v._3.toString).divide(new BigDecimal("1000")).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()
       statement3.setDouble(4,fullMile)
       statement3.setDouble(5,totalMile)
       statement3.addBatch()
     }catch {
       case e: Exception =>
         errorNum += 1
         log.error(transformChinese + "企业月统计异常，企业ID：" + v._1 + " :异常原因:" + e)
     }
    })
    statement3.executeBatch()
    statement3.close()

    conn.close()

    //推送统计结束消息
    pushEndTaskMessage(taskEntity, MESSAGE_TYPE_TASK,errorNum,namespace)
    log.info(s"+++完成${transformChinese}统计")
    (null,null)
  }
}
