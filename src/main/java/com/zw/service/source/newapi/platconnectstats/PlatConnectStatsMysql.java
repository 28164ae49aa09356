/*
 * SQL text for a two-stage platform connection roll-up. Link events for a time window roll up into
 * daily rows, and daily rows roll up into monthly rows. The daily table's name suffix is filled in
 * through %s. The same suffix must be used when the daily rows are read back. The platform query
 * returns id, name and creation time under camel-case aliases.
 */
package com.zw.service.source.newapi.platconnectstats;

public class PlatConnectStatsMysql {

    /**
     * The window is half-open, so an event at exactly the upper bound belongs to the next window,
     * not this one.
     */
    public static String getDaySql = "SELECT LINK_TIME,PLATFORM_ID,PLATFORM_NAME,LINK_TYPE,LINK_STATUS," +
            "SOURCE_TYPE FROM PLAT_CONNECT_INFO WHERE LINK_TIME >= %d AND LINK_TIME < %d";

    public static String getPlatSql = "SELECT id,platform_name platformName,create_data_time createDataTime FROM " +
            "zw_m_809_setting WHERE flag = 1";

    /**
     * Nine placeholders bind in the listed column order. On a duplicate key every column except
     * DAY, PLATFORM_ID and LINK_TYPE is overwritten, so a rerun replaces figures rather than
     * adding to them.
     */
    public static String daySql = "INSERT INTO PLAT_CONNECT_STATS_DAY_%s(DAY,PLATFORM_ID,LINK_TYPE,PLATFORM_NAME," +
            "CREATE_TIME,ONLINE_DURATION,INTERRUPT_NUM,INTERRUPT_DURATION,ONLINE_RATE) " +
            "VALUES(?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE PLATFORM_NAME = VALUES(PLATFORM_NAME)," +
            "CREATE_TIME = VALUES(CREATE_TIME),ONLINE_DURATION = VALUES(ONLINE_DURATION)," +
            "INTERRUPT_NUM = VALUES(INTERRUPT_NUM),INTERRUPT_DURATION = VALUES(INTERRUPT_DURATION),ONLINE_RATE = VALUES(ONLINE_RATE)";

    public static String getMonthSql = "SELECT DAY,PLATFORM_ID,LINK_TYPE,PLATFORM_NAME,CREATE_TIME," +
            "ONLINE_DURATION,INTERRUPT_NUM,INTERRUPT_DURATION,ONLINE_RATE FROM PLAT_CONNECT_STATS_DAY_%s";

    public static String monthSql = "INSERT INTO PLAT_CONNECT_STATS_MONTH(MONTH,PLATFORM_ID,LINK_TYPE,PLATFORM_NAME,CREATE_TIME," +
            "STATS_DAYS,ONLINE_DURATION,INTERRUPT_NUM,INTERRUPT_DURATION,ONLINE_RATE) VALUES(?,?,?,?,?,?,?,?,?,?) " +
            "ON DUPLICATE KEY UPDATE PLATFORM_NAME = VALUES(PLATFORM_NAME),CREATE_TIME = VALUES(CREATE_TIME)," +
            "STATS_DAYS = VALUES(STATS_DAYS),ONLINE_DURATION = VALUES(ONLINE_DURATION)," +
            "INTERRUPT_NUM = VALUES(INTERRUPT_NUM),INTERRUPT_DURATION = VALUES(INTERRUPT_DURATION)," +
            "ONLINE_RATE = VALUES(ONLINE_RATE)";

}
