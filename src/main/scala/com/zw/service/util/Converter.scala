package com.zw.service.util

import java.math.{BigInteger, BigDecimal => JBigDecimal}

import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

/**
 * Lenient value conversions and time helpers. Numbers convert directly, other values through their
 * string form; null (and a blank string) gives 0. Times are epoch seconds in the JVM zone.
 */
object Converter {

  private val DATETIME: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

  /** null gives "", anything else its toString. */
  def toBlank(o: Any): String = if (o == null) "" else o.toString

  def toDouble(o: Any): Double = o match {
    case null => 0.0
    case n: Number => n.doubleValue()
    case x => if (x.toString.trim.isEmpty) 0.0 else x.toString.trim.toDouble
  }

  def toInteger(o: Any): Int = o match {
    case null => 0
    case n: Number => n.intValue()
    case x => if (x.toString.trim.isEmpty) 0 else new JBigDecimal(x.toString.trim).intValue()
  }

  def toLong(o: Any): Long = o match {
    case null => 0L
    case n: Number => n.longValue()
    case x => if (x.toString.trim.isEmpty) 0L else new JBigDecimal(x.toString.trim).longValue()
  }

  def toBigInteger(o: Any): BigInteger = o match {
    case null => null
    case b: BigInteger => b
    case n: Number => BigInteger.valueOf(n.longValue())
    case x => new BigInteger(x.toString.trim)
  }

  /** "yyyy-MM-dd HH:mm:ss" to epoch seconds. */
  def convertToUnixTimeStamp(s: String): Long = parseDatetime(s) / 1000

  /** Epoch seconds to "yyyy-MM-dd HH:mm:ss". */
  def convertUnixToDatetime(t: Long): String = DATETIME.print(t * 1000)

  /** Seconds from start to end; a fraction such as the ".0" of Timestamp.toString is ignored. */
  def getTimeDiffS(start: String, end: String): Long = (parseDatetime(end) - parseDatetime(start)) / 1000

  private def parseDatetime(s: String): Long = {
    val t = s.trim
    val dot = t.indexOf('.')
    DATETIME.parseMillis(if (dot >= 0) t.substring(0, dot) else t)
  }

  /** "acc" is bit 0 of the decimal status word ("1" or "0"); a null status counts as ACC off. */
  def getStatus(status: java.lang.Long): java.util.Map[String, String] = {
    val result = new java.util.HashMap[String, String]()
    result.put("acc", if (status != null && (status.longValue() & 1L) == 1L) "1" else "0")
    result
  }

  /**
   * For a status written as a 32-character binary string (lowest bit last): "acc" is bit 0 and
   * "overSpeedAlarm" bit 1.
   */
  def getStatus_TH(status: java.lang.Long): java.util.Map[String, String] = {
    val bits = toBlank(status)
    def bit(i: Int): String = if (bits.length > i) bits.charAt(bits.length - 1 - i).toString else "0"
    val result = new java.util.HashMap[String, String]()
    result.put("acc", bit(0))
    result.put("overSpeedAlarm", bit(1))
    result
  }
}
