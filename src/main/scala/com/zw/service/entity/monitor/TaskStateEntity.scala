package com.zw.service.entity.monitor

import scala.beans.BeanProperty

/**
 * State of a task as pushed to the ops log.
 */
class TaskStateEntity extends Serializable {
  @BeanProperty var taskId: String = _
  @BeanProperty var messageType: String = _
  @BeanProperty var namespace: String = _
  @BeanProperty var startTime: Long = 0L
  @BeanProperty var endTime: Long = 0L
  @BeanProperty var errorCount: Int = 0
}
