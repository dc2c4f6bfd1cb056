/*
 * Gathers device and network facts for reporting from Android build fields, hidden system
 * properties read by reflection, connectivity services and the eth0 sysfs file. getDeviceInfo puts
 * most of these into one DeviceInfo, together with area fields cached as JSON in preferences. The
 * identifier chain runs from getSerialNumber to getEthernetMac and falls back to DeviceUuid;
 * getMacAddress puts a system property in front of that chain. getIpAddress, getWifiSsid and
 * getGatewayIp read the context from ProxyEngine and return an empty string, or a fixed default
 * label for the SSID, when it is null.
 */
package com.veldenia.nmagent.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.veldenia.ProxyEngine;
import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.NetUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.bean.nms.request.DeviceInfo;
import com.veldenia.nmagent.bean.nms.request.AreaInfo;
import com.veldenia.util.StatisticsUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;

public class DeviceUtil {
    /**
     * Fills the fields one by one inside a single try. Any exception stops the filling at that
     * point and is logged, and the partly filled object is still returned, so callers never get
     * null.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        try {
            deviceInfo.setAppkey(AppKeyUtil.getAppKey());
            deviceInfo.setAppVersion(AppKeyUtil.getVersionName());
            deviceInfo.setAppVersionCode("" + AppKeyUtil.getVersionCode());
            deviceInfo.setBrand(Build.BRAND);
            deviceInfo.setChannel(AppKeyUtil.getMetaValue("SHIKE_SDK_CHANNEL"));
            // Device ID and serial number both come from getSerialNumber, so each is the
            // colon-free eth0 MAC when one is readable, otherwise the persisted DeviceUuid id.
            deviceInfo.setDeviceID(getSerialNumber());
            deviceInfo.setHardwareVersion(getHardwareVersion());
            deviceInfo.setIp(getIpAddress());
            deviceInfo.setMac(getEthernetMac());
            deviceInfo.setModel(Build.MODEL);
            deviceInfo.setResulotion(StatisticsUtil.getResolution(context));
            deviceInfo.setSdkVersion("2.5.1");
            deviceInfo.setSystemVersion(getSdkInt() + "");
            deviceInfo.setSerialNumber(getSerialNumber());
            deviceInfo.setOsVersion(getSystemProperty("ro.build.version.release", ""));

            // Area fields are copied only when the preference holds JSON that parses to an
            // AreaInfo. An empty preference leaves them unset, and a null data section throws into
            // the outer catch.
            String area_info = PrefsUtil.getString("area_info", "");
            if (!TextUtils.isEmpty(area_info)) {
                AreaInfo info = JsonUtil.getInstance().fromJson(area_info, AreaInfo.class);
                if (info != null) {
                    deviceInfo.setCity(info.getData().getCity());
                    deviceInfo.setIsp(info.getData().getIsp());
                    deviceInfo.setCity_id(info.getData().getCity_id());
                    deviceInfo.setRegion_id(info.getData().getRegion_id());
                    deviceInfo.setRegion(info.getData().getRegion());
                    deviceInfo.setArea(info.getData().getArea());
                    deviceInfo.setArea_id(info.getData().getArea_id());
                    deviceInfo.setCounty(info.getData().getCounty());
                    deviceInfo.setCounty_id(info.getData().getCounty_id());
                }
            }
        } catch (Exception exception) {
            LogUtil.error("DeviceUtil", exception);
        }
        return deviceInfo;
    }

    public static String getSmartId() {
        return getSystemProperty("yaha.stb.smartId", "");
    }

    /**
     * Returns the installed package's versionName, or an empty string when the package is not
     * found.
     */
    public static String getAppVersionName(Context context, String packageName) {
        String versionName = "";
        PackageManager mPackageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = mPackageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error("DeviceUtil", e);
        }
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }


    /**
     * Calls the hidden static SystemProperties.get through reflection, where the receiver object
     * is ignored because the method is static. The result is trimmed, and if reflection fails the
     * method returns an empty string rather than defValue.
     */
    public static String getSystemProperty(String key, String defValue) {
        String value = "";
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            Method getMethod = cls.getMethod("get", new Class[]{String.class, String.class});
            Object dummy = new Object();
            value = (String) getMethod.invoke(dummy, new Object[]{key, defValue});
        } catch (Exception e) {
            LogUtil.error("DeviceUtil", e);
        }
        return value.trim();
    }


    /**
     * Prefers the platform property. When that is empty the identifier chain supplies the value,
     * so the result may be a colon-free MAC or a DeviceUuid id.
     */
    public static String getMacAddress() {
        String mac = getSystemProperty("yaha.stb.mac", "");
        if (TextUtils.isEmpty(mac)) {
            mac = getSerialNumber();
        }
        return mac;
    }

    /**
     * Writes through the hidden static SystemProperties.set by reflection; failures are only
     * logged and nothing tells the caller.
     */
    public static void setSystemProperty(String key, String value) {
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            Method setMethod = cls.getMethod("set", new Class[]{String.class, String.class});
            Object dummy = new Object();
            setMethod.invoke(dummy, new Object[]{key, value});
        } catch (Exception e) {
            LogUtil.error("DeviceUtil", e);
        }
    }


    public static String getAreaCode() {
        return getSystemProperty("yaha.stb.areaCode", "");
    }

    public static String getUserId() {
        return getSystemProperty("yaha.stb.userID", "");
    }

    public static String getIpAddress() {
        String ipAddress = "";

        Context context = ProxyEngine.getContext();
        if (context == null) {
            return ipAddress;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
            ipAddress = NetUtil.getLocalIp();
            if (TextUtils.isEmpty(ipAddress) || "0.0.0.0".equals(ipAddress)) {
                ipAddress = "";
            } else {
                return NetUtil.getLocalIp();
            }
        } else {
            // Wifi takes priority over ethernet when both report connected. A null wifi
            // NetworkInfo counts as not connected.
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifiNetworkState = wifiNetInfo != null ? wifiNetInfo.getState() : NetworkInfo.State.UNKNOWN;
            // network type 9 is ethernet
            NetworkInfo networkInfo3rd = connectivityManager.getNetworkInfo(9);
            NetworkInfo.State networkInfo3rdState = networkInfo3rd != null ? networkInfo3rd.getState() : NetworkInfo.State.UNKNOWN;

            if (wifiNetworkState == NetworkInfo.State.CONNECTED) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    ipAddress = NetUtil.intToIp(wifiInfo.getIpAddress());
                } else {
                    LogUtil.debug("DeviceUtil", " wifi is null");
                }
            } else if (networkInfo3rdState == NetworkInfo.State.CONNECTED) {
                ipAddress = NetUtil.getLocalIp();
            }
        }
        return ipAddress;
    }


    /**
     * Returns the fixed default label unless the active network is up and wifi is connected.
     * Surrounding double quotes are stripped, so "Home" becomes Home. An unquoted SSID is returned
     * as is, and a null SSID is returned as null.
     */
    public static String getWifiSsid() {
        String wifiSSID_net = "有线网络";
        Context context = ProxyEngine.getContext();

        if (context == null) {
            return wifiSSID_net;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {

            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifiState = wifiNetInfo != null ? wifiNetInfo.getState() : NetworkInfo.State.UNKNOWN;
            if (wifiState == NetworkInfo.State.CONNECTED) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    wifiSSID_net = wifiInfo.getSSID();
                    // The length must exceed two, so a bare pair of quotes is returned unchanged
                    // rather than stripped to an empty string.
                    if (wifiSSID_net != null && wifiSSID_net.length() > 2) {
                        String start = wifiSSID_net.substring(0, 1);
                        String end = wifiSSID_net.substring(wifiSSID_net.length() - 1, wifiSSID_net.length());
                        if ("\"".equals(start) && "\"".equals(end)) {
                            return wifiSSID_net.substring(1, wifiSSID_net.length() - 1);
                        }
                    }
                }
            }
        }
        return wifiSSID_net;
    }


    public static String getBrand() {
        return Build.BRAND;
    }

    public static int getSdkInt() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getHardwareVersion() {
        return getSystemProperty("sys.devices.hwv", "0");
    }


    /**
     * Each call starts a shell process through getEthernetMac and logs the result. Only when that
     * gives an empty string does it fall back to DeviceUuid, which persists its id.
     */
    public static String getSerialNumber() {
        String serialNumber = getEthernetMac();
        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = DeviceUuid.getDeviceId();
        }
        LogUtil.info("DeviceUtil", "serialnumber =" + serialNumber);
        return serialNumber;
    }

    public static String getPlatformType() {
        return "1";
    }

    /**
     * Reads eth0's address from sysfs through a cat process and keeps only the first line,
     * trimmed. The value 02:00:00:00:00:00 is treated as no address. Any other value loses its
     * colons, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff. No output or an IOException leaves an
     * empty string.
     */
    public static String getEthernetMac() {
        String mac = "";
        String str = "";
        Process pp = null;
        LineNumberReader input = null;
        try {
            pp = Runtime.getRuntime().exec("cat /sys/class/net/eth0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            input = new LineNumberReader(ir);
            // The loop exits on the first non-null line or at the end of the stream, so an empty
            // file leaves mac empty.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    mac = str.trim();
                    break;
                }
            }
            if ("02:00:00:00:00:00".equals(mac)) {
                mac = "";
            } else {
                mac = mac.replace(":", "");
            }
        } catch (IOException e) {
            LogUtil.debug("DeviceUtil", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (pp != null) {
                pp.destroy();
            }
        }
        return mac;
    }


    /**
     * Only wifi yields a gateway, read from the DHCP info and converted by NetUtil.intToIp.
     * Ethernet, other transports, no active network and a null context all give an empty string.
     */
    public static String getGatewayIp() {
        String gatewayIp = "";
        Context context = ProxyEngine.getContext();

        if (context == null) {
            return gatewayIp;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
            gatewayIp = "";
        } else {
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifiNetworkState = wifiNetInfo != null ? wifiNetInfo.getState() : NetworkInfo.State.UNKNOWN;
            NetworkInfo networkInfo3rd = connectivityManager.getNetworkInfo(9);
            NetworkInfo.State networkInfo3rdState = networkInfo3rd != null ? networkInfo3rd.getState() : NetworkInfo.State.UNKNOWN;

            if (wifiNetworkState == NetworkInfo.State.CONNECTED) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpinfo = wifiManager.getDhcpInfo();
                if (dhcpinfo != null) {
                    gatewayIp = NetUtil.intToIp(dhcpinfo.gateway);
                } else {
                    LogUtil.debug("DeviceUtil", " wifi is null");
                }
            } else if (networkInfo3rdState == NetworkInfo.State.CONNECTED) {
                gatewayIp = "";
            }
        }
        return gatewayIp;
    }
}
