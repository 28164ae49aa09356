/*
 * SQL text for reading interrupt detail rows by start time and upserting one per-day interrupt
 * value per monitor.
 */
package com.zw.service.source.newapi.cardangerous;

public class LocationInterruptSql {

    /**
     * BETWEEN includes both %d bounds, so a row starting exactly on either bound is read.
     */
    public static String getDaySql = "SELECT START_TIME,MONITOR_ID,MONITOR_NAME,PLATE_COLOR,MONITOR_TYPE,GROUP_NAME,INTERRUPT_TIME,END_TIME," +
            "START_LOCATION,END_LOCATION FROM LOCATION_INTERRUPT_DETAIL WHERE START_TIME BETWEEN %d AND %d";

    public static String saveMysql = "INSERT INTO LOCATION_STATS_DETAIL(DAY,MONITOR_ID,INTERRUPT) " +
            "VALUES(?,?,?) ON DUPLICATE KEY UPDATE INTERRUPT = VALUES(INTERRUPT)";
}
