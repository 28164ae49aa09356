package com.zw.service.source.newapi

import java.util.{Properties, UUID}

import com.alibaba.fastjson.{JSON, JSONObject}
import com.mysql.cj.jdbc.MysqlDataSource
import com.redislabs.provider.redis._
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{AlarmSourceEntity, PlatformConnectInfo, Positional}
import com.zw.service.util.RedisUtil
import javax.sql.DataSource
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import redis.clients.jedis.ScanParams

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
 * Access to MySQL, TDengine and Redis for the sources and transforms.
 *
 * Redis: db 10 holds one hash per monitor id (the monitor's profile); db 0 holds the hash PLAT_LAST_CONNECT_KEY whose
 * fields are "<platformId>_<linkType>" and whose values are the last link record as JSON.
 */
object SourceUtils {
  private val log = LoggerFactory.getLogger(this.getClass)
  private val MONITOR_DB = 10
  val PLAT_LAST_CONNECT_KEY = "plat_connect_last"
  private val dataSources = new java.util.concurrent.ConcurrentHashMap[String, DataSource]()
  @volatile private var monitorRdd: RDD[(UUID, MonitorInfo)] = _

  /**
   * One DataSource per MySQL url, reused across calls; its connections autocommit.
   */
  def getMysqlConn(params: java.util.Map[String, Object]): DataSource = {
    dataSources.computeIfAbsent(params.get("mysql.url").asInstanceOf[String], url => {
      val ds = new MysqlDataSource
      ds.setUrl(url)
      ds.setUser(params.get("mysql.username").asInstanceOf[String])
      ds.setPassword(params.get("mysql.password").asInstanceOf[String])
      ds
    })
  }

  def initMysqlProp(params: java.util.Map[String, Object]): Properties = {
    val prop = new Properties
    prop.setProperty("user", params.get("mysql.username").asInstanceOf[String])
    prop.setProperty("password", params.get("mysql.password").asInstanceOf[String])
    prop.setProperty("driver", "com.mysql.cj.jdbc.Driver")
    prop
  }

  /**
   * The user and password are part of taos.url; only the driver class is set here.
   */
  def initTDengineProp(params: java.util.Map[String, Object]): Properties = {
    val prop = new Properties
    prop.setProperty("driver", params.getOrDefault(GatherKeys.TAOS_DRIVER, "com.taosdata.jdbc.TSDBDriver").toString)
    prop
  }

  private def initRedis(params: java.util.Map[String, Object]): Unit = {
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    RedisUtil.initConf(params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String], params.get(GatherKeys.REDIS_PWD).asInstanceOf[String], host)
    RedisUtil.poolInit(host)
  }

  private def redisMonitorIds(params: java.util.Map[String, Object]): Seq[String] = {
    initRedis(params)
    val jedis = RedisUtil.getResource(MONITOR_DB)
    try {
      val ids = new ArrayBuffer[String]
      var cursor = ScanParams.SCAN_POINTER_START
      do {
        val page = jedis.scan(cursor)
        ids ++= page.getResult.asScala
        cursor = page.getCursor
      } while (cursor != ScanParams.SCAN_POINTER_START)
      ids
    } finally jedis.close()
  }

  /**
   * The monitor ids to aggregate: those in Redis, plus zw_m_config's vehicles when READ_VCID_FROM_MYSQL is true.
   */
  def loadVcid(ss: SparkSession, params: java.util.Map[String, Object]): RDD[String] = {
    var ids = redisMonitorIds(params)
    if (params.getOrDefault(GatherKeys.READ_VCID_FROM_MYSQL, java.lang.Boolean.FALSE).asInstanceOf[Boolean]) {
      val conn = getMysqlConn(params).getConnection
      try {
        val rs = conn.prepareStatement("SELECT vehicle_id FROM zw_m_config WHERE flag = 1").executeQuery()
        while (rs.next()) ids :+= rs.getString(1)
      } finally conn.close()
    }
    ss.sparkContext.makeRDD(ids.distinct, 1)
  }

  /**
   * Each monitor's info from its profile hash in Redis db 10, keyed by its UUID.
   */
  def getMonitorRDD(params: java.util.Map[String, Object], ss: SparkSession): RDD[(UUID, MonitorInfo)] = {
    val ids = redisMonitorIds(params)
    val jedis = RedisUtil.getResource(MONITOR_DB)
    val monitors = try ids.map(id => {
      val fields = new JSONObject(new java.util.HashMap[String, Object](jedis.hgetAll(id)))
      fields.put("groupId", fields.get(ConfKeys.REDIS_10_ORG_ID))
      fields.put("monitorId", id)
      (UUID.fromString(id), fields.toJavaObject(classOf[MonitorInfo]))
    }) finally jedis.close()
    monitorRdd = ss.sparkContext.makeRDD(monitors)
    monitorRdd
  }

  /**
   * The monitors the last getMonitorRDD built, or null.
   */
  def getMonitorRdd(): RDD[(UUID, MonitorInfo)] = monitorRdd

  /**
   * The day's positions per monitor, as PositionalTDengineSourceAPI loads them.
   */
  def getPositionalData(ss: SparkSession, params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] =
    new PositionalTDengineSourceAPI().load(ss, params)

  /**
   * The day's positions per monitor with the day's alarms, if any.
   */
  def getUnionData(ss: SparkSession, params: java.util.Map[String, Object]): RDD[(UUID, ((Iterable[Positional], MonitorInfo), Option[(Iterable[AlarmSourceEntity], MonitorInfo)]))] =
    getPositionalData(ss, params).leftOuterJoin(new AlarmTDengineSourceAPI().load(ss, params))

  /**
   * Each platform link's last record before the statistics day, connected ones only, keyed "<platformId>_<linkType>".
   */
  def getLastPlatConnect(params: java.util.Map[String, Object], rContext: RedisContext): Map[String, PlatformConnectInfo] = {
    val dayStart = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy().getMillis / 1000
    val links = rContext.fromRedisHash(Array(PLAT_LAST_CONNECT_KEY)).collect()
      .map(f => (f._1, JSON.parseObject(f._2, classOf[PlatformConnectInfo])))
      .filter(f => f._2.getLinkStatus != 0 && f._2.getLinkTime < dayStart).toMap
    log.info(s"platform links connected before the day: ${links.size}")
    links
  }
}
