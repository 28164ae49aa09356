/*
 * Deletes one time slot of rows from the zw_s_orgnization_alarms MySQL table and yields no
 * records. load derives the start time from params, issues the delete over a fresh connection,
 * then returns an empty RDD.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.redislabs.provider.redis.RedisContext
import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.Positional
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

/**
  * @Description 删除mysql当天所有统计表数据
  */
class DeleteMysqlDataSource extends SourceNewAPI[Positional] {

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "删除mysql当天所有统计表数据"
  /**
    * redis数据库连接配置
    */
  var rContext: RedisContext = _

  /**
    * 起始数据的时间
    */
  var time: DateTime = _

  override def load(ss: SparkSession, params: util.Map[String, AnyRef]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {

    log.info(s"+++开始$sourceChinese")
    // Also stored in the time field, so it is available after load.
    time = initTime(params) //初始化起始时间

    val connection = SourceUtils.getMysqlConn(params).getConnection
    val statement = connection.createStatement
    // Converts to whole seconds by truncating division, e.g. 1500 ms gives 1.
    val handleTime = time.getMillis / 1000
    // 删除统计表当天数据
    statement.execute(s"delete from zw_s_orgnization_alarms where time = '$handleTime' ")

    statement.close()
    connection.close()

    log.info(s"+++已完成$sourceChinese")

    // No data is produced; callers receive an empty RDD.
    ss.sparkContext.emptyRDD
  }

}
