package com.cydara.tv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User settings kept in the "SeldanixLiveSave" preferences.
 * Decode type: 1 default (automatic), 2 hardware, 3 software.
 * Source sort mode: 0 default order, 1 HD (XD) sources first, 2 SD (plain) sources first.
 */
public class Settings {
    private static final String PREFS_NAME = "SeldanixLiveSave";
    private static final String KEY_DECODE_TYPE = "DecodeType";
    private static final String KEY_SOURCE_SORT_MODE = "SourceSortMode";

    private static Settings instance;

    private SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    public int getDecodeType() {
        return preferences.getInt(KEY_DECODE_TYPE, 1);
    }

    public void setDecodeType(int decodeType) {
        preferences.edit().putInt(KEY_DECODE_TYPE, decodeType).apply();
    }

    public int getSourceSortMode() {
        return preferences.getInt(KEY_SOURCE_SORT_MODE, 0);
    }

    public void setSourceSortMode(int mode) {
        preferences.edit().putInt(KEY_SOURCE_SORT_MODE, mode).apply();
    }
}
