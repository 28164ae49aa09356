package com.zw.service.source.newapi.dynamicmonitor

object DynamicMonitorSql {

  /**
    * One row per day and monitor; key (time, vid), so a rerun of the day overwrites the row.
    */
  val saveMysql: String = "INSERT INTO zw_s_orgnization_alarms(time,vid,oid,pos_first,pos_last,device_status,msg_num," +
    "alarm_handled,alarm_all,alarm_speed,alarm_tired,alarm_line,alarm_dawn,alarm_camera,alarm_other) " +
    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE oid = VALUES(oid),pos_first = VALUES(pos_first)," +
    "pos_last = VALUES(pos_last),device_status = VALUES(device_status),msg_num = VALUES(msg_num)," +
    "alarm_handled = VALUES(alarm_handled),alarm_all = VALUES(alarm_all),alarm_speed = VALUES(alarm_speed)," +
    "alarm_tired = VALUES(alarm_tired),alarm_line = VALUES(alarm_line),alarm_dawn = VALUES(alarm_dawn)," +
    "alarm_camera = VALUES(alarm_camera),alarm_other = VALUES(alarm_other)"
}
