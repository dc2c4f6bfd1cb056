/*
 * Caches a string fetched over HTTP in SharedPreferences and refetches it only after a
 * subclass-defined duration has passed. refresh() compares the current time with a stored
 * timestamp. When stale, it calls onRefreshStart, stamps the time and requests getUrl(), handing
 * the body (or null on error) to onDataLoaded and caching non-empty bodies. Otherwise it passes
 * the cached string to onDataLoaded. Keys are prefixed with getTag().
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

public abstract class StringGetter {
    protected SharedPreferences preferences;
    protected Context context;

    public StringGetter(Context context) {
        this.context = context;
        // Called from the superclass constructor before subclass fields are initialised, so
        // overrides must rely only on the context and constants.
        this.preferences = openPreferences(context);
    }

    protected abstract SharedPreferences openPreferences(Context context);

    public void refresh() {
        long now = System.currentTimeMillis();
        // A missing timestamp reads as 0, which makes the first call fetch.
        if (now - preferences.getLong(getTag() + ":updateTime", 0) > getCacheDuration()) {
            onRefreshStart();
            Log.d(getTag(), "update!");

            // Stamped before the request completes, so a failed fetch still suppresses further
            // fetches until the cache duration passes.
            preferences.edit().putLong(getTag() + ":updateTime", now).apply();
            OkHttpUtil.getString(getUrl(), null, false, -1, -1, new ReqCallBack() {
                @Override
                public void onSuccess(Object o) {
                    String s = (String) o;
                    handleResult(s);
                }

                @Override
                public void onError(Exception e) {
                    onDataLoaded(null);
                }

                public void handleResult(String s) {
                    if (!TextUtils.isEmpty(s))
                        saveCachedData(s);
                    onDataLoaded(s);
                }
            });
        } else {
            Log.d(getTag(), "use local!");

            onDataLoaded(loadCachedData());
        }
    }

    private void saveCachedData(String s) {
        preferences.edit().putString(getTag() + ":data", s).apply();
    }

    protected String loadCachedData() {
        return preferences.getString(getTag() + ":data", null);
    }

    protected void onRefreshStart() {

    }

    protected abstract void onDataLoaded(String s);

    protected abstract long getCacheDuration();

    protected abstract String getUrl();

    protected abstract String getTag();
}
