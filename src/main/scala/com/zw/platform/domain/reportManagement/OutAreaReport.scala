package com.zw.platform.domain.reportManagement

import scala.beans.BeanProperty

/**
  * One monitor's daily out-of-province result (LEAVE_AREA_TIME_REPORT_yyyyMM).
  */
class OutAreaReport extends Serializable {
  @BeanProperty var monitorId: String = _
  @BeanProperty var monitorIdHbase: Array[Byte] = _
  @BeanProperty var isOut: Int = 0
  // Epoch seconds, 0 when there is no such point.
  @BeanProperty var outTime: Long = 0L
}
