package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * False-alarm counts of one handler for one day, written to FALSE_ALARM_STATS_yyyyMM.
  */
class FalseAlarmData extends Serializable {
  // Epoch seconds of the day start
  @BeanProperty var day: Long = 0L
  @BeanProperty var dealId: String = _
  @BeanProperty var dealName: String = _
  @BeanProperty var dealOrgName: String = _
  @BeanProperty var tired: Int = 0
  @BeanProperty var distraction: Int = 0
  @BeanProperty var exception: Int = 0
  @BeanProperty var crash: Int = 0
  @BeanProperty var intenseDriving: Int = 0
}
