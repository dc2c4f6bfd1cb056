package com.veldenia.util;

import com.veldenia.base.util.PrefsUtil;

/**
 * Report servers given by the server config (BootService stores "ynm_url" and "fuc_url").
 */
public class EndpointConfig {

    public static String getYnmUrl() {
        return PrefsUtil.getString("ynm_url", "");
    }

    public static String getFucUrl() {
        return PrefsUtil.getString("fuc_url", "");
    }
}
