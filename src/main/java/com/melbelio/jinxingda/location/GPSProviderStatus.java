package com.melbelio.jinxingda.location;

/**
 * 定义GPS状态常量
 */
public class GPSProviderStatus {
    /**
     * GPS状态可用
     */
    public static final int GPS_ENABLED = 0;
    /**
     * GPS状态禁用
     */
    public static final int GPS_DISABLED = 1;
    /**
     * GPS不在服务状态
     */
    public static final int GPS_OUT_OF_SERVICE = 2;
    /**
     * GPS临时不可用状态
     */
    public static final int GPS_TEMPORARILY_UNAVAILABLE = 3;
    /**
     * GPS可用
     */
    public static final int GPS_AVAILABLE = 4;

}
