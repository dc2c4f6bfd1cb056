package com.veldenia.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.veldenia.ProxyEngine;
import com.veldenia.adview.util.CommonUtils;
import com.veldenia.config.util.AppUtil;

/**
 * Identity of the host app towards the SDK servers: its app key and channel come from the
 * manifest meta-data, its version from the package manager.
 */
public class AppKeyUtil {

    private static final String META_APP_KEY = "SHIKE_SDK_APPKEY";
    private static final String META_STATIC_CONFIG = "SHIKE_SDK_STATIC_CONFIG";

    public static String getAppKey() {
        String appKey = getMetaValue(META_APP_KEY);
        return appKey == null ? "" : appKey;
    }

    public static String getMetaValue(String key) {
        return AppUtil.getMetaData(ProxyEngine.getContext(), key);
    }

    public static String getVersionName() {
        Context context = ProxyEngine.getContext();
        if (context == null) {
            return "";
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.error("AppKeyUtil", e);
            return "";
        }
    }

    /**
     * -1 when the SDK has no context yet.
     */
    public static int getVersionCode() {
        Context context = ProxyEngine.getContext();
        if (context == null) {
            return -1;
        }
        return AppUtil.getVersionCode(context, context.getPackageName());
    }

    public static boolean isAppInstalled(String pkg) {
        return !TextUtils.isEmpty(pkg) && CommonUtils.isAppInstalled(pkg);
    }

    /**
     * The host app itself and the SDK's companion remote-control app are known to the SDK.
     */
    public static boolean isKnownApp(String pkg) {
        Context context = ProxyEngine.getContext();
        return pkg != null && ((context != null && pkg.equals(context.getPackageName()))
                || pkg.equals(ProxyEngine.TVLIVE_REMOTE_PACKAGENAME));
    }

    /**
     * Installed system apps may be started by an "am" command.
     */
    public static boolean isAllowedApp(String pkg) {
        Context context = ProxyEngine.getContext();
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The terminal asks for its fixed (static) configuration when the manifest meta-data says
     * "true".
     */
    public static boolean useStaticConfig() {
        return "true".equalsIgnoreCase(getMetaValue(META_STATIC_CONFIG));
    }
}
