package com.veldenia.adview.config;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.veldenia.ProxyEngine;
import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.nmagent.bean.nms.request.AreaInfo;

/**
 * Addresses of the ad platform. Its base address is RES_URL of the iepg serverConfig, stored as
 * pref mis_url; the config and schedule requests are the paths of AdApi under it.
 */
public class AdConfig {

    /**
     * Scheme and host of the ad platform, for the pages' getInterfaceHost; set by getAdUrl.
     */
    public static String interfaceHost = "";

    public static String getAdUrl() {
        String url = PrefsUtil.getString("mis_url", "");
        if (isHttpUrl(url)) {
            Uri uri = Uri.parse(url);
            interfaceHost = uri.getScheme() + "://" + uri.getAuthority();
        }
        return url;
    }

    private static boolean isHttpUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isAdUrlReady(Context context) {
        return isHttpUrl(getAdUrl());
    }

    /**
     * The SDK has its context and the ad platform address is known.
     */
    public static boolean isReady(Context context) {
        return ProxyEngine.getContext() != null && isAdUrlReady(context);
    }

    private static String baseUrl() {
        String url = getAdUrl();
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getServerUrl() {
        return baseUrl() + "getConfig";
    }

    /**
     * The schedule of a channel for the box's area (pref area_info, the ip lookup answer).
     */
    public static String buildScheduleUrl(Context context, String channelId) {
        String regionId = "";
        String cityId = "";
        String areaJson = PrefsUtil.getString("area_info", "");
        if (!TextUtils.isEmpty(areaJson)) {
            try {
                AreaInfo areaInfo = JsonUtil.getInstance().fromJson(areaJson, AreaInfo.class);
                if (areaInfo != null && areaInfo.getData() != null) {
                    regionId = areaInfo.getData().getRegion_id();
                    cityId = areaInfo.getData().getCity_id();
                }
            } catch (Exception ignored) {
            }
        }
        return Uri.parse(baseUrl() + "getSchedule").buildUpon()
                .appendQueryParameter("mediaId", channelId == null ? "" : channelId)
                .appendQueryParameter("regionId", regionId == null ? "" : regionId)
                .appendQueryParameter("cityId", cityId == null ? "" : cityId)
                .appendQueryParameter("appKey", AppKeyUtil.getAppKey())
                .build().toString();
    }
}
