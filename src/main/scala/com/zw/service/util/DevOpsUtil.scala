/*
 * Call pushStartTaskMessage first, then pass the entity it returns to pushEndTaskMessage. That
 * method changes the same object, so the end line carries both the start and end times.
 */
package com.zw.service.util

import com.alibaba.fastjson.JSON
import com.zw.service.entity.monitor.TaskStateEntity
import org.slf4j.LoggerFactory

/**
 * Pushes task start and end messages to the ops log, one JSON line each.
 */
object DevOpsUtil {
  private val log = LoggerFactory.getLogger(this.getClass)

  def pushStartTaskMessage(messageType: String, taskId: String, namespace: String): TaskStateEntity = {
    val task = new TaskStateEntity
    task.setTaskId(taskId)
    task.setMessageType(messageType)
    task.setNamespace(namespace)
    // This is wall-clock milliseconds. The end call stamps endTime the same way, so their
    // difference is the run time in ms.
    task.setStartTime(System.currentTimeMillis())
    log.info(JSON.toJSON(task).toString)
    task
  }

  def pushEndTaskMessage(task: TaskStateEntity, messageType: String, errorCount: Int, namespace: String): Unit = {
    task.setMessageType(messageType)
    task.setNamespace(namespace)
    task.setErrorCount(errorCount)
    task.setEndTime(System.currentTimeMillis())
    log.info(JSON.toJSON(task).toString)
  }
}
