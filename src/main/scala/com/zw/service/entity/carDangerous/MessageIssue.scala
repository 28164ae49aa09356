/*
 * Serializable bean for one issued message. The auxiliary constructor fills every field at once,
 * and issueType and issueStatus take the coded values noted beside them.
 */
package com.zw.service.entity.carDangerous

import scala.beans.BeanProperty

/**
  * One issued message; issueTime in epoch milliseconds.
  */
class MessageIssue extends Serializable {
  @BeanProperty var issueTime: Long = 0L
  @BeanProperty var playType: String = _
  // 0 system, 1 manual
  @BeanProperty var issueType: Int = 0
  // 0 success, 1 failure
  @BeanProperty var issueStatus: Int = 0
  @BeanProperty var monitorName: String = _
  @BeanProperty var plateColor: Int = 0
  @BeanProperty var monitorType: String = _
  @BeanProperty var groupName: String = _
  @BeanProperty var issuePeople: String = _
  @BeanProperty var messageInfo: String = _
  /**
   * Holds the constructor's monitorId argument unchanged; no byte form is kept, unlike the detail
   * beans that call UuidUtils.
   */
  @BeanProperty var monitorIdStr: String = _

  /**
   * Arguments are positional, and issueType and issueStatus are both Int. A call that swaps them
   * still compiles but labels the record wrongly.
   */
  def this(issueTime: Long, playType: String, issueType: Int, issueStatus: Int, monitorName: String, plateColor: Int,
           monitorType: String, groupName: String, issuePeople: String, messageInfo: String, monitorId: String) = {
    this()
    this.issueTime = issueTime
    this.playType = playType
    this.issueType = issueType
    this.issueStatus = issueStatus
    this.monitorName = monitorName
    this.plateColor = plateColor
    this.monitorType = monitorType
    this.groupName = groupName
    this.issuePeople = issuePeople
    this.messageInfo = messageInfo
    this.monitorIdStr = monitorId
  }
}
