/*
 * SQL text for a monthly tire roll-up. Daily rows are read from a table named through %s. Totals
 * split into CNT_DAY, CNT_NIGHT and CNT_ACC, plus TIRE_TIME, are upserted per monitor, per monitor
 * within an organization, and per organization, each ranked.
 */
package com.zw.service.source.newapi.sichuan.report;

public class TireMonthStatSql {
    /**
     * There is no WHERE clause, so every row of the named table is read.
     */
    public static String getDaySql = "SELECT MONITOR_ID,DAY,MONITOR_NAME,ORG_ID,ORG_NAME,PLATE_COLOR," +
            "VEHICLE_TYPE,CNT_SUM,CNT_DAY,CNT_NIGHT,CNT_ACC,TIRE_TIME FROM %s ";

    /**
     * Thirteen placeholders with TIRE_TIME last, after RANK. On a duplicate key MONITOR_ID and DAY
     * are kept and the rest overwritten.
     */
    public static String monitorSql = "INSERT INTO TIRE_MONITOR_MONTH(" +
            "MONITOR_ID,DAY,MONITOR_NAME,ORG_ID,ORG_NAME,PLATE_COLOR,VEHICLE_TYPE,CNT_SUM,CNT_DAY,CNT_NIGHT,CNT_ACC,`RANK`,TIRE_TIME" +
            ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE MONITOR_NAME = VALUES(MONITOR_NAME)," +
            "ORG_ID = VALUES(ORG_ID),ORG_NAME = VALUES(ORG_NAME),PLATE_COLOR = VALUES(PLATE_COLOR)," +
            "VEHICLE_TYPE = VALUES(VEHICLE_TYPE),CNT_SUM = VALUES(CNT_SUM),CNT_DAY = VALUES(CNT_DAY)," +
            "CNT_NIGHT = VALUES(CNT_NIGHT),CNT_ACC = VALUES(CNT_ACC),`RANK` = VALUES(`RANK`),TIRE_TIME = VALUES(TIRE_TIME)";

    /**
     * ORG_ID comes first here; ORG_ID, DAY and MONITOR_ID are not updated on a duplicate key.
     */
    public static String monitorOrgSql = "INSERT INTO TIRE_MONITOR_MONTH_BY_ORG(" +
            "ORG_ID,DAY,MONITOR_ID,MONITOR_NAME,ORG_NAME,PLATE_COLOR,VEHICLE_TYPE,CNT_SUM,CNT_DAY,CNT_NIGHT,CNT_ACC,`RANK`,TIRE_TIME" +
            ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE MONITOR_NAME = VALUES(MONITOR_NAME)," +
            "ORG_NAME = VALUES(ORG_NAME),PLATE_COLOR = VALUES(PLATE_COLOR),VEHICLE_TYPE = VALUES(VEHICLE_TYPE)," +
            "CNT_SUM = VALUES(CNT_SUM),CNT_DAY = VALUES(CNT_DAY),CNT_NIGHT = VALUES(CNT_NIGHT),CNT_ACC = VALUES(CNT_ACC)," +
            "`RANK` = VALUES(`RANK`),TIRE_TIME = VALUES(TIRE_TIME)";

    /**
     * Ten placeholders ending RANK, CNT_MONITOR, TIRE_TIME. ORG_ID and DAY stay unchanged on a
     * duplicate key.
     */
    public static String orgSql = "INSERT INTO TIRE_ORG_MONTH(" +
            "ORG_ID,DAY,ORG_NAME,CNT_SUM,CNT_DAY,CNT_NIGHT,CNT_ACC,`RANK`,CNT_MONITOR,TIRE_TIME" +
            ") VALUES(?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE ORG_NAME = VALUES(ORG_NAME)," +
            "CNT_SUM = VALUES(CNT_SUM),CNT_DAY = VALUES(CNT_DAY),CNT_NIGHT = VALUES(CNT_NIGHT)," +
            "CNT_ACC = VALUES(CNT_ACC),`RANK` = VALUES(`RANK`),CNT_MONITOR = VALUES(CNT_MONITOR),TIRE_TIME = VALUES(TIRE_TIME)";
}
