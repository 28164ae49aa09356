/*
 * Mutable bean with one group's alarm statistics. It holds the minimum, maximum and total speed
 * and a count, the start and end time, location and speed, the duration and the source. It also
 * links the AlarmHandle. The fields part, global and processed are integers that start at zero.
 */
package com.zw.service.entity

import com.zw.platform.domain.oil.AlarmHandle

import scala.beans.BeanProperty

/**
 * Statistics of one (vehicle, plate number, alarm type) group; times in epoch milliseconds.
 */
class AlarmHandleEntity extends Serializable {
  @BeanProperty var minSpeed: Double = 0.0
  @BeanProperty var maxSpeed: Double = 0.0
  @BeanProperty var totalSpeed: Double = 0.0
  @BeanProperty var totalNum: Int = 0
  @BeanProperty var alarmStartTime: Long = 0L
  @BeanProperty var alarmStartLocation: String = _
  @BeanProperty var alarmStartSpeed: Double = 0.0
  @BeanProperty var alarmEndTime: Long = 0L
  @BeanProperty var alarmEndLocation: String = _
  @BeanProperty var alarmEndSpeed: Double = 0.0
  @BeanProperty var duration: Long = 0L
  @BeanProperty var alarmSource: String = _
  @BeanProperty var alarmHandle: AlarmHandle = _
  @BeanProperty var part: Int = 0
  @BeanProperty var global: Int = 0
  @BeanProperty var processed: Int = 0
}
