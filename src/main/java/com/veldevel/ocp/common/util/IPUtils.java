package com.veldevel.ocp.common.util;

/**
 * IP address helpers.
 */
public final class IPUtils {

    private IPUtils() {}

    /**
     * The server name "ip:port"; an IPv6 address is bracketed, "[ip]:port".
     */
    public static String serverName(String ip, String port) {
        String host = ip != null && ip.contains(":") && !ip.startsWith("[") ? "[" + ip + "]" : ip;
        return host + ":" + port;
    }
}
