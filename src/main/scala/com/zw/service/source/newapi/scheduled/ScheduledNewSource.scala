/*
 * Builds a daily intercom shift report from schedules, shift items and position data, and writes
 * one row per monitored person to a monthly MySQL table. load picks the report day, reads the
 * day's schedule ids from a Redis set, loads schedules and their shift items over JDBC, and keeps
 * only position data for people assigned to those schedules. statData then walks each person's
 * positions through the shift windows: judgmentWorkTime tracks the current shift, startStat opens
 * a window, and endStat and endData close work segments. The results are batch-inserted over the
 * connection that load opened and closes.
 */
package com.zw.service.source.newapi.scheduled

import java.time.{LocalDate, LocalDateTime}
import java.util
import java.util.Properties

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity._
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.RedisUtil
import com.zw.util.TimeUtil
import org.apache.commons.collections.CollectionUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
  * 对讲报表统计数据源，统计并保存报表数据
  */
class ScheduledNewSource extends SourceNewAPI[Positional] {
  private val log = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "对讲报表统计数据源"

  private val sinkTableName: String = "SCHEDULED_REPORT_"

  /**
   * Start of the report day, set by load and read later by statData for the day string, the epoch
   * day column and the month table suffix, so statData must only run after load has set it.
   */
  var time: LocalDateTime = _

  override def load(ss: SparkSession, params: util.Map[String, AnyRef]): RDD[(util.UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info("开始对讲报表统计，SCHEDULED_REPORT")
    val conn = SourceUtils.getMysqlConn(params).getConnection()
    try {
      // The report day is the start of today minus the configured advance days, e.g. an advance of
      // 1 run on any day gives yesterday at 00:00.
      time = LocalDate.now().minusDays(
        params.get(GatherKeys.SOURCE_ADVANCE_DAY)
          .asInstanceOf[Int]).atStartOfDay

      // The Redis key ends with the report day's epoch seconds, so each day has its own set of
      // schedule ids; an empty or missing set skips all work and writes nothing.
      val scheduledIdSet = RedisUtil.getSet(s"""${GatherKeys.GATHER_SCHEDULED_KEY}_${time.toEpochSecond(TimeUtil.offset)}""", 1)
      if (CollectionUtils.isNotEmpty(scheduledIdSet)) {
        val builder = new StringBuilder
        // Quotes each id and follows it with a comma, e.g. ids a and b give 'a','b', and the
        // trailing comma is cut below for the SQL IN list.
        scheduledIdSet.asScala.foreach(id => builder.append("'").append(id).append("'").append(","))
        val lastNum = builder.lastIndexOf(",")
        val scheduledIdStr = builder.substring(0, lastNum)

        val url = params.get("mysql.url").asInstanceOf[String]
        val jdbcProp: Properties = SourceUtils.initMysqlProp(params)
        // Each query is wrapped as a derived table aliased t, because Spark's jdbc reader takes
        // the text where a table name goes; GROUP_CONCAT joins a schedule's active monitors into
        // one comma string.
        var sql1 = s"(SELECT si.id,si.scheduled_name scheduledName,GROUP_CONCAT(DISTINCT psi.monitor_id SEPARATOR ',') peopleIds " +
          s" FROM zw_m_scheduled_info si" +
          s" INNER JOIN zw_m_monitor_scheduled_info psi ON si.id = psi.scheduled_info_id AND psi.flag = 1" +
          s" INNER JOIN zw_m_config mc ON psi.monitor_id = mc.vehicle_id AND mc.flag = 1 WHERE si.id IN (%s) GROUP BY si.id)t"
        sql1 = sql1.format(scheduledIdStr)
        val scheduledData = ss.read.jdbc(url, sql1, jdbcProp)
        var sql2 = s"(SELECT scheduled_info_id AS scheduledInfoId,start_time AS startTime,end_time AS endTime" +
          s" FROM zw_m_scheduled_item_info " +
          s" WHERE scheduled_info_id IN (%s) AND flag = 1 ORDER BY scheduled_info_id,start_time)t"
        sql2 = sql2.format(scheduledIdStr)
        val scheduledItemData = ss.read.jdbc(url, sql2, jdbcProp)
        // MariaDB drops the ORDER BY of a derived table, so handleScheduledItemData sorts the items by start_time.
        val itemMap = handleScheduledItemData(scheduledItemData)
        val scheduledMap = new util.HashMap[String, ScheduledInfo]()
        val peopleScheduledMap = new util.HashMap[String, String]()
        handleScheduledData(scheduledData, itemMap, scheduledMap, peopleScheduledMap)
        // Keeps only monitors that appear in some loaded schedule, so statData can look up a
        // schedule for every position group.
        val positionalRdd = SourceUtils.getPositionalData(ss, params)
          .filter(v => peopleScheduledMap.containsKey(v._1.toString))
        statData(positionalRdd, scheduledMap, peopleScheduledMap, conn)
      }
    } catch {
      // Errors are logged and rethrown, so the run fails.
      case e: Exception =>
        log.error("对讲报表统计算法异常！", e)
        throw e
    } finally {
      if (conn != null) conn.close()
    }
    log.info("结束对讲报表统计，SCHEDULED_REPORT")
    // Returns an empty RDD, because the results are written to MySQL directly.
    ss.sparkContext.emptyRDD[(util.UUID, (Iterable[Positional], MonitorInfo))]
  }

  /**
    * 按排班ID对排班项数据分组
    */
  def handleScheduledItemData(scheduledItemData: org.apache.spark.sql.DataFrame): util.HashMap[String, util.ArrayList[ScheduledItemInfo]] = {
    val itemMap = new util.HashMap[String, util.ArrayList[ScheduledItemInfo]]()
    // Sorting before collect puts each schedule's list in start-time order (as strings), which the
    // point index in statData walks in sequence; all rows are pulled to the driver.
    scheduledItemData.orderBy("scheduledInfoId", "startTime").collect().foreach(itemData => {
      val itemInfo = new ScheduledItemInfo()
      itemInfo.setScheduledInfoId(itemData.getAs[String]("scheduledInfoId"))
      itemInfo.setStartTime(itemData.getAs[String]("startTime"))
      itemInfo.setEndTime(itemData.getAs[String]("endTime"))
      var list = itemMap.get(itemInfo.getScheduledInfoId)
      if (list == null) {
        list = new util.ArrayList[ScheduledItemInfo]()
        itemMap.put(itemInfo.getScheduledInfoId, list)
      }
      list.add(itemInfo)
    })
    itemMap
  }

  /**
    * 解析排班数据，并记录每个监控对象所属的排班
    */
  def handleScheduledData(scheduledData: org.apache.spark.sql.DataFrame,
                          itemMap: util.HashMap[String, util.ArrayList[ScheduledItemInfo]],
                          scheduledMap: util.HashMap[String, ScheduledInfo],
                          peopleScheduledMap: util.HashMap[String, String]): Unit = {
    // Every row is collected to the driver; a monitor listed in several schedules is mapped to the
    // schedule of the last row seen, since later puts overwrite.
    scheduledData.collect().foreach(scheduledRow => {
      val scheduledInfo = new ScheduledInfo()
      scheduledInfo.setId(scheduledRow.getAs[String]("id"))
      scheduledInfo.setScheduledName(scheduledRow.getAs[String]("scheduledName"))
      scheduledInfo.setPeopleIds(scheduledRow.getAs[String]("peopleIds"))
      val sid = scheduledInfo.getId
      // Gets null when a schedule has no active items; statData then skips the walk and saves
      // zero-work totals.
      scheduledInfo.setItemInfoList(itemMap.get(sid))
      scheduledMap.put(sid, scheduledInfo)
      scheduledInfo.getPeopleIds.split(",").foreach(pid => peopleScheduledMap.put(pid, sid))
    })
  }

  // 统计
  def statData(positionalRdd: RDD[(util.UUID, (Iterable[Positional], MonitorInfo))],
               scheduledMap: util.HashMap[String, ScheduledInfo],
               peopleScheduledMap: util.HashMap[String, String],
               conn: java.sql.Connection): Unit = {
    val tableSuffix = time.format(TimeUtil.formatMonth)
    // Runs once per monitor; the driver-side maps are shipped with the closure, and statInfo holds
    // one open work segment (first and last time and mileage) plus running totals.
    val statData = positionalRdd.map(v => {
      val positional = v._2._1
      val monitorInfo = v._2._2
      val mid = monitorInfo.getMonitorId
      val sid = peopleScheduledMap.get(mid)
      val scheduledInfo = scheduledMap.get(sid)
      val itemInfoList = scheduledInfo.getItemInfoList
      val statInfo = new ScheduledStatInfo
      if (itemInfoList != null && itemInfoList.size > 0) {
        // Starts from the item at the fresh statInfo's point, and startStat opens that item's
        // window and adds its planned length.
        val itemInfo = itemInfoList.get(statInfo.getPoint)
        statInfo.setItemInfo(itemInfo)
        val day = time.format(TimeUtil.formatDay)
        startStat(day, itemInfo, statInfo)
        positional.foreach(p => {
          val isWork = judgmentWorkTime(p, statInfo, itemInfoList, day)
          // Only points with work status "2" count as inside the fence; a point must be in a shift
          // window and in the fence to extend a segment.
          val inFence = "2".equals(p.getWorkStatus)
          if (isWork && inFence) {
            if (statInfo.getFirstTime == null) {
              statInfo.setFirstTime(p.getVtime)
              statInfo.setFirstMile(p.getGpsMile)
            }
            if (statInfo.getLastTime != null) {
              // A gap over 600 seconds splits the segment, e.g. last point at 1000 and next at
              // 1700 (gap 700) closes a segment ending at 1000 and starts a new one at 1700.
              if (p.getVtime - statInfo.getLastTime > 600) {
                endData(statInfo)
                statInfo.setFirstTime(p.getVtime)
                statInfo.setFirstMile(p.getGpsMile)
              }
            }
            statInfo.setLastTime(p.getVtime)
            statInfo.setLastMile(p.getGpsMile)
          } else {
            // Leaving the window or the fence closes the open segment and clears its bounds, so
            // the next qualifying point starts a new one.
            if (statInfo.getFirstTime != null) {
              endData(statInfo)
              statInfo.setFirstTime(null)
              statInfo.setFirstMile(null)
              statInfo.setLastTime(null)
              statInfo.setLastMile(null)
            }
          }
        })
      }
      // Closes a segment still open after the last point, so work that runs to the end of the data
      // is counted.
      if (statInfo.getFirstTime != null) {
        endStat(statInfo)
      }
      val saveData = new ScheduledReportDetail
      saveData.setMonitorId(mid)
      saveData.setScheduledInfoId(sid)
      saveData.setDay(time.toEpochSecond(TimeUtil.offset))
      saveData.setMonitorName(monitorInfo.getMonitorName)
      saveData.setGroupName(monitorInfo.getGroupName)
      saveData.setAssignmentName(monitorInfo.getAssignmentName)
      saveData.setActualWorkingPeriod(statInfo.getActualWorkingPeriod.toString())
      saveData.setActualWorkingDuration(statInfo.getActualWorkingDuration)
      saveData.setShouldWorkDuration(statInfo.getShouldWorkDuration)
      saveData.setDayEffectiveMileage(statInfo.getDayEffectiveMileage)
      saveData
    })
    // 保存统计数据
    val sql = ScheduledSql.saveSql.format(tableSuffix)
    val statement = conn.prepareStatement(sql)
    statData.collect().foreach(v => {
      try {
        statement.setString(1, v.getMonitorId)
        statement.setString(2, v.getScheduledInfoId)
        statement.setLong(3, v.getDay)
        statement.setString(4, v.getMonitorName)
        statement.setString(5, v.getGroupName)
        statement.setString(6, v.getAssignmentName)
        statement.setString(7, v.getActualWorkingPeriod)
        statement.setLong(8, v.getActualWorkingDuration)
        statement.setLong(9, v.getShouldWorkDuration)
        statement.setDouble(10, v.getDayEffectiveMileage)
        statement.addBatch()
      } catch {
        // A row whose parameters fail to bind is logged and left out of the batch, and the rest
        // still go.
        case e: Exception => log.error(s"$sourceChinese" + s"""mysql存储异常:ID${v.getMonitorId}:异常原因：$e""")
      }
    })
    statement.executeBatch()
    statement.close()
  }

  // 判断时间是不是工作时间
  def judgmentWorkTime(p: Positional,
                       statInfo: ScheduledStatInfo,
                       itemInfoList: util.List[ScheduledItemInfo],
                       day: String): Boolean = {
    // Once past the last item, every later point returns false without more checks.
    if (statInfo.isStatEnd) {
      false
    } else {
      val vtime = p.getVtime
      if (vtime < statInfo.getStartTime) {
        if (statInfo.getFirstTime != null) {
          endStat(statInfo)
        }
        false
      } else if (vtime > statInfo.getEndTime) {
        if (statInfo.getFirstTime != null) {
          endStat(statInfo)
        }
        val point = statInfo.getPoint
        if (point + 1 < itemInfoList.size) {
          statInfo.setPoint(point + 1)
          val itemInfo = itemInfoList.get(point + 1)
          statInfo.setItemInfo(itemInfo)
          startStat(day, itemInfo, statInfo)
          judgmentWorkTime(p, statInfo, itemInfoList, day)
        } else {
          statInfo.setStatEnd(true)
          false
        }
      } else {
        true
      }
    }
  }

  /**
   * Builds epoch seconds from the day string plus the item's time with ":00" appended; planned
   * time accumulates over items, e.g. 08:30 to 12:00 adds 12600 seconds.
   */
  def startStat(day: String, itemInfo: ScheduledItemInfo, statInfo: ScheduledStatInfo): Unit = {
    val startTime = LocalDateTime
      .parse(s"""$day ${itemInfo.getStartTime}:00""", TimeUtil.formatAll)
      .toEpochSecond(TimeUtil.offset)
    val endTime = LocalDateTime
      .parse(s"""$day ${itemInfo.getEndTime}:00""", TimeUtil.formatAll)
      .toEpochSecond(TimeUtil.offset)
    statInfo.setShouldWorkDuration(statInfo.getShouldWorkDuration + (endTime - startTime))
    statInfo.setStartTime(startTime)
    statInfo.setEndTime(endTime)
  }

  /**
   * Closes an open segment, then calls init on statInfo; nothing happens when no segment is open.
   */
  def endStat(statInfo: ScheduledStatInfo): Unit = {
    if (statInfo.getFirstTime != null) {
      endData(statInfo)
      statInfo.init()
    }
  }

  /**
   * Adds one closed segment to the totals: a "start ~ end;" entry in the period text, its seconds
   * (e.g. first 1000, last 4600 adds 3600) and its mileage gain from last minus first GPS mileage.
   */
  def endData(statInfo: ScheduledStatInfo): Unit = {
    val firstTime = LocalDateTime.ofEpochSecond(statInfo.getFirstTime, 0, TimeUtil.offset)
    val lastTime = LocalDateTime.ofEpochSecond(statInfo.getLastTime, 0, TimeUtil.offset)
    val workingPeriod = s"""${firstTime.format(TimeUtil.formatHour)} ~ ${
      lastTime
        .format(TimeUtil.formatHour)
    };"""
    statInfo.getActualWorkingPeriod.append(workingPeriod)
    statInfo.setActualWorkingDuration(statInfo.getActualWorkingDuration + (statInfo.getLastTime - statInfo.getFirstTime))
    statInfo.setDayEffectiveMileage(statInfo.getDayEffectiveMileage + (statInfo.getLastMile - statInfo.getFirstMile))
  }
}
