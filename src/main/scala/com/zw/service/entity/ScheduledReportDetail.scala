/*
 * Mutable bean with one monitor's schedule result for a day: names, the actual working period
 * text, actual and expected durations, and the effective mileage. Numbers start at zero.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One row of SCHEDULED_REPORT_yyyyMM.
  */
class ScheduledReportDetail extends Serializable {
  @BeanProperty var monitorId: String = _
  @BeanProperty var scheduledInfoId: String = _
  @BeanProperty var day: Long = 0L
  @BeanProperty var monitorName: String = _
  @BeanProperty var groupName: String = _
  @BeanProperty var assignmentName: String = _
  @BeanProperty var actualWorkingPeriod: String = _
  @BeanProperty var actualWorkingDuration: Long = 0L
  @BeanProperty var shouldWorkDuration: Long = 0L
  @BeanProperty var dayEffectiveMileage: Double = 0.0
}
