package com.veldenia.base.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Local network addresses of the box.
 */
public class NetUtil {

    /**
     * The first IPv4 address of an interface that is up and not loopback, or "0.0.0.0" when there
     * is none.
     */
    public static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("NetUtil", e);
        }
        return "0.0.0.0";
    }

    /**
     * Same as getIpAddress, but "" when the box has no address.
     */
    public static String getLocalIp() {
        String ip = getIpAddress();
        return "0.0.0.0".equals(ip) ? "" : ip;
    }

    /**
     * Android gives IPv4 addresses as an int in little-endian byte order.
     */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);
    }
}
