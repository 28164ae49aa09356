/*
 * SQL text for a monthly line-deviation roll-up. Daily rows are read from a table whose whole name
 * is supplied through %s. Results are upserted at three levels, each carrying a RANK value: per
 * monitor, per monitor within an organization, and per organization.
 */
package com.zw.service.source.newapi.sichuan.report;

public class LineDeviateStatSql {
    /**
     * %s is the full table name, not just a suffix, and with no WHERE clause every row in that
     * table is read.
     */
    public static String getDaySql = "SELECT MONITOR_ID,DAY,MONITOR_NAME,ORG_ID,ORG_NAME,PLATE_COLOR," +
            "VEHICLE_TYPE,CNT_DEVIATE,CNT_FOLLOW,CNT_SUM FROM %s ";

    /**
     * RANK is backquoted because MySQL 8 reserves the word. MONITOR_ID and MONTH keep their values
     * on a duplicate key, while all other listed columns are overwritten.
     */
    public static String monitorSql = "INSERT INTO LINE_DEVIATE_MONITOR_MONTH(" +
            "MONITOR_ID,MONTH,MONITOR_NAME,ORG_ID,ORG_NAME,PLATE_COLOR,VEHICLE_TYPE,CNT_DEVIATE,CNT_FOLLOW,CNT_SUM,`RANK`" +
            ") VALUES(?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE MONITOR_NAME = VALUES(MONITOR_NAME)," +
            "ORG_ID = VALUES(ORG_ID),ORG_NAME = VALUES(ORG_NAME),PLATE_COLOR = VALUES(PLATE_COLOR)," +
            "VEHICLE_TYPE = VALUES(VEHICLE_TYPE),CNT_DEVIATE = VALUES(CNT_DEVIATE),CNT_FOLLOW = VALUES(CNT_FOLLOW)," +
            "CNT_SUM = VALUES(CNT_SUM),`RANK` = VALUES(`RANK`)";

    /**
     * The same per-monitor counts, listed with ORG_ID first. ORG_ID, MONTH and MONITOR_ID are not
     * updated on a duplicate key.
     */
    public static String monitorOrgSql = "INSERT INTO LINE_DEVIATE_ORG_MONITOR_MONTH(" +
            "ORG_ID,MONTH,MONITOR_ID,MONITOR_NAME,ORG_NAME,PLATE_COLOR,VEHICLE_TYPE,CNT_DEVIATE,CNT_FOLLOW,CNT_SUM,`RANK`" +
            ") VALUES(?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE MONITOR_NAME = VALUES(MONITOR_NAME)," +
            "ORG_NAME = VALUES(ORG_NAME),PLATE_COLOR = VALUES(PLATE_COLOR),VEHICLE_TYPE = VALUES(VEHICLE_TYPE)," +
            "CNT_DEVIATE = VALUES(CNT_DEVIATE),CNT_FOLLOW = VALUES(CNT_FOLLOW),CNT_SUM = VALUES(CNT_SUM)," +
            "`RANK` = VALUES(`RANK`)";

    /**
     * Eight placeholders, with CNT_MONITOR right after ORG_NAME. On a duplicate key only ORG_ID
     * and MONTH are left unchanged.
     */
    public static String orgSql = "INSERT INTO LINE_DEVIATE_ORG_MONTH(" +
            "ORG_ID,MONTH,ORG_NAME,CNT_MONITOR,CNT_DEVIATE,CNT_FOLLOW,CNT_SUM,`RANK`" +
            ") VALUES(?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE ORG_NAME = VALUES(ORG_NAME)" +
            ",CNT_MONITOR = VALUES(CNT_MONITOR),CNT_DEVIATE = VALUES(CNT_DEVIATE),CNT_FOLLOW = VALUES(CNT_FOLLOW)," +
            "CNT_SUM = VALUES(CNT_SUM),`RANK` = VALUES(`RANK`)";
}
