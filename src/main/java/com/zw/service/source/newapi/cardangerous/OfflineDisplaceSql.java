package com.zw.service.source.newapi.cardangerous;

public class OfflineDisplaceSql {

    /**
     * One day of offline displacement details, by END_TIME (the moment the monitor reappears); the
     * window is in epoch seconds and half-open.
     */
    public static String getDaySql = "SELECT END_TIME,MONITOR_ID,MONITOR_NAME,PLATE_COLOR,MONITOR_TYPE,GROUP_NAME,START_TIME," +
            "DISPLACE_MILE FROM OFFLINE_DISPLACE_DETAIL WHERE END_TIME >= %d AND END_TIME < %d";

    /**
     * On a duplicate key only OFFLINE_DISPLACE is replaced, so rerunning a day overwrites the count.
     */
    public static String saveMysql = "INSERT INTO LOCATION_STATS_DETAIL(DAY,MONITOR_ID,OFFLINE_DISPLACE) " +
            "VALUES(?,?,?) ON DUPLICATE KEY UPDATE OFFLINE_DISPLACE = VALUES(OFFLINE_DISPLACE)";
}
