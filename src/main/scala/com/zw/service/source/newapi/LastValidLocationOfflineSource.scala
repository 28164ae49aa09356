/*
 * Loads each monitored object's last valid location for one day from a MySQL table into a Spark
 * RDD keyed by vehicle UUID, where each value pairs the grouped positions with their monitor info.
 * The one-argument load delegates with beforeDay 0. The other load sets the shared time field and
 * queries rows by day. It turns each row into a Positional and MonitorInfo pair via getRdd, then
 * parallelizes, groups and persists the pairs. loadLastPositiionalData builds the same pair from
 * an HBase Result.
 */
package com.zw.service.source.newapi

import java.sql.Connection
import java.util

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{PhType, Positional}
import org.apache.hadoop.hbase.client.Result
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class LastValidLocationOfflineSource extends SourceNewAPI[Positional] {

  /**
   * Gives a Kryo-based Spark Encoder for any type that has a ClassTag in implicit scope.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
    * 日志对象
    */
  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  /**
   * Column family used only by the HBase reads in loadLastPositiionalData.
   */
  private val COL_FAMILY: Array[Byte] = "0".getBytes
  /**
    * 中文名称
    */
  override val sourceChinese: String = "两客一危-最后在线位置（离线计算）"
  /**
    * 表名称
    */
  val inputTableName: String = "LAST_VALID_LOCATION_OFFLINE"
  private val COL_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes()
  private val COL_LAST_LOCATION: Array[Byte] = "LAST_LOCATION".getBytes()
  private val COL_LAST_TIME: Array[Byte] = "LAST_TIME".getBytes()
  private val COL_LAST_SPEED: Array[Byte] = "LAST_SPEED".getBytes()

  /**
   * Overwritten by every load call, so it holds the day of the most recent load.
   */
  var time: DateTime = _

  /**
    * 车辆id，(位置信息,监控对象信息)
    *
    */
  override def load(sparkSession: SparkSession,
                    params: java.util.Map[String, Object]): RDD[(java.util.UUID, (Iterable[Positional], MonitorInfo))] = {

    // A beforeDay of 0 keeps the day returned by initTime unchanged.
    load(0, sparkSession, params)
  }

  def load(beforeDay: Int, ss: SparkSession,
           params: java.util.Map[String, Object]): RDD[(java.util.UUID, (Iterable[Positional], MonitorInfo))] = {
    time = initTime(params)
    // Moves the day backwards, e.g. beforeDay 2 gives the day two days before initTime.
    time = time.plusDays(-1 * beforeDay)
    log.info(s"+++$sourceChinese" + "离线数据处理:" + time.toString("yyyy-MM-dd HH:mm:ss"))

    val conn: Connection = SourceUtils.getMysqlConn(params).getConnection
    val statement = conn.createStatement
    val sql = "SELECT MONITOR_ID,MONITOR_NAME,LAST_LOCATION,LAST_TIME,LAST_SPEED FROM LAST_VALID_LOCATION_OFFLINE WHERE DAY = %d"
    // DAY is matched in epoch seconds, e.g. 1,000,000,000,000 ms becomes 1,000,000,000.
    val result = statement.executeQuery(sql.format(time.getMillis / 1000))

    val rowList: util.ArrayList[(Positional, MonitorInfo)] = new util.ArrayList[(Positional, MonitorInfo)]()
    // All rows are read into driver memory; the finally block closes the statement and connection
    // even if a row fails to parse.
    try {
      while (result.next()) {
        rowList.add(getRdd(result))
      }
    } finally {
      statement.close()
      conn.close()
    }

    // Grouping is keyed on the UUID and MonitorInfo together, then reshaped to a UUID key. The
    // result is persisted on disk with two replicas because it is counted twice and then returned.
    val lastLocationRDD: RDD[(util.UUID, (Iterable[Positional], MonitorInfo))] = ss.sparkContext
      .parallelize(rowList.asScala)
      .map(m => ((UuidUtils.getUUIDFromBytes(m._1.getVehicleId), m._2), m._1)).filter(x => x != null)
      .groupByKey()
      .map(r => (r._1._1, // 车辆ID
        (r._2, r._1._2))) // 位置信息,监控对象信息
      .persist(StorageLevel.DISK_ONLY_2)
      .setName("join")

    // Both counts below use reduce, which throws on an empty RDD, so the empty case returns early.
    if (lastLocationRDD.isEmpty()) {
      log.info(s"----$sourceChinese" + "数据量：0")
      return ss.sparkContext.emptyRDD[(util.UUID, (Iterable[Positional], MonitorInfo))]
    }

    // allCount counts all positions, while vehicleCount counts grouped keys.
    val allCount = lastLocationRDD.flatMapValues(f => f._1).map(_ => 1L).reduce(_ + _)
    val vehicleCount = lastLocationRDD.map(_ => 1L).reduce(_ + _)
    log.info(s"----$sourceChinese" + s"数据量：$allCount,监控对象数量:$vehicleCount")
    lastLocationRDD
  }

  private def getRdd(result: java.sql.ResultSet): (Positional, MonitorInfo) = {
    val monitorId = result.getString("MONITOR_ID")
    val monitorName = result.getString("MONITOR_NAME")
    val lastLocation = result.getString("LAST_LOCATION")
    // JDBC getLong yields 0 when LAST_TIME is SQL NULL.
    val lastTime = result.getLong("LAST_TIME")
    val lastSpeed = result.getString("LAST_SPEED")
    val pos: Positional = new Positional()
    val monitorInfo: MonitorInfo = new MonitorInfo()

    pos.setVehicleId(UuidUtils.getBytesFromStr(monitorId))
    pos.setVtime(lastTime)
    if (lastSpeed != null) {
      pos.setSpeed(lastSpeed.toDouble)
    }
    if (lastLocation != null) {
      // LAST_LOCATION is "longitude,latitude", e.g. "116.4,39.9" gives longitude 116.4 and
      // latitude 39.9. A value without a comma throws.
      val location = lastLocation.split(",")
      pos.setLongtitude(location(0).toDouble)
      pos.setLatitude(location(1).toDouble)
    }

    monitorInfo.setMonitorId(monitorId)
    monitorInfo.setMonitorName(monitorName)

    (pos, monitorInfo)
  }

  /**
    * 加载车辆最后静态信息数据
    *
    * @param result hbase表数据
    */
  def loadLastPositiionalData(result: Result): (Positional, MonitorInfo) = {
    val pos: Positional = new Positional()
    val monitorInfo = new MonitorInfo
    // Skips the first 8 bytes of the row key; the rest are the monitor id bytes.
    val monitorId = result.getRow.slice(8, Int.MaxValue)
    monitorInfo.setMonitorId(UuidUtils.getUUIDFromBytes(monitorId).toString)
    pos.setVehicleId(monitorId)
    setAttribute(result, monitorInfo.setMonitorName, COL_MONITOR_NAME, PhType.VARCHAR)
    setAttribute(result, pos.setVtime, COL_LAST_TIME, PhType.BIGINT)
    setAttribute(result, pos.setSpeed, COL_LAST_SPEED, PhType.VARCHAR)
    // Same "longitude,latitude" text format as the MySQL column parsed in getRdd.
    val lastLoc = result.getValue(COL_FAMILY, COL_LAST_LOCATION)
    if (lastLoc != null) {
      val lonlac = Bytes.toString(lastLoc).split(",")
      pos.setLongtitude(lonlac(0).toDouble)
      pos.setLatitude(lonlac(1).toDouble)
    }
    (pos, monitorInfo)
  }
}
