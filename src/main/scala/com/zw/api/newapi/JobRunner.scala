/*
 * Runs one batch job. It reads the JSON settings file and builds a Spark session from the file's
 * spark.* and Redis settings. It then creates the named source by reflection and loads one RDD
 * from it. Each named transform is opened, processed and closed over that same RDD, in argument
 * order. Rows that a transform returns go through one HBase sink that all the transforms share.
 * The session is stopped in finally, even when a step throws.
 */
package com.zw.api.newapi

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import com.alibaba.fastjson.JSON
import com.zw.conf.GatherKeys
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.util.RedisUtil
import org.apache.spark.sql.SparkSession
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
 * Starts one job: JobRunner <settings.json> <source class> [<transform class>...].
 * The source loads the day; each transform processes it, and rows it hands back go to HBase.
 */
object JobRunner {
  private val log = LoggerFactory.getLogger(this.getClass)

  def main(args: Array[String]): Unit = {
    // With exactly two arguments the source still loads and the sink still opens and closes, but
    // nothing is written.
    require(args.length >= 2, "usage: JobRunner <settings.json> <source class> [<transform class>...]")
    run(args)
  }

  def run(args: Array[String]): Unit = {
    // The parsed JSON is copied into a plain HashMap, and that one map is passed to the source,
    // the sink and every transform.
    val params = new java.util.HashMap[String, Object](
      JSON.parseObject(new String(Files.readAllBytes(Paths.get(args(0))), StandardCharsets.UTF_8)))
    val builder = SparkSession.builder().appName(args(1))
    // Settings named spark.* (spark.master among them) go to Spark as they are.
    params.asScala.filter(_._1.startsWith("spark.")).foreach(p => builder.config(p._1, p._2.toString))
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    if (redisHosts != null) {
      // Only the first host sets Spark's Redis settings: "h1:6379,h2" gives host h1 and port 6379.
      // RedisUtil still receives the whole list.
      val address = redisHosts.split(",")(0).trim.split(":")
      builder.config("spark.redis.host", address(0))
      if (address.length > 1) builder.config("spark.redis.port", address(1))
      val password = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
      if (password != null && password.nonEmpty) builder.config("spark.redis.auth", password)
      RedisUtil.initConf(redisHosts, password, params.get(GatherKeys.REDIS_HOST).asInstanceOf[String])
    }
    val ss = builder.getOrCreate()
    try {
      // The source and transform classes need a no-argument constructor. A wrong class name, or a
      // class of the wrong type, fails here.
      val source = Class.forName(args(1)).getDeclaredConstructor().newInstance().asInstanceOf[SourceNewAPI[Any]]
      val rdd = source.load(ss, params)
      val sink = new HBaseSink
      sink.open(params)
      args.drop(2).foreach(name => {
        val transform = Class.forName(name).getDeclaredConstructor().newInstance().asInstanceOf[TransformNewAPI[Any]]
        transform.open(params)
        val (rows, table) = transform.process(rdd, params)
        if (rows != null) {
          sink.write(rows, table)
        }
        transform.close()
        log.info(s"$name done, table: $table")
      })
      sink.close()
    } finally {
      ss.stop()
    }
  }
}
