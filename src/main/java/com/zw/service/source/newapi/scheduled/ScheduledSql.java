/*
 * SQL text for schedule reports. Two queries list each schedule's active, configured monitors and
 * its active time items. A third upserts per-monitor daily rows into a table named through a %s
 * suffix.
 */
package com.zw.service.source.newapi.scheduled;

public class ScheduledSql {

    /**
     * %s takes an already joined id list. GROUP_CONCAT packs the monitor ids into one
     * comma-separated string, and the inner joins drop any schedule with no matching active
     * monitor.
     */
    public static String getScheduledSql = "SELECT si.id,si.scheduled_name scheduledName,GROUP_CONCAT(DISTINCT " +
            "psi.monitor_id SEPARATOR ',') peopleIds  FROM zw_m_scheduled_info si " +
            "INNER JOIN zw_m_monitor_scheduled_info psi ON si.id = psi.scheduled_info_id AND psi.flag = 1 " +
            "INNER JOIN zw_m_config mc ON psi.monitor_id = mc.vehicle_id AND mc.flag = 1 " +
            "WHERE si.id IN (%s) GROUP BY si.id";

    /**
     * The ordering keeps each schedule's items together and in start-time order.
     */
    public static String getScheduledItemSql = "SELECT scheduled_info_id AS scheduledInfoId,start_time AS startTime,end_time AS endTime " +
            "FROM zw_m_scheduled_item_info  WHERE scheduled_info_id in (%s) AND flag = 1 ORDER BY scheduled_info_id,start_time";

    public static String saveSql = "INSERT INTO SCHEDULED_REPORT_%s(MONITOR_ID,SCHEDULED_INFO_ID,DAY,MONITOR_NAME," +
            "GROUP_NAME,ASSIGNMENT_NAME,ACTUAL_WORKING_PERIOD,ACTUAL_WORKING_DURATION,SHOULD_WORK_DURATION,DAY_EFFECTIVE_MILEAGE" +
            ") VALUES(?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE MONITOR_NAME = VALUES(MONITOR_NAME),GROUP_NAME = VALUES(GROUP_NAME),ASSIGNMENT_NAME = VALUES(ASSIGNMENT_NAME)" +
            ",ACTUAL_WORKING_PERIOD = VALUES(ACTUAL_WORKING_PERIOD),ACTUAL_WORKING_DURATION = VALUES(ACTUAL_WORKING_DURATION),SHOULD_WORK_DURATION = VALUES(SHOULD_WORK_DURATION)" +
            ",DAY_EFFECTIVE_MILEAGE = VALUES(DAY_EFFECTIVE_MILEAGE)";

}
