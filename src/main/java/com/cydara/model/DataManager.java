/*
 * Singleton that loads channel, location and IPTV data in parallel and merges them into the
 * channel tabs. load starts all three sub-managers with one shared callback. onLoadStepDone counts
 * their reports and, after the third, feeds the province and IPTV sources into ChannelManager
 * before answering the caller. Success depends only on the channel list.
 */
package com.cydara.model;

import android.content.Context;
import android.util.Log;

public class DataManager extends Manager {
    private static DataManager instance;

    /**
     * Counts sub-manager reports for the current load and goes back to 0 once it reaches 3.
     */
    private int loadCount;

    private Context context;

    private ChannelManager channelManager;
    private LocationManager locationManager;
    private IPTVManager iptvManager;

    private ManagerLoadCallback dataLoadCallback;
    private ManagerLoadCallback callback;

    public static synchronized DataManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }
        return instance;
    }

    private DataManager(Context context) {
        this.context = context;
        channelManager = new ChannelManager(this.context);
        locationManager = new LocationManager(this.context);
        iptvManager = new IPTVManager(this.context);
        dataLoadCallback = new ManagerLoadCallback() {
            @Override
            public void onLoadResult(boolean success) {
                onLoadStepDone();
            }
        };
    }

    /**
     * A call made while a load is running only replaces callback, so the latest caller gets the
     * single result and the earlier caller gets none.
     */
    public void load(ManagerLoadCallback callback) {
        boolean start;
        synchronized (this) {
            this.callback = callback;
            start = !isLoading();
            if (start) {
                loading = true;
            }
        }
        if (start) {
            channelManager.load(dataLoadCallback);
            locationManager.load(dataLoadCallback);
            iptvManager.load(dataLoadCallback);
        }
    }

    /**
     * Synchronized because reports arrive from other threads, ChannelManager's from its own
     * worker. A failed location or IPTV load still counts toward the three.
     */
    private synchronized void onLoadStepDone() {
        loadCount++;
        //完成channelManager，locationManager，iptvManager的加载设置
        if (loadCount == 3) {
            loadCount = 0;
            //频道信息加载完成
            if (channelManager.isLoaded()) {
                // 如果没有的话，上海是默认城市
                channelManager.setCityName(iptvManager.getProvince());
                // IPTV sources are merged only if that manager loaded, while the province above is
                // read from it in every case.
                if (iptvManager != null && iptvManager.isLoaded()) {
                    channelManager.setChannelInfo(iptvManager.getSource());
                }
                channelManager.sortChannels();
                channelManager.prepareChannels();
                finishLoad(true);
            } else {
                Log.e("DataManager", "load channels failed!");
                finishLoad(false);
            }
        }
    }

    private void finishLoad(boolean success) {
        loading = false;
        if (success) {
            loaded = true;
        }
        ManagerLoadCallback cb = callback;
        // Cleared before it runs so the callback fires once per load.
        callback = null;
        if (cb != null) {
            cb.onLoadResult(success);
        }
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public void setCity(String city) {
        channelManager.setCityName(city);
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public EPGManager getEpgManager() {
        return EPGManager.getInstance(context.getApplicationContext());
    }

    public IPTVManager getIptvManager() {
        return iptvManager;
    }
}
