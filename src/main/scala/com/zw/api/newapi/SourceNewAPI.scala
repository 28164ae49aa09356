package com.zw.api.newapi

import java.util.UUID

import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.PhType
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.hbase.client.Result
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime

/**
 * A source loads one day of data, keyed by monitor id, with the monitor's info.
 */
trait SourceNewAPI[T] extends Serializable {
  val sourceChinese: String

  def load(ss: SparkSession, params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[T], MonitorInfo))]

  /**
   * Local midnight SOURCE_ADVANCE_DAY days back (1 gives yesterday 00:00:00).
   */
  def initTime(params: java.util.Map[String, Object]): DateTime =
    new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()

  /**
   * Reads a Phoenix-typed cell of the default column family "0" into the setter; an absent cell leaves it unset.
   */
  def setAttribute[V](result: Result, setter: V => Unit, qualifier: Array[Byte], phType: PhType): Unit = {
    val value = result.getValue("0".getBytes, qualifier)
    if (value != null) {
      setter(PhTypeUtil.toObject(value, phType).asInstanceOf[V])
    }
  }
}
