/*
 * Time helpers built on a fixed UTC+8 offset and shared immutable formatters, plus one method that
 * finds a day's start in epoch seconds and two that render millisecond durations as
 * Chinese-labelled text; no mutable state is shared.
 */
package com.zw.util

import org.apache.commons.lang3.StringUtils

import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.time.ZoneOffset

object TimeUtil {

    final val offset: ZoneOffset = ZoneOffset.ofHours(8)

    final val formatAll: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    final val formatDay: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    final val formatMonth: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMM")
    final val formatHour: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

    // Epoch seconds of the start of the day that lies advanceDay days back
    def getAdvanceDayTime(advanceDay: Int): Int = {
        val dateFormat = new SimpleDateFormat("yyyyMMdd")
        // The 24L factors keep the arithmetic in Long so large advanceDay values don't overflow
        // Int; formatting to yyyyMMdd and parsing back drops the time of day in the JVM default
        // zone, not offset.
        val startDayTimeStr = dateFormat.format(System.currentTimeMillis() - advanceDay * 24L * 60L * 60L * 1000L)
        (dateFormat.parse(startDayTimeStr).getTime / 1000L).toInt
    }

    def timeMillisToString(timeMillis: Long): String = {
        // Hours are not folded into days: 90061001 ms gives 25时1分1秒1毫秒.
        val hour = timeMillis / (1000 * 60 * 60)
        val minute = (timeMillis - hour * (1000 * 60 * 60)) / (1000 * 60)
        val second = (timeMillis - hour * (1000 * 60 * 60) - minute * (1000 * 60)) / 1000
        val millisecond = timeMillis - hour * (1000 * 60 * 60) - minute * (1000 * 60) - second * 1000
        s"${hour}时${minute}分${second}秒${millisecond}毫秒"
    }

    def formatDuring(millisecond: Long): String = {
        val days = millisecond / (1000 * 60 * 60 * 24)
        // For 90061000 ms this yields 1天1小时1分1秒; leftover milliseconds are dropped.
        val hours = (millisecond % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
        val minutes = (millisecond % (1000 * 60 * 60)) / (1000 * 60)
        val seconds = (millisecond % (1000 * 60)) / 1000
        val timeBuilder = new StringBuilder
        if (days > 0) timeBuilder.append(days).append("天")
        if (hours > 0) timeBuilder.append(hours).append("小时")
        if (minutes > 0) timeBuilder.append(minutes).append("分")
        if (seconds > 0) timeBuilder.append(seconds).append("秒")
        val timeStr = timeBuilder.toString
        // Zero units are skipped, so anything under one second, or negative, returns "0".
        if (StringUtils.isNotEmpty(timeStr)) timeStr else "0"
    }

}
