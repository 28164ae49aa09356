package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One run of equal working status of one sensor. Times are in seconds.
  */
class WorkingDetail extends Serializable {
  @BeanProperty var monitorId: String = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var sensorSeq: Int = 0
  @BeanProperty var workStatus: Int = 0
  @BeanProperty var startTime: Long = 0L
  @BeanProperty var endTime: Long = 0L
  @BeanProperty var duration: Long = 0L
}
