package com.zw.service.entity

import com.zw.platform.domain.basicinfo.MonitorInfo

import scala.beans.BeanProperty

/**
  * One full or missing track segment of a monitor. Distances are in metres.
  */
class TrackFullData extends Serializable {
  @BeanProperty var monitorId: String = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var groupName: String = _
  @BeanProperty var plateColor: String = _
  @BeanProperty var vehicleType: String = _
  @BeanProperty var trackTotalMileFull: Double = 0.0
  @BeanProperty var trackTotalMile: Double = 0.0
  // Null until the segment gets its first point.
  @BeanProperty var startTime: java.lang.Long = _
  @BeanProperty var endTime: Long = 0L
  @BeanProperty var startLocation: String = _
  @BeanProperty var endLocation: String = _

  def this(monitorInfo: MonitorInfo) = {
    this()
    monitorId = monitorInfo.getMonitorId
    monitorName = monitorInfo.getMonitorName
    groupName = monitorInfo.getGroupName
    plateColor = monitorInfo.getPlateColorName
    vehicleType = monitorInfo.getVehicleType
  }
}
