/*
 * Serializable bean whose six fields match the columns that LastPositionalSql.saveMysql writes to
 * LAST_VALID_LOCATION_OFFLINE.
 */
package com.zw.service.entity.carDangerous

import scala.beans.BeanProperty

class LastValidLocation extends Serializable {
  @BeanProperty var day: Long = 0L
  @BeanProperty var monitorId: Array[Byte] = _
  @BeanProperty var monitorName: String = _
  @BeanProperty var lastLocation: String = _
  @BeanProperty var lastTime: Long = 0L
  @BeanProperty var lastSpeed: String = _
}
