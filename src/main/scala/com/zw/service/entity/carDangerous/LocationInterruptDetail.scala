/*
 * Serializable bean for one location-interrupt row. The no-arg constructor leaves fields at zero
 * or null for the bean setters. The auxiliary constructor fills all ten fields at once and
 * converts the monitor id string to bytes.
 */
package com.zw.service.entity.carDangerous

import com.zw.platform.util.common.UuidUtils

import scala.beans.BeanProperty

/**
  * One row of LOCATION_INTERRUPT_DETAIL; times in epoch seconds.
  */
class LocationInterruptDetail extends Serializable {
  @BeanProperty var startTime: Long = 0L
  // 16-byte monitor UUID
  @BeanProperty var monitorId: Array[Byte] = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var plateColor: Int = 0
  @BeanProperty var monitorType: String = _
  @BeanProperty var groupName: String = _
  @BeanProperty var interruptTime: Long = 0L
  @BeanProperty var endTime: Long = 0L
  @BeanProperty var startLocation: String = _
  @BeanProperty var endLocation: String = _

  def this(startTime: Long, monitorId: String, monitorName: String, plateColor: Int, monitorType: String,
           groupName: String, interruptTime: Long, endTime: Long, startLocation: String, endLocation: String) = {
    // The primary constructor must run first, as Scala requires of an auxiliary constructor.
    this()
    this.startTime = startTime
    // UuidUtils.getBytesFromStr turns the textual id into the byte form held in monitorId, and the
    // string itself is not kept.
    this.monitorId = UuidUtils.getBytesFromStr(monitorId)
    this.monitorName = monitorName
    this.plateColor = plateColor
    this.monitorType = monitorType
    this.groupName = groupName
    this.interruptTime = interruptTime
    this.endTime = endTime
    this.startLocation = startLocation
    this.endLocation = endLocation
  }
}
