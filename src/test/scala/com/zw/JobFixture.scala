package com.zw

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import java.sql.DriverManager

import com.alibaba.fastjson.JSON
import com.zw.api.newapi.JobRunner
import org.joda.time.DateTime
import redis.clients.jedis.{Jedis, Protocol}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
 * The shared test fixture: the statistics day (yesterday, as the shipped settings say), a few monitors in Redis, a day
 * of positions and alarms in the TDengine stand-in and the MySQL rows the jobs read, all from
 * src/test/resources/fixture (tdengine*.sql, mysql*.sql, redis*.txt). Placeholders: ${D} the day (yyyy-MM-dd), ${PD}
 * the day before, ${DS}/${DMS} its start in epoch seconds/milliseconds, ${M} its month (yyyyMM).
 * Loaded once per JVM; MySQL tables are emptied first.
 */
object JobFixture {
  val settings = "src/main/resources/gather.json"
  val params: java.util.Map[String, Object] =
    JSON.parseObject(new String(Files.readAllBytes(Paths.get(settings)), StandardCharsets.UTF_8))
  val day: DateTime = new DateTime().plusDays(-params.get("source.advanceDay").asInstanceOf[Int]).dayOfYear().roundFloorCopy()
  val daySec: Long = day.getMillis / 1000
  val month: String = day.toString("yyyyMM")

  private def fill(text: String): String = text.replace("${D}", day.toString("yyyy-MM-dd"))
    .replace("${PD}", day.minusDays(1).toString("yyyy-MM-dd"))
    .replace("${DS}", daySec.toString).replace("${DMS}", day.getMillis.toString).replace("${M}", month)

  private def files(prefix: String): Seq[Path] = {
    val dir = Paths.get("src/test/resources/fixture")
    Files.list(dir).iterator().asScala.filter(_.getFileName.toString.startsWith(prefix)).toSeq.sortBy(_.toString)
  }

  private def read(path: String): String = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)

  private def statements(text: String): Seq[String] =
    text.split(";\\s*(\n|$)").map(_.split("\n").filterNot(_.trim.startsWith("--")).mkString("\n").trim).filter(_.nonEmpty)

  private def execute(url: String, user: String, password: String, sqls: Seq[String]): Unit = {
    val conn = if (user == null) DriverManager.getConnection(url) else DriverManager.getConnection(url, user, password)
    try sqls.foreach(sql => conn.createStatement().execute(sql)) finally conn.close()
  }

  private def mysql(sqls: Seq[String]): Unit = execute(params.get("mysql.url").toString,
    params.get("mysql.username").toString, params.get("mysql.password").toString, sqls)

  private lazy val loaded: Boolean = {
    // MySQL: empty every table, make the day's and the previous day's month tables, then the input rows.
    val conn = DriverManager.getConnection(params.get("mysql.url").toString, params.get("mysql.username").toString,
      params.get("mysql.password").toString)
    val tables = new ArrayBuffer[String]
    try {
      val rs = conn.createStatement().executeQuery("SHOW TABLES")
      while (rs.next()) tables += rs.getString(1)
    } finally conn.close()
    mysql(tables.map("TRUNCATE TABLE " + _))
    val template = read("src/main/resources/month-tables.sql")
    Seq(day.minusDays(1), day).map(_.toString("yyyyMM")).distinct.foreach(m => mysql(statements(template.replace("yyyyMM", m))))
    files("mysql").foreach(f => mysql(statements(fill(read(f.toString)))))
    // TDengine stand-in: a fresh schema and the day's rows.
    val taosUrl = params.get("taos.url").toString.format(params.get("taos.nameSpace"), params.get("taos.username"),
      params.get("taos.password"))
    execute(taosUrl, null, null, Seq("DROP ALL OBJECTS") ++ statements(read("stubs/tdengine/schema.sql"))
      ++ files("tdengine").flatMap(f => statements(fill(read(f.toString)))))
    // Redis: lines of "<db> <command> <args...>".
    val address = params.get("redis.hosts").toString.split(":")
    val jedis = new Jedis(address(0), address(1).toInt)
    try {
      Seq(0, 1, 10).foreach(db => { jedis.select(db); jedis.flushDB() })
      files("redis").flatMap(f => fill(read(f.toString)).split("\n")).map(_.trim)
        .filter(l => l.nonEmpty && !l.startsWith("#")).foreach(line => {
        val words = line.split("\\s+")
        jedis.select(words(0).toInt)
        jedis.sendCommand(Protocol.Command.valueOf(words(1).toUpperCase), words.drop(2): _*)
      })
    } finally jedis.close()
    true
  }

  /** Runs a job as `main` would, on the fixture. */
  def run(source: String, transforms: String*): Unit = {
    require(loaded)
    JobRunner.run((Seq(settings, source) ++ transforms).toArray)
  }

  /** Runs statements on MySQL, after the fixture. */
  def update(sqls: String*): Unit = {
    require(loaded)
    mysql(sqls)
  }

  /** The rows of a MySQL query, each a map of upper-case column name to value. */
  def query(sql: String, args: Any*): Seq[Map[String, Any]] = {
    require(loaded)
    val conn = DriverManager.getConnection(params.get("mysql.url").toString, params.get("mysql.username").toString,
      params.get("mysql.password").toString)
    try {
      val ps = conn.prepareStatement(sql)
      args.zipWithIndex.foreach(a => ps.setObject(a._2 + 1, a._1))
      val rs = ps.executeQuery()
      val meta = rs.getMetaData
      val rows = new ArrayBuffer[Map[String, Any]]
      while (rs.next()) rows += (1 to meta.getColumnCount).map(i => meta.getColumnLabel(i).toUpperCase -> rs.getObject(i)).toMap
      rows
    } finally conn.close()
  }

  /** The connections MySQL holds open now (a job that leaves one open raises it). */
  def connections(): Long = query("SHOW STATUS LIKE 'Threads_connected'").head("VALUE").toString.toLong

  val positions = "com.zw.service.source.newapi.PositionalTDengineSourceAPI"
  val alarms = "com.zw.service.source.newapi.AlarmTDengineSourceAPI"
  val V1 = "00000000-0000-0000-0000-000000000001"
  val V2 = "00000000-0000-0000-0000-000000000002"
  val V3 = "00000000-0000-0000-0000-000000000003"
}
