package com.zw.service.source.newapi.cardangerous;

public class VideoPollingSql {

    /**
     * One day of video polling records; the window is in epoch seconds and half-open.
     */
    public static String getDaySql = "SELECT START_TIME,STATUS,CHANNEL_NUM,MONITOR_ID,MONITOR_NAME,PLATE_COLOR,MONITOR_TYPE," +
            "GROUP_NAME,FAIL_REASON FROM VIDEO_POLLING_DETAIL WHERE START_TIME >= %d AND START_TIME < %d";

    /**
     * %s is the yyyyMM table suffix. Key (DAY, MONITOR_ID); a rerun of the day overwrites the row.
     */
    public static String saveMysql = "INSERT INTO VIDEO_POLLING_STATS_%s(DAY,MONITOR_ID,MONITOR_NAME,PLATE_COLOR,MONITOR_TYPE," +
            "GROUP_NAME,TOTAL,SUCCESS) VALUES(?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE MONITOR_NAME = VALUES(MONITOR_NAME)," +
            "PLATE_COLOR = VALUES(PLATE_COLOR),MONITOR_TYPE = VALUES(MONITOR_TYPE),GROUP_NAME = VALUES(GROUP_NAME)," +
            "TOTAL = VALUES(TOTAL),SUCCESS = VALUES(SUCCESS)";
}
