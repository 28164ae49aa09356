/*
 * Holds the string constants of the task-state messages: one message type and the task ids. Each
 * id constant's name ends with its own value. They are grouped by prefix: A01 has twelve, A03 has
 * six, and A02 and A05 have one each.
 */
package com.zw.conf

/**
 * Message type and task ids of the task-state messages.
 */
object DevopsConstant {
  val MESSAGE_TYPE_TASK: String = "TASK"
  val TASK_ID_A01001: String = "A01001"
  val TASK_ID_A01002: String = "A01002"
  val TASK_ID_A01003: String = "A01003"
  val TASK_ID_A01004: String = "A01004"
  val TASK_ID_A01005: String = "A01005"
  val TASK_ID_A01006: String = "A01006"
  val TASK_ID_A01007: String = "A01007"
  val TASK_ID_A01008: String = "A01008"
  val TASK_ID_A01009: String = "A01009"
  val TASK_ID_A01010: String = "A01010"
  val TASK_ID_A01011: String = "A01011"
  val TASK_ID_A01012: String = "A01012"
  val TASK_ID_A02001: String = "A02001"
  val TASK_ID_A03001: String = "A03001"
  val TASK_ID_A03002: String = "A03002"
  val TASK_ID_A03003: String = "A03003"
  val TASK_ID_A03004: String = "A03004"
  val TASK_ID_A03005: String = "A03005"
  val TASK_ID_A03006: String = "A03006"
  val TASK_ID_A05001: String = "A05001"
}
