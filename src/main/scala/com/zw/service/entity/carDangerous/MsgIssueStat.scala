/*
 * Serializable bean of one monitor's daily message-issue counters, with generated Java accessors;
 * all counters are Long and start at zero.
 */
package com.zw.service.entity.carDangerous

import scala.beans.BeanProperty

class MsgIssueStat extends Serializable {
  @BeanProperty var day: Long = 0L
  @BeanProperty var monitorIdStr: String = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var plateColor: Int = 0
  @BeanProperty var monitorType: String = _
  @BeanProperty var groupName: String = _
  @BeanProperty var success: Long = 0L
  @BeanProperty var fail: Long = 0L
  @BeanProperty var manualIssueSuccess: Long = 0L
  @BeanProperty var manualIssueFail: Long = 0L
  @BeanProperty var systemIssueSuccess: Long = 0L
  @BeanProperty var systemIssueFail: Long = 0L
  /**
   * Nothing in this bean ties total to the other counters; whoever fills the bean sets it.
   */
  @BeanProperty var total: Long = 0L
}
