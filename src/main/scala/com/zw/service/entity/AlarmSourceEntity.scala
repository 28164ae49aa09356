/*
 * Mutable bean for one alarm, keyed by a UUID vehicle id. Primitive fields default to zero.
 * status, speed, maxSpeed, speedLimit and severity are boxed and stay null when unset, so check
 * them before unboxing.
 */
package com.zw.service.entity

import java.util.UUID

import scala.beans.BeanProperty

/**
 * One alarm. Alarm times are in epoch milliseconds.
 */
class AlarmSourceEntity extends Serializable {
  @BeanProperty var vehicleId: UUID = _
  @BeanProperty var alarmStartTime: Long = 0L
  @BeanProperty var alarmType: Int = 0
  @BeanProperty var plateNum: String = _
  @BeanProperty var speed: java.lang.Double = _
  @BeanProperty var alarmEndTime: Long = 0L
  @BeanProperty var alarmStartLocation: String = _
  @BeanProperty var alarmEndLocation: String = _
  @BeanProperty var alarmSouce: Int = 0
  @BeanProperty var pushType: Int = 0
  @BeanProperty var status: Integer = _
  @BeanProperty var maxSpeed: java.lang.Double = _
  @BeanProperty var speedLimit: java.lang.Double = _
  @BeanProperty var severity: java.lang.Double = _
  @BeanProperty var speedTime: Long = 0L
  @BeanProperty var handleType: String = _
}
