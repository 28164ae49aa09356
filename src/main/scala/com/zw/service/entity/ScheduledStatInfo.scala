package com.zw.service.entity

import scala.beans.{BeanProperty, BooleanBeanProperty}

/**
  * Running state of the schedule statistics of one monitor.
  */
class ScheduledStatInfo extends Serializable {
  // Index of the current schedule item
  @BeanProperty var point: Int = 0
  @BeanProperty var itemInfo: ScheduledItemInfo = _
  // Open working segment (epoch seconds, mileage); null when none is open
  @BeanProperty var firstTime: java.lang.Long = _
  @BeanProperty var lastTime: java.lang.Long = _
  @BeanProperty var firstMile: java.lang.Double = _
  @BeanProperty var lastMile: java.lang.Double = _
  // Bounds of the current item, epoch seconds
  @BeanProperty var startTime: Long = 0L
  @BeanProperty var endTime: Long = 0L
  @BooleanBeanProperty var statEnd: Boolean = false
  @BeanProperty var shouldWorkDuration: Long = 0L
  @BeanProperty var actualWorkingDuration: Long = 0L
  @BeanProperty var dayEffectiveMileage: Double = 0.0
  @BeanProperty val actualWorkingPeriod: java.lang.StringBuilder = new java.lang.StringBuilder

  /**
    * Closes the open segment state.
    */
  def init(): Unit = {
    firstTime = null
    lastTime = null
    firstMile = null
    lastMile = null
  }
}
