package com.zw.service.util

import java.util

import com.zw.conf.GatherKeys
import com.zw.service.entity.Positional
import org.joda.time.DateTime

import scala.collection.JavaConverters._

object CommonUtil {
  /** Field of the monitor profile hash (Redis db 10) that is "1" when a mileage sensor is fitted. */
  private val MILEAGE_SENSOR_FIELD = "mileageSensor"
  /** Speeds above this (km/h) are drift, as in the monitor statistics. */
  private val DRIFT_SPEED = 160

  /**
   * Local midnight of the statistics day, SOURCE_ADVANCE_DAY days back.
   */
  def getTime(params: util.Map[String, Object]): DateTime =
    new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()

  /**
   * Whether the monitor has a mileage sensor, from its profile in Redis db 10.
   */
  def checkHaveMileSensor(vehicleId: String): Boolean = {
    val jedis = RedisUtil.getResource(10)
    try "1" == jedis.hget(vehicleId, MILEAGE_SENSOR_FIELD) finally jedis.close()
  }

  /**
   * Drops abnormal points: no or zero coordinates, or a drifting speed. The time order is kept.
   */
  def positionalInfoAbnormalFilter(list: util.List[Positional]): util.List[Positional] =
    list.asScala.filter(p => p.getLongtitude != null && p.getLatitude != null
      && p.getLongtitude != 0 && p.getLatitude != 0
      && (p.getSpeed == null || p.getSpeed <= DRIFT_SPEED)).asJava
}
