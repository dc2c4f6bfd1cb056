package com.veldenia.statistics.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.statistics.json.Event;
import com.veldenia.statistics.json.StatisticalInfo;
import com.veldenia.statistics.manager.DataManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends an event at once, bypassing the local store, to the real-time report URL (preference
 * "IDC_ONTIME_URL"): used for the periodic "still watching" reports of a channel.
 */
public class NetReportOnTime {

    private static final String TAG = "NetReportOnTime";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static NetReportOnTime sInstance = null;

    private final OkHttpClient mClient = new OkHttpClient();
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private volatile String mReportUrl;

    private NetReportOnTime() {
        mReportUrl = PrefsUtil.getString("IDC_ONTIME_URL", "");
    }

    public static NetReportOnTime getInstance() {
        if (null == sInstance) {
            synchronized (NetReportOnTime.class) {
                if (null == sInstance) {
                    sInstance = new NetReportOnTime();
                }
            }
        }
        return sInstance;
    }

    public void setmReportUrl(String reportUrl) {
        mReportUrl = reportUrl;
    }

    public void report(Event event) {
        final String url = mReportUrl;
        if (TextUtils.isEmpty(url)) {
            LogUtil.debug(TAG, "no on-time report url, " + event.getTag() + " dropped");
            return;
        }
        List<Event> events = Collections.singletonList(event);
        StatisticalInfo info = DataManager.obtainReportData(events);
        final String body = new Gson().toJson(info);
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build();
                try (Response response = mClient.newCall(request).execute()) {
                    LogUtil.debug(TAG, "report code " + response.code());
                } catch (Exception e) {
                    LogUtil.error(TAG, "report error: " + e.getMessage());
                }
            }
        });
    }
}
