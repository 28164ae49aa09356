/*
 * Serializable bean for one offline-displacement row. The auxiliary constructor fills only the
 * identity, group, time and distance fields. It keeps the monitor id both as the text passed in
 * and as its UuidUtils bytes. The speed, level, status, process, remark and coordinate strings
 * stay null until setters fill them.
 */
package com.zw.service.entity.carDangerous

import com.zw.platform.util.common.UuidUtils

import scala.beans.BeanProperty

/**
  * One row of OFFLINE_DISPLACE_DETAIL; times in epoch seconds, displaceMile in metres.
  */
class OfflineDisplaceDetail extends Serializable {
  @BeanProperty var endTime: Long = 0L
  // 16-byte monitor UUID
  @BeanProperty var monitorId: Array[Byte] = _
  @BeanProperty var monitorIdStr: String = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var plateColor: Int = 0
  @BeanProperty var monitorType: String = _
  @BeanProperty var groupName: String = _
  @BeanProperty var startTime: Long = 0L
  @BeanProperty var displaceMile: Double = 0.0
  @BeanProperty var speed: String = _
  @BeanProperty var level: String = _
  @BeanProperty var dataStatus: String = _
  @BeanProperty var monitorProcess: String = _
  @BeanProperty var remark: String = _
  @BeanProperty var startLonlat: String = _
  @BeanProperty var endLonlat: String = _

  def this(endTime: Long, monitorId: String, monitorName: String, plateColor: Int, monitorType: String,
           groupName: String, startTime: Long, displaceMile: Double) = {
    this()
    this.endTime = endTime
    // The byte form is set next to monitorIdStr, so both encodings of the one id stay in step.
    this.monitorId = UuidUtils.getBytesFromStr(monitorId)
    this.monitorIdStr = monitorId
    this.monitorName = monitorName
    this.plateColor = plateColor
    this.monitorType = monitorType
    this.groupName = groupName
    this.startTime = startTime
    this.displaceMile = displaceMile
  }
}
