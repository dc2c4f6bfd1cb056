/*
 * Backs a daily count in shared preferences; the count is always read and written together with
 * the date it belongs to.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.cydara.tv.METV;

/**
 * Per-day counter kept in the "SeldanixLiveSave" preferences.
 */
public class CacheData {
    private static CacheData instance;

    private SharedPreferences preferences;

    public static synchronized CacheData getInstance() {
        if (instance == null) {
            instance = new CacheData();
        }
        return instance;
    }

    private CacheData() {
        preferences = METV.appContext.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored count only when its saved date equals today's date. On a new day, or
     * before any save, it returns 0 without clearing the old value.
     */
    public int getTodayStartTimes() {
        String date = preferences.getString("ShoppingChannelStartDate", "");
        String currentDate = SeldanixLetvTime.getInstance().getCurrentDate();
        if (currentDate.equals(date)) {
            return preferences.getInt("ShoppingChannelStartTimes", 0);
        } else {
            return 0;
        }
    }

    /**
     * Each save stamps today's date, so any count written starts that day's window afresh.
     */
    public void setTodayStartTimes(int startTimes) {
        String currentDate = SeldanixLetvTime.getInstance().getCurrentDate();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ShoppingChannelStartDate", currentDate);
        editor.putInt("ShoppingChannelStartTimes", startTimes);
        editor.apply();
    }
}
