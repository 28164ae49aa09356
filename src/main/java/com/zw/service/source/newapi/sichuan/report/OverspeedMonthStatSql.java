/*
 * SQL text for a monthly overspeed roll-up. Daily rows with a total count and nine CNT_P_* counts
 * are read from a table named through %s. They are then upserted per monitor, per monitor within
 * an organization, and per organization, each with a RANK value. All four strings list the same
 * nine CNT_P_* columns, so adding or renaming one means editing each string and its placeholder
 * count.
 */
package com.zw.service.source.newapi.sichuan.report;

public class OverspeedMonthStatSql {
    /**
     * %s is the full table name, and with no WHERE clause every row in it is read.
     */
    public static String getDaySql = "SELECT MONITOR_ID,DAY,MONITOR_NAME,ORG_ID,ORG_NAME,PLATE_COLOR,VEHICLE_TYPE," +
            "CNT_SUM,CNT_P_20_T_5,CNT_P_20_T_10,CNT_P_20_T_MAX," +
            "CNT_P_50_T_5,CNT_P_50_T_10,CNT_P_50_T_MAX," +
            "CNT_P_MAX_5,CNT_P_MAX_10,CNT_P_MAX_T_MAX FROM %s ";

    /**
     * Eighteen placeholders bind in listed column order, MONITOR_ID first and RANK last. On a
     * duplicate key every column except MONITOR_ID and DAY is overwritten, so running again
     * replaces earlier figures instead of adding to them.
     */
    public static String monitorSql = "INSERT INTO OVERSPEED_MONITOR_MONTH(" +
            "MONITOR_ID,DAY,MONITOR_NAME,ORG_ID,ORG_NAME,PLATE_COLOR,VEHICLE_TYPE,CNT_SUM," +
            "CNT_P_20_T_5,CNT_P_20_T_10,CNT_P_20_T_MAX,CNT_P_50_T_5,CNT_P_50_T_10,CNT_P_50_T_MAX," +
            "CNT_P_MAX_5,CNT_P_MAX_10,CNT_P_MAX_T_MAX,`RANK`) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
            "ON DUPLICATE KEY UPDATE MONITOR_NAME = VALUES(MONITOR_NAME)," +
            "ORG_ID = VALUES(ORG_ID),ORG_NAME = VALUES(ORG_NAME)," +
            "PLATE_COLOR = VALUES(PLATE_COLOR),VEHICLE_TYPE = VALUES(VEHICLE_TYPE)," +
            "CNT_SUM = VALUES(CNT_SUM),CNT_P_20_T_5 = VALUES(CNT_P_20_T_5)," +
            "CNT_P_20_T_10 = VALUES(CNT_P_20_T_10),CNT_P_20_T_MAX = VALUES(CNT_P_20_T_MAX)," +
            "CNT_P_50_T_5 = VALUES(CNT_P_50_T_5),CNT_P_50_T_10 = VALUES(CNT_P_50_T_10),CNT_P_50_T_MAX = VALUES(CNT_P_50_T_MAX)," +
            "CNT_P_MAX_5 = VALUES(CNT_P_MAX_5),CNT_P_MAX_10 = VALUES(CNT_P_MAX_10),CNT_P_MAX_T_MAX = VALUES(CNT_P_MAX_T_MAX)" +
            ",`RANK` = VALUES(`RANK`)";

    /**
     * The same counts with ORG_ID leading the column list. ORG_ID, DAY and MONITOR_ID are left as
     * they are on a duplicate key.
     */
    public static String monitorOrgSql = "INSERT INTO OVERSPEED_MONITOR_MONTH_BY_ORG(" +
            "ORG_ID,DAY,MONITOR_ID,MONITOR_NAME,ORG_NAME,PLATE_COLOR,VEHICLE_TYPE,CNT_SUM," +
            "CNT_P_20_T_5,CNT_P_20_T_10,CNT_P_20_T_MAX,CNT_P_50_T_5,CNT_P_50_T_10,CNT_P_50_T_MAX," +
            "CNT_P_MAX_5,CNT_P_MAX_10,CNT_P_MAX_T_MAX,`RANK`) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
            "ON DUPLICATE KEY UPDATE MONITOR_NAME = VALUES(MONITOR_NAME),ORG_NAME = VALUES(ORG_NAME)," +
            "PLATE_COLOR = VALUES(PLATE_COLOR),VEHICLE_TYPE = VALUES(VEHICLE_TYPE)," +
            "CNT_SUM = VALUES(CNT_SUM),CNT_P_20_T_5 = VALUES(CNT_P_20_T_5)," +
            "CNT_P_20_T_10 = VALUES(CNT_P_20_T_10),CNT_P_20_T_MAX = VALUES(CNT_P_20_T_MAX)," +
            "CNT_P_50_T_5 = VALUES(CNT_P_50_T_5),CNT_P_50_T_10 = VALUES(CNT_P_50_T_10)," +
            "CNT_P_50_T_MAX = VALUES(CNT_P_50_T_MAX),CNT_P_MAX_5 = VALUES(CNT_P_MAX_5)," +
            "CNT_P_MAX_10 = VALUES(CNT_P_MAX_10),CNT_P_MAX_T_MAX = VALUES(CNT_P_MAX_T_MAX)" +
            ",`RANK` = VALUES(`RANK`)";

    /**
     * Fifteen placeholders; here CNT_MONITOR comes after RANK, so binding code must follow this
     * order, not the order used by the monitor strings.
     */
    public static String orgSql = "INSERT INTO OVERSPEED_ORG_MONTH(" +
            "ORG_ID,DAY,ORG_NAME,CNT_SUM," +
            "CNT_P_20_T_5,CNT_P_20_T_10,CNT_P_20_T_MAX,CNT_P_50_T_5," +
            "CNT_P_50_T_10,CNT_P_50_T_MAX,CNT_P_MAX_5,CNT_P_MAX_10," +
            "CNT_P_MAX_T_MAX,`RANK`,CNT_MONITOR" +
            ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
            "ON DUPLICATE KEY UPDATE ORG_NAME = VALUES(ORG_NAME),CNT_SUM = VALUES(CNT_SUM),CNT_P_20_T_5 = VALUES(CNT_P_20_T_5)," +
            "CNT_P_20_T_10 = VALUES(CNT_P_20_T_10),CNT_P_20_T_MAX = VALUES(CNT_P_20_T_MAX),CNT_P_50_T_5 = VALUES(CNT_P_50_T_5)," +
            "CNT_P_50_T_10 = VALUES(CNT_P_50_T_10),CNT_P_50_T_MAX = VALUES(CNT_P_50_T_MAX),CNT_P_MAX_5 = VALUES(CNT_P_MAX_5)," +
            "CNT_P_MAX_10 = VALUES(CNT_P_MAX_10),CNT_P_MAX_T_MAX = VALUES(CNT_P_MAX_T_MAX),`RANK` = VALUES(`RANK`)" +
            ",CNT_MONITOR = VALUES(CNT_MONITOR)";
}
