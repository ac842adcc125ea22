/*
 * Shared broadcast actions, extra keys, handshake strings and integer type codes. Every broadcast
 * action is ACTION_PREFIX plus a suffix, so all of them share one namespace. The device-type
 * strings are the request and the expected answer in MyService's handshake, and the DEV_ groups
 * are small numeric codes for vendor, WiFi chip, CPU and operating system.
 */
package com.melbelio.jinxingda.utils;

public class Constants {
    public static final String KEY_DEVICE_CONNECTION_ERROR = "device_connection_error";
    public static final String ACTION_PREFIX = "com.jieli.stream.player_";
    public static final String ACTION_INIT_CTP_SOCKET_SUCCESS = ACTION_PREFIX + "init_ctp_socket_success";//连接成功
    public static final String ACTION_SDCARD_STATE = ACTION_PREFIX + "sdcard_state";//sd卡状态
    public static final String ACTION_DEVICE_CONNECTION_ERROR = ACTION_PREFIX + "device_connection_error";//连接错误
    public static final String KEY_SDCARD_STATE = "sdcard_state";
    /**
     * The four NET_ codes are distinct, but they are not declared in numeric order: the success
     * code 0x23333 comes last.
     */
    public static final int NET_RECEIVE_MESSAGE_UPDATE = 0x23332;//消息接收更新
    public static final int NET_TCP_INIT_ERROR = 0x23334;//tcp初始化错误
    public static final int NET_UDP_INIT_ERROR = 0x23335;//udp初始化错误
    public static final int NET_RECEIVE_MESSAGE_SUCCESS = 0x23333;//消息接收成功

    /**
     * MyService uses this value both as a switch case label and as a broadcast action, which needs
     * a static final String literal.
     */
    public static final String GET_DEVICE_TYPE = "3950";//获取设备类型
    public static final String GET_DEVICE_TYPE_SEND = "Who_are_you?";//发送内容
    /**
     * MyService compares the reply with equals, so it must match this string exactly, including
     * case.
     */
    public static final String GET_DEVICE_TYPE_RECEIVE = "I_am_sunflower!";//接收内容

    //厂商类型
    public static final int DEV_VENDOR_TYPE_SUNFLOWER = 0x1;

    /**
     * Codes restart at 1 within each group, so a value means nothing without knowing its group.
     */
    public static final int DEV_VENDOR_TYPE_JXD = 0x2;

    //WiFi类型
    public static final int DEV_WIFI_TYPE_MT7601 = 0x1;

    public static final int DEV_WIFI_TYPE_AR1021G = 0x2;

    public static final int DEV_WIFI_TYPE_RTL8192DU	= 0x3;

    /**
     * The same name AR9331 is WiFi code 4 but CPU code 1, so the two must not be mixed.
     */
    public static final int DEV_WIFI_TYPE_AR9331 = 0x4;

    //CPU类型
    public static final int DEV_CPU_TYPE_AR9331	= 0x1;//CPU:AR9331

    public static final int DEV_CPU_TYPE_HI3518EV200 = 0x2;//CPU:HI3518EV200

    public static final int DEV_CPU_TYPE_AK3702C = 0x3;//CPU:AK3702C

    public static final int DEV_CPU_TYPE_AC5303 = 0x4;//CPU:AC5303

    //操作系统类型
    public static final int DEV_OP_SYSTEM_TYPE_LINUX = 0x1;

    /**
     * Operating system codes run from 1 to 4 like the other groups.
     */
    public static final int DEV_OP_SYSTEM_TYPE_LITEOS = 0x2;

    public static final int DEV_OP_SYSTEM_TYPE_AKOS = 0x3;

    public static final int DEV_OP_SYSTEM_TYPE_JIELIOS = 0x4;

}
