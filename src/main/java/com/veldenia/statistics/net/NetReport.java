package com.veldenia.statistics.net;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.veldenia.ProxyEngine;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.statistics.constant.Constants;
import com.veldenia.statistics.json.StatisticalConfig;
import com.veldenia.statistics.json.StatisticalInfo;
import com.veldenia.statistics.manager.ReportThread;
import com.veldenia.statistics.manager.UrlManager;
import com.veldenia.statistics.provider.EventProvider;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads event batches to the IDC report URL (preference "IDC_URL", set by the server config)
 * and fetches the terminal config that tunes the report loop. Both calls block; they run on the
 * report and config threads.
 */
public class NetReport {

    private static final String TAG = "NetReport";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static NetReport sInstance = null;

    private final Context mContext;
    private final OkHttpClient mClient = new OkHttpClient();
    private final Gson mGson = new Gson();
    private volatile String mReportUrl;

    private NetReport(Context context) {
        mContext = context.getApplicationContext();
        mReportUrl = PrefsUtil.getString(Constants.IDC_URL, "");
    }

    public static NetReport getInstance(Context context) {
        if (null == sInstance) {
            synchronized (NetReport.class) {
                if (null == sInstance) {
                    sInstance = new NetReport(context);
                }
            }
        }
        return sInstance;
    }

    public void setReportUrl(String reportUrl) {
        mReportUrl = reportUrl;
    }

    /**
     * Posts the batch as JSON. The events handed out for it are marked reported when the server
     * accepts it, and go back to the queue otherwise.
     */
    public void report(StatisticalInfo info) {
        boolean success = false;
        if (TextUtils.isEmpty(mReportUrl)) {
            LogUtil.debug(TAG, "no report url, events kept");
        } else {
            Request request = new Request.Builder().url(mReportUrl)
                    .post(RequestBody.create(JSON, mGson.toJson(info))).build();
            try (Response response = mClient.newCall(request).execute()) {
                success = response.isSuccessful();
                LogUtil.debug(TAG, "report " + info.getEvent().size() + " events, code " + response.code());
            } catch (Exception e) {
                LogUtil.error(TAG, "report error: " + e.getMessage());
            }
        }
        EventProvider.getInstance(mContext).setReportingResult(success);
    }

    public void requestConfigInfo(UrlManager.Url url) {
        String address = UrlManager.obtainBussinessUrl(url);
        if (TextUtils.isEmpty(address)) {
            return;
        }
        try (Response response = mClient.newCall(new Request.Builder().url(address).build()).execute()) {
            StatisticalConfig config = mGson.fromJson(response.body().string(), StatisticalConfig.class);
            if (config == null || config.getDatas() == null) {
                return;
            }
            for (StatisticalConfig.DatasEntity entity : config.getDatas()) {
                applyConfig(entity.getPramKey(), entity.getPramValue());
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "config error: " + e.getMessage());
        }
    }

    private void applyConfig(String key, String value) {
        LogUtil.debug(TAG, "config " + key + " = " + value);
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (Constants.IDC_URL.equals(key)) {
            PrefsUtil.put(Constants.IDC_URL, value);
            setReportUrl(value);
            return;
        }
        int number;
        try {
            number = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (Constants.EXTRA_INTERVAL.equals(key) || Constants.EXTRA_NUMBER.equals(key)) {
            ReportThread.getInstance(mContext).updateConfig(key, number);
        } else if (Constants.EXTRA_INTERVALONTIME.equals(key)) {
            // Minutes here, seconds in ProxyEngine.
            ProxyEngine.getInstance().setIntervalOnTime(number * 60);
        } else if (Constants.XMPP_RELOGIN_INTERVAL.equals(key) && number > 5) {
            // Seconds here, milliseconds in the preference, as BootService stores it.
            PrefsUtil.put(Constants.XMPP_RELOGIN_INTERVAL, Long.valueOf(number * 1000L));
        }
    }
}
