package com.zw.api.newapi

import java.util.UUID

import com.zw.platform.domain.basicinfo.MonitorInfo
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD

/**
 * A transform turns a source's data into statistics. It returns the rows for HBase (or null) with their table name.
 */
trait TransformNewAPI[T] extends Serializable {
  var params: java.util.Map[String, Object]
  var transformChinese: String
  var SINK_TABLE_NAME: String

  def open(params: java.util.Map[String, Object]): Unit

  def process(rdd: RDD[(UUID, (Iterable[T], MonitorInfo))], params: java.util.Map[String, Object]): (RDD[Put], String)

  def close(): Unit
}
