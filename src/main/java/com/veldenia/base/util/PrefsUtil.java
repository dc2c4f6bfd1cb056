package com.veldenia.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldenia.ProxyEngine;

/**
 * SDK-wide preferences. Callers pass no Context, so the one the SDK was given through
 * ProxyEngine is used. Before the SDK has a Context reads return the default and writes are
 * dropped.
 */
public class PrefsUtil {

    private static final String PREFS_NAME = "veldenia_sdk";

    private static SharedPreferences getPrefs() {
        Context context = ProxyEngine.getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? defValue : prefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? defValue : prefs.getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? defValue : prefs.getBoolean(key, defValue);
    }

    public static void remove(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * Stores the value under the preference type of its class; any other object is stored as its
     * text.
     */
    public static void put(String key, Object value) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /**
     * Reads the value with the preference type of the default, so get(key, "") gives a String and
     * get(key, 0L) a Long.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defValue) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null || !prefs.contains(key)) {
            return defValue;
        }
        Object value;
        if (defValue instanceof Long) {
            value = prefs.getLong(key, (Long) defValue);
        } else if (defValue instanceof Integer) {
            value = prefs.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            value = prefs.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            value = prefs.getFloat(key, (Float) defValue);
        } else {
            value = prefs.getString(key, (String) defValue);
        }
        return (T) value;
    }
}
