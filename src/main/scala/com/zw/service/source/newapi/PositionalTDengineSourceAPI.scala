/*
 * Loads one day of positional records from TDengine over JDBC and pairs each monitor's time-sorted
 * records with its monitor info. load first works out the day from the advance-day parameter. If a
 * persisted RDD already carries that day's cache name, it returns that RDD. Otherwise it gathers
 * vehicle IDs, queries TDengine in batches through getTDengineData and unions the results. It then
 * drops IDs absent from the broadcast monitor map, groups the rest and persists the result under
 * the cache name. The rContext and time fields are overwritten on each uncached load.
 */
package com.zw.service.source.newapi

import java.sql.Timestamp
import java.util
import java.util.UUID
import java.util.UUID.fromString

import com.redislabs.provider.redis._
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.Positional
import com.zw.service.source.newapi.SourceUtils.{getMonitorRDD, loadVcid}
import com.zw.platform.util.common.UuidUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.json.JSONArray
import org.slf4j.LoggerFactory

class PositionalTDengineSourceAPI extends SourceNewAPI[Positional] {
  /**
   * Supplies the Encoder that the Dataset map in getTDengineData needs for its (UUID, Positional)
   * tuples, serialising them with Kryo.
   */
  implicit def kryoEncoder[A](implicit ct: reflect.ClassTag[A]): org.apache.spark.sql.Encoder[A] = org.apache.spark.sql.Encoders.kryo[A](ct)
  private val log = LoggerFactory.getLogger(this.getClass)
  override val sourceChinese: String = "位置相关离线"
  /**
   * Null until initRedisConf runs, which load does only on the uncached path.
   */
  var rContext: RedisContext = _
  /**
   * Set at the start of load and replaced by initTime on the uncached path, so it may differ from
   * the day used for the cache name.
   */
  var time: DateTime = _

  def initRedisConf(sparkSession:SparkSession): Unit ={
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  val TABLE_POSITIONAL = "POSITIONAL"

  /**
   * 从TDengine读取当天位置数据，再与监控对象信息配对
   *
   * @param ss     SparkSession
   * @param params 运行参数
   * @return 车辆定位信息RDD，key车辆ID, value： 位置数据Iterable, 监控对象信息
   */
  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    // Floors "now minus SOURCE_ADVANCE_DAY days" to midnight; an advance of 1 gives midnight at
    // the start of yesterday.
    time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    log.info(s"+++${sourceChinese}数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")
    // The day's date in yyyyMMdd is appended, so each day gets its own cache key.
    val positionalCacheName = "positionalData_" + time.toString("yyyyMMdd")
    // Persisted RDDs are matched by name; a hit is the RDD named at the end of the uncached path,
    // returned without querying TDengine.
    if (ss.sparkContext.getPersistentRDDs.exists(f => positionalCacheName.equals(f._2.name))) {
      log.info(s"已读取过当天位置数据。直接返回")
      ss.sparkContext.getPersistentRDDs.filter(f => positionalCacheName.equals(f._2.name)).values
        .toList.head
        .asInstanceOf[RDD[(UUID, (Iterable[Positional], MonitorInfo))]]
    } else {
      log.info(s"未读取过当天位置数据。查询TDengine")
      initRedisConf(ss)
      // From here on, time is the value initTime returns; positionalCacheName keeps the earlier
      // day.
      time = initTime(params)
      // Defaults to midnight of time; a non-null startTime parameter overrides it.
      var startTime = time.toString("yyyy-MM-dd HH:mm:ss")
      val start = params.get("startTime").asInstanceOf[String]
      if (start != null) {
        startTime = start
      }
      // Defaults to the next midnight, making a one-day half-open range because the query uses ts
      // >= start and ts < end.
      var endTime = time.plusDays(1).toString("yyyy-MM-dd HH:mm:ss")
      val end = params.get("endTime").asInstanceOf[String]
      if (end != null) {
        endTime = end
      }
      // A non-blank testId such as "a,b" replaces the loaded IDs with those two trimmed-list
      // entries in a single-partition RDD.
      val testIds: Seq[String] = if (params.containsKey("testId") && params.get("testId").asInstanceOf[String].trim.length > 0)
        params.get("testId").asInstanceOf[String].trim.split(",")
      else null
      val vcIds = if (testIds == null) loadVcid(ss, params) else ss.sparkContext.makeRDD(testIds, 1)

      // isEmpty runs a small Spark job, so an empty ID set returns before any count or monitor
      // lookup.
      if (vcIds.isEmpty()) {
        log.info("时间:" + time.toString("yyyy-MM-dd") + "未找到要聚集的车辆ID")
        return ss.sparkContext.emptyRDD
      }
      // 显示redis或mysql中设备的数量,便于核对
      val vcidsCnt = vcIds.count()
      showVcIdCnt(params, vcidsCnt)
      if (vcidsCnt == 0L) {
        return ss.sparkContext.emptyRDD
      }

      // The monitor map is collected to the driver and broadcast so every partition can look IDs
      // up locally.
      val monitorRDD = getMonitorRDD(params,ss)
      // 监控对象信息广播变量
      val monitorBroadCast = ss.sparkContext.broadcast(monitorRDD.collectAsMap())
      // 获取车辆编号集合,自动生成以逗号分隔的字符串
      val maxNum = params.get("taos.dataSource.scanMaxNum").asInstanceOf[Int]
      // Accumulates one JDBC-backed RDD per batch via union.
      var taosRdd = ss.sparkContext.emptyRDD[(UUID, Positional)]
      val vids: java.lang.StringBuilder = new java.lang.StringBuilder()
      var num = 0
      val vidArr = vcIds.collect()
      // Batches IDs: with 5 IDs and scanMaxNum 2, queries go out for 2, 2 and then 1 ID; a maxNum
      // of 0 or less sends one ID per query.
      for (i <- vidArr.indices) {
        vids.append(quoteLiteral(vidArr(i))).append(",")
        num = num + 1
        // taos.dataSource.scanMaxNum个查一次，最后一次不够taos.dataSource.scanMaxNum也数也查一次
        if (num >= maxNum || i == vidArr.length - 1) {
          val vidStr = vids.toString()
          // Drops the trailing comma left by the append loop.
          val rdd = getTDengineData(ss, params, startTime, endTime, vidStr.substring(0, vidStr.length - 1))
          taosRdd = taosRdd.union(rdd)
          // Clears the buffer so the next batch starts with no IDs.
          vids.delete(0, vids.length)
          num = 0
        }
      }

      // 排除不在监控对象信息中的车辆
      val positionalRDD = taosRdd.mapPartitions(p => {
        val monitorMap = monitorBroadCast.value
        // Records whose ID has no monitor entry become null and are filtered out; the key carries
        // the monitor info so it survives grouping.
        p.map(f => if (monitorMap.contains(f._1)) ((f._1, monitorMap(f._1)), f._2) else null)
      }).filter(_ != null).groupByKey((vcidsCnt / 50).intValue() + 1) //用于初始化的分区数可能会超出 Int 类型的最大值 ，但分区数不应该超出 Int 类型的最大值
        .map(r => (r._1._1, (r._2.toStream.sortBy(p => p.getVtime).toIterable, r._1._2))).persist(StorageLevel.DISK_ONLY_2).setName(positionalCacheName)
      // isEmpty forces the first computation of the persisted RDD.
      if (positionalRDD.isEmpty()) {
        log.info(s"----已配置车辆信息的${sourceChinese}数据量：0,监控对象数量:0")
        return ss.sparkContext.emptyRDD
      } else {
        positionalRDD
      }
    }
  }

  private def showVcIdCnt(params: util.Map[String, Object], vcidsCnt: Long) = {
    // The flag defaults to false, so the count is logged as Redis-only unless it is explicitly
    // set.
    if (params.getOrDefault(GatherKeys.READ_VCID_FROM_MYSQL, java.lang.Boolean.FALSE).asInstanceOf[Boolean]) {
      log.info(s"*****redis+mysql监控vcid数量:$vcidsCnt")
    }
    else {
      log.info(s"*****redis监控vcid数量:$vcidsCnt")
    }
  }

  // 将值转为带单引号的字符串常量
  private def quoteLiteral(value: String): String =
    "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

  // 按时间范围和车辆ID从TDengine的gps表读取位置数据
  private def getTDengineData(ss: SparkSession, params: util.Map[String, Object], startTime: String, endTime: String, vcIds: String) = {
    // The namespace, user and password fill the URL template's format placeholders in that order.
    val namespace = params.get("taos.nameSpace").asInstanceOf[String]
    val user = params.get("taos.username").asInstanceOf[String]
    val password = params.get("taos.password").asInstanceOf[String]
    val url = params.get("taos.url").asInstanceOf[String].format(namespace,user,password)
    val jdbcProp = SourceUtils.initTDengineProp(params)
    // Wrapped in parentheses with alias t because Spark's jdbc reader places this text in a FROM
    // clause.
    var sql = "(SELECT ts,monitor_id,monitor_name,status,alarm,lon,lat,alt," +
      "dir,speed,mileage,address,invalid,metrics,metrics_values," +
      "group_name,org_id,city,province,vehicle_type,original_lon,original_lat,location_status,work_status " +
      "FROM gps WHERE ts >= %s AND ts < %s AND monitor_id IN (%s))t"
    // Start and end are quoted here, while the ID list arrives already quoted by load.
    sql = sql.format(quoteLiteral(startTime), quoteLiteral(endTime), vcIds)
    val taosData = ss.read.jdbc(url, sql, jdbcProp)
    taosData.map(
      res => {
        val p = new Positional
        // vtime is whole seconds: a timestamp of 1500 ms becomes 1.
        p.setVtime(res.getAs[Timestamp]("ts").getTime / 1000)
        p.setVtimeStr(res.getAs[Timestamp]("ts").toString)
        p.setId(res.getAs[String]("monitor_id"))
        // The vehicle ID bytes are derived from the same monitor_id string that later becomes the
        // UUID key.
        p.setVehicleId(UuidUtils.getBytesFromStr(p.getId))
        p.setPlateNumber(res.getAs[String]("monitor_name"))
        p.setStatus(res.getAs[Long]("status"))
        p.setAlarm(res.getAs[Long]("alarm"))
        p.setLongtitude(res.getAs[Double]("lon"))
        p.setLatitude(res.getAs[Double]("lat"))
        p.setHeight(res.getAs[Double]("alt"))
        p.setAngle(res.getAs[Double]("dir"))
        p.setSpeed(res.getAs[Double]("speed"))
        p.setGpsMile(res.getAs[Double]("mileage"))
        p.setFormattedAddress(res.getAs[String]("address"))
        p.setInvalid(res.getAs[Int]("invalid"))
        val groupNames = res.getAs[String]("group_name")
        if (groupNames != null) {
          // Removes brackets and single quotes, so "['a','b']" becomes "a,b".
          p.setAssignmentName(groupNames.replaceAll("[\\[\\]']", ""))
        }
        p.setGroupId(res.getAs[String]("org_id"))
        p.setReserve(res.getAs[String]("city"))
        p.setProvince(res.getAs[String]("province"))
        p.setVehicleType(res.getAs[String]("vehicle_type"))
        p.setOriginalLongtitude(res.getAs[Double]("original_lon"))
        p.setOriginalLatitude(res.getAs[Double]("original_lat"))
        p.setLocationStatus(res.getAs[Int]("location_status"))
        p.setWorkStatus(res.getAs[String]("work_status"))
        val metrics = res.getAs[String]("metrics")
        val metricsValues = res.getAs[String]("metrics_values")
        // metrics and metrics_values are parallel JSON arrays paired by index; null metrics skips
        // them all.
        if (metrics != null) {
          val metricsArr = new JSONArray(metrics)
          // Newlines are stripped from the values text before it is parsed.
          val metricsValuesArr = new JSONArray(metricsValues.replaceAll("\n", ""))
          // If the two arrays differ in length, no metric is applied at all.
          if (metricsArr.length() == metricsValuesArr.length()) {
            for (i <- 0 until metricsArr.length()) {
              metricsArr.get(i) match {
                case "SATELLITE_NUMBER" => p.setSatelliteNumber(metricsValuesArr.get(i).toString)
                case "TOTAL_OILWEAR_ONE" => p.setTotalOilwearOne(metricsValuesArr.get(i).toString)
                case "OIL_TANK_TEMPERATURE_ONE" => p.setOiltankTemperatureOne(metricsValuesArr.get(i).toString)
                case "FUEL_AMOUNT_ONE" => p.setFuelAmountOne(metricsValuesArr.get(i).toString)
                case "FUEL_SPILL_ONE" => p.setFuelSpillOne(metricsValuesArr.get(i).toString)
                case "OIL_TANK_ONE" => p.setOilTankOne(metricsValuesArr.get(i).toString)
                case "TOTAL_OILWEAR_TWO" => p.setTotalOilwearTwo(metricsValuesArr.get(i).toString)
                case "OIL_TANK_TEMPERATURE_TWO" => p.setOiltankTemperatureTwo(metricsValuesArr.get(i).toString)
                case "FUEL_AMOUNT_TWO" => p.setFuelAmountTwo(metricsValuesArr.get(i).toString)
                case "FUEL_SPILL_TWO" => p.setFuelSpillTwo(metricsValuesArr.get(i).toString)
                case "OIL_TANK_TWO" => p.setOilTankTwo(metricsValuesArr.get(i).toString)
                // These numeric conversions throw NumberFormatException on non-numeric text, which
                // fails the mapping task.
                case "MILEAGE_SPEED" => p.setMileageSpeed(metricsValuesArr.get(i).toString.toDouble)
                case "MILEAGE_TOTAL" => p.setMileageTotal(metricsValuesArr.get(i).toString.toDouble)
                case "WORK_INSPECTION_METHOD_ONE" => p.setWorkInspectionMethodOne(metricsValuesArr.get(i).toString.toInt)
                case "WORKING_POSITION_ONE" => p.setWorkingPositionOne(metricsValuesArr.get(i).toString.toInt)
                case "CONTINUE_TIME_ONE" => p.setContinueTimeOne(metricsValuesArr.get(i).toString.toLong)
                case "FLUCTUATE_VALUE_ONE" => p.setFluctuateValueOne(metricsValuesArr.get(i).toString.toDouble)
                case "CHECK_DATA_ONE" => p.setCheckDataOne(metricsValuesArr.get(i).toString.toDouble)
                case "WORK_INSPECTION_METHOD_TWO" => p.setWorkInspectionMethodTwo(metricsValuesArr.get(i).toString.toInt)
                case "WORKING_POSITION_TWO" => p.setWorkingPositionTwo(metricsValuesArr.get(i).toString.toInt)
                case "CONTINUE_TIME_TWO" => p.setContinueTimeTwo(metricsValuesArr.get(i).toString.toLong)
                case "FLUCTUATE_VALUE_TWO" => p.setFluctuateValueTwo(metricsValuesArr.get(i).toString.toDouble)
                case "CHECK_DATA_TWO" => p.setCheckDataTwo(metricsValuesArr.get(i).toString.toDouble)
                case "OBD_OBJ" => p.setObdObj(metricsValuesArr.get(i).toString)
                // Unrecognised metric names are ignored.
                case _ =>
              }
            }
          }
        }
        (fromString(p.getId), p)
      }
    ).rdd
  }

}
