/*
 * Serializable bean for one video polling record. The auxiliary constructor sets all nine fields
 * and stores the monitor id only as text.
 */
package com.zw.service.entity.carDangerous

import scala.beans.BeanProperty

/**
  * One video polling record; startTime in epoch seconds, status 0 = success.
  */
class VideoPollingDetail extends Serializable {
  @BeanProperty var startTime: Long = 0L
  @BeanProperty var monitorIdStr: String = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var plateColor: Int = 0
  @BeanProperty var monitorType: String = _
  @BeanProperty var groupName: String = _
  @BeanProperty var channelNum: Int = 0
  /**
   * Any nonzero value counts as not successful.
   */
  @BeanProperty var status: Int = 0
  @BeanProperty var failReason: String = _

  /**
   * Arguments are positional, and channelNum and status are both Int, so their order matters.
   */
  def this(startTime: Long, monitorId: String, monitorName: String, plateColor: Int, monitorType: String,
           groupName: String, channelNum: Int, status: Int, failReason: String) = {
    this()
    this.startTime = startTime
    this.monitorIdStr = monitorId
    this.monitorName = monitorName
    this.plateColor = plateColor
    this.monitorType = monitorType
    this.groupName = groupName
    this.channelNum = channelNum
    this.status = status
    this.failReason = failReason
  }
}
