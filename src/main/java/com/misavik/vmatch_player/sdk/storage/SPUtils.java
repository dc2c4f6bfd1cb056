package com.misavik.vmatch_player.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings (update servers, installed update), kept in SharedPreferences.
 */
public class SPUtils {

    private static final String PREFS_NAME = "VMatchSDK";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        try {
            return getPrefs(context).getString(key, defValue);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return defValue;
    }

    public static void putString(Context context, String key, String value) {
        try {
            getPrefs(context).edit().putString(key, value).apply();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
