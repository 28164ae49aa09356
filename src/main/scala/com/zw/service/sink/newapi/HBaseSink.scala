/*
 * Calls go open, then any number of write calls, then close. Each write opens its own HBase
 * connection in the calling JVM, pulls the RDD's rows there and puts them into the namespaced
 * table.
 */
package com.zw.service.sink.newapi

import com.zw.conf.GatherKeys
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{ConnectionFactory, Put}
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.apache.spark.rdd.RDD

import scala.collection.JavaConverters._

/**
 * Writes a transform's rows to HBase. open only prepares the configuration (every "hbase.*" setting); a connection is
 * opened only when rows are written.
 */
class HBaseSink extends Serializable {
  /**
   * This field is transient, so write needs open to have run in the same JVM.
   */
  @transient private var conf: Configuration = _
  private var nameSpace: String = _

  def open(params: java.util.Map[String, Object]): Unit = {
    conf = HBaseConfiguration.create()
    params.asScala.filter(_._1.startsWith("hbase.")).foreach(p => conf.set(p._1, String.valueOf(p._2)))
    // A missing namespace key gives the default namespace.
    nameSpace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "default").toString
  }

  def write(rows: RDD[Put], tableName: String): Unit = {
    val connection = ConnectionFactory.createConnection(conf)
    val table = connection.getTable(TableName.valueOf(nameSpace, tableName))
    // toLocalIterator fetches one partition at a time. Puts go in batches of 1000, so 2500 rows
    // give batches of 1000, 1000 and 500.
    try rows.toLocalIterator.grouped(1000).foreach(batch => table.put(batch.asJava))
    finally {
      table.close()
      connection.close()
    }
  }

  def close(): Unit = {
    // Call open again before the next write.
    conf = null
  }
}
