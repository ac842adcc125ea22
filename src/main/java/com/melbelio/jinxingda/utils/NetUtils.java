package com.melbelio.jinxingda.utils;

public class NetUtils {

    /**
     * Dotted form of an address stored low byte first, as DhcpInfo holds them.
     */
    public static String long2ip(long ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
