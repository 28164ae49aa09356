/*
 * Mutable report row identified by time, vid and oid. posFirst and posLast are boxed and may be
 * null. The device status, the message count and the alarm counts (total, handled and per
 * category) start at zero.
 */
package com.zw.service.entity

import scala.beans.BeanProperty

/**
  * One row of the dynamic monitor report (zw_s_orgnization_alarms): per monitor and day.
  */
class DynamicMonitorInfo extends Serializable {
  @BeanProperty var time: Long = 0L
  @BeanProperty var vid: String = _
  @BeanProperty var oid: String = _
  @BeanProperty var posFirst: java.lang.Long = _
  @BeanProperty var posLast: java.lang.Long = _
  @BeanProperty var deviceStatus: Int = 0
  @BeanProperty var msgNum: Int = 0
  @BeanProperty var alarmHandled: Int = 0
  @BeanProperty var alarmAll: Int = 0
  @BeanProperty var alarmSpeed: Int = 0
  @BeanProperty var alarmTired: Int = 0
  @BeanProperty var alarmLine: Int = 0
  @BeanProperty var alarmDawn: Int = 0
  @BeanProperty var alarmCamera: Int = 0
  @BeanProperty var alarmOther: Int = 0
}
