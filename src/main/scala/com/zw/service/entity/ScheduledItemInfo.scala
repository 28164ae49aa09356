package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One working period of a schedule; times are "HH:mm".
  */
class ScheduledItemInfo extends Serializable {
  @BeanProperty var scheduledInfoId: String = _
  @BeanProperty var startTime: String = _
  @BeanProperty var endTime: String = _
}
