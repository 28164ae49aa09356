/*
 * Loads one day's alarm records for each monitored vehicle as a Spark RDD. It reuses a named
 * persisted RDD when one for that day already exists. Otherwise load takes vehicle IDs from the
 * testId parameter or SourceUtils.loadVcid, queries TDengine in batches through getTDengineData
 * and unions the batches. It keeps only vehicles found in the broadcast monitor map, groups their
 * alarms sorted by start time, pairs them with their MonitorInfo, and persists the result under
 * the day's name so a later call can find it.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.redislabs.provider.redis.RedisContext
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys._
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.AlarmSourceEntity
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

class AlarmTDengineSourceAPI extends SourceNewAPI[AlarmSourceEntity] {
  /**
   * Supplies a Kryo encoder for any type with a ClassTag, which lets the Dataset map in
   * getTDengineData produce (UUID, AlarmSourceEntity) tuples without importing the session
   * implicits.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo(ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "报警alarm"
  var rContext: RedisContext = _

  def initRedisConf(sparkSession: SparkSession, params: java.util.Map[String, Object]): Unit = {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  /**
    * 获取报警数据缓存 或 tdEngine数据
    *
    * @param ss     SparkSession
    * @param params 配置参数
    * @return RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]
    */
  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))] = {
    initRedisConf(ss, params)
    //统计当天的报警数据
    val time = new DateTime().plusDays(-1 * params.get(SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val startTime = time.toString("yyyy-MM-dd HH:mm:ss")
    val endTime = time.plusDays(1).toString("yyyy-MM-dd HH:mm:ss")
    //缓存名称
    val alarmCacheName = s"alarmData_${time.toString("yyyyMMdd")}"
    //判断是否已缓存过数据
    val ds = ss.sparkContext.getPersistentRDDs
    // A second call for the same day finds the RDD persisted by the first call and returns it
    // without querying TDengine again.
    if (ds.exists { case (_, rdd) => alarmCacheName.equals(rdd.name) }) {
      log.info("已读取过当天报警数据。直接返回")
      ds.foreach(elem => println(s" key:${elem._1},value:${elem._2.name},type:${elem._2.getClass}"))
      ds.filter { case (_, rdd) => alarmCacheName.equals(rdd.name) }.
        values.head.asInstanceOf[RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]]
    } else {
      // testId is a comma-separated list of vehicle IDs; when it is absent or blank, null selects
      // the regular vehicle list from SourceUtils.loadVcid.
      val testIds: Seq[String] = if (!params.containsKey("testId") || params.get("testId").asInstanceOf[String].trim.isEmpty) null
      else params.get("testId").asInstanceOf[String].trim.split(",")
      val vcids = if (testIds == null) SourceUtils.loadVcid(ss, params)
      else ss.sparkContext.makeRDD(testIds, 1)
      if (vcids.isEmpty()) {
        log.info(s"时间:${time.toString("yyyy-MM-dd")}未再到要聚集的车辆ID")
        return ss.sparkContext.emptyRDD
      }
      var vcidCnt = vcids.count()
      log.info(s"*****redis监控vcid数量:$vcidCnt")
      if (vcidCnt == 0) {
        return ss.sparkContext.emptyRDD
      }
      // The monitor map is collected on the driver and broadcast, so each partition can look up a
      // vehicle's MonitorInfo locally.
      val monitorBroadCast = ss.sparkContext.broadcast(SourceUtils.getMonitorRDD(params, ss).collectAsMap())
      //TD 数据,分批次查询
      val maxNum = params.get("taos.dataSource.scanMaxNum").asInstanceOf[Int]
      var tdRdd = ss.sparkContext.emptyRDD[(UUID, AlarmSourceEntity)]
      // Builds a quoted, comma-separated ID list for each query; with 5 IDs and maxNum 2, three
      // queries run with 2, 2 and 1 IDs, and substring drops the trailing comma.
      val vids: java.lang.StringBuilder = new java.lang.StringBuilder;var num: Int = 0
      val vidArr = vcids.collect()
      for (i <- vidArr.indices) {
        vids.append("'").append(vidArr(i)).append("',")
        num = num + 1
        if (num >= maxNum || i == vidArr.length - 1) {
          val vidStr: String = vids.toString
          val rdd = getTDengineData(ss, params, startTime, endTime, vidStr.substring(0, vidStr.length - 1))
          tdRdd = tdRdd.union(rdd)
          vids.delete(0, vids.length)
          num = 0
        }
      }

      // Keys each record by (vehicle, MonitorInfo), drops records whose vehicle has no monitor
      // entry, and groups into vcidCnt/50+1 partitions, so 120 vehicles give 3.
      val alarmRDD = tdRdd.mapPartitions(p => {
        val map = monitorBroadCast.value
        p.map { f =>
          if (map.contains(f._1)) {
            ((f._1, map(f._1)), f._2)
          } else {
            null
          }
        }
      }).filter(_ != null).groupByKey((vcidCnt / 50).toInt + 1).map(r => (r._1._1, (r._2.toStream.sortBy(_.getAlarmStartTime).toIterable, r._1._2)))
        .persist(StorageLevel.DISK_ONLY_2).setName(alarmCacheName)

      if (alarmRDD.isEmpty()) {
        log.info(s"----已配置车辆信息的$sourceChinese" + s"数据量：${0}" + s",监控对象数量:${0}")
        return ss.sparkContext.emptyRDD
      }
      alarmRDD
    }
  }

  /**
    * 获取tDengine数据
    *
    * @param ss        SparkSession
    * @param params    参数
    * @param startTime 开始时间
    * @param endTime   结束时间
    * @param vcIds     车辆ID
    * @return RDD[(UUID, AlarmSourceEntity)] 报警数据
    */
  private def getTDengineData(ss: SparkSession, params: java.util.Map[String, Object], startTime: String, endTime: String,
                              vcIds: String): RDD[(UUID, AlarmSourceEntity)] = {
    val namespace = params.get("taos.nameSpace").asInstanceOf[String]
    val user = params.get("taos.username").asInstanceOf[String]
    val password = params.get("taos.password").asInstanceOf[String]
    // The configured URL is a format template filled with namespace, user and password in that
    // order.
    val url = params.get("taos.url").asInstanceOf[String].format(namespace, user, password)
    val jdbcProp = SourceUtils.initTDengineProp(params)
    // The query is wrapped in parentheses with alias t so ss.read.jdbc accepts it as a table;
    // max_speed and duration are renamed speed_top and du, the names read in the mapping below.
    var sql = "(SELECT monitor_id,alarm_start_time,alarm_type,monitor_name,speed,alarm_end_time," +
      "alarm_start_location,alarm_end_location,alarm_source,push_type,handle_status," +
      "`max_speed` speed_top,speed_limit,severity,`duration` du,handle_type " +
      "FROM alarm WHERE alarm_start_time >= '%s' AND alarm_start_time < '%s' AND monitor_id IN (%s))t"
    sql = sql.format(startTime, endTime, vcIds)
    val taosData = ss.read.jdbc(url, sql, jdbcProp)
    taosData.map(res => {
      val a = new AlarmSourceEntity
      // monitor_id must be a valid UUID string, or fromString throws and the task fails.
      val idUUID = UUID.fromString(res.getAs[String]("monitor_id"))
      a.setVehicleId(idUUID)
      // Timestamps are stored as epoch milliseconds.
      a.setAlarmStartTime(res.getAs[java.sql.Timestamp]("alarm_start_time").getTime)
      a.setAlarmType(res.getAs[Int]("alarm_type"))
      a.setPlateNum(res.getAs[String]("monitor_name"))
      a.setSpeed(res.getAs[Double]("speed"))
      a.setAlarmEndTime(res.getAs[java.sql.Timestamp]("alarm_end_time").getTime)
      a.setAlarmStartLocation(res.getAs[String]("alarm_start_location"))
      a.setAlarmEndLocation(res.getAs[String]("alarm_end_location"))
      a.setAlarmSouce(res.getAs[Int]("alarm_source"))
      a.setPushType(res.getAs[Int]("push_type"))
      a.setStatus(res.getAs[Int]("handle_status"))
      a.setMaxSpeed(res.getAs[Double]("speed_top"))
      a.setSpeedLimit(res.getAs[Double]("speed_limit"))
      a.setSeverity(res.getAs[Double]("severity"))
      a.setSpeedTime(res.getAs[Long]("du"))
      a.setHandleType(res.getAs[String]("handle_type"))
      (idUUID, a)
    }).rdd
  }
}
