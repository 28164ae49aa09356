/*
 * Mutable bean for one vehicle's alarm entry: its id as text and as bytes, plate, type and count.
 */
package com.zw.platform.domain.oil

import scala.beans.BeanProperty

class AlarmHandle extends Serializable {
  @BeanProperty var vehicleId: String = _
  @BeanProperty var vehicleIdHbase: Array[Byte] = _
  @BeanProperty var plateNumber: String = _
  @BeanProperty var alarmType: java.lang.Integer = _
  @BeanProperty var alarmNumber: Int = 0
}
