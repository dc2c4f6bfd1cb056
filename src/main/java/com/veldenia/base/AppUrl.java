package com.veldenia.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.business.BootService;
import com.veldenia.statistics.manager.UrlManager;

/**
 * Server addresses of the SDK. The iepg address is the base of the parameter requests; the
 * addresses of the other servers (mis_url, fuc_url, ynm_url, ...) come from its serverConfig
 * answer, which BootService fetches and stores in the preferences.
 */
public class AppUrl {

    private static boolean serverConfigRequested = false;

    public static void init(String iepgUrl) {
        if (!TextUtils.isEmpty(iepgUrl)) {
            UrlManager.setBaseUrl(iepgUrl);
        }
    }

    /**
     * Fetches the server addresses once per process, and again on a later call while the ad
     * platform address (mis_url) is still unknown.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        if (serverConfigRequested && !TextUtils.isEmpty(PrefsUtil.getString("mis_url", ""))) {
            return;
        }
        serverConfigRequested = true;
        try {
            Intent intent = new Intent(context.getApplicationContext(), BootService.class);
            intent.setAction("com.haishi.business.action.Boot");
            context.getApplicationContext().startService(intent);
        } catch (Exception e) {
            LogUtil.error("AppUrl", e);
        }
    }
}
