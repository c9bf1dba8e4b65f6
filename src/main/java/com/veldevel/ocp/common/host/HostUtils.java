package com.veldevel.ocp.common.host;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

/**
 * Facts about the host this server runs on.
 */
@Slf4j
public final class HostUtils {

    private HostUtils() {}

    /**
     * The first IPv4 address of an up, non-loopback interface that is not link-local; else the
     * address of the local host name; else the loopback address.
     */
    public static String getLocalIp() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()
                            && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            log.warn("Failed to list network interfaces: {}", e.getMessage());
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.warn("Failed to resolve the local host: {}", e.getMessage());
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
