package com.veldenia.adview.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.veldenia.ProxyEngine;
import com.veldenia.adview.AdService;
import com.veldenia.adview.model.AdEvent;
import com.veldenia.adview.model.Channel;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.bean.nms.request.DeviceInfo;
import com.veldenia.nmagent.util.DeviceUtil;

import java.util.Date;
import java.util.Map;

/**
 * Records the live ads that played to the end (prefs "ad", key event_<eventID><startTime><channel>,
 * which AdService reads to show each event once per channel) and reports them to the ad
 * platform's adReport.
 */
public class AdEventReporter {

    private static final String TAG = "AdEventReporter";

    static class Record {
        String eventID;
        String startTime;
        String endTime;
        String channel;
        boolean reported;
    }

    public static void reportEvent(Context context, AdEvent event, Channel channel) {
        Record record = new Record();
        record.eventID = event.getEventID();
        record.startTime = event.getStartTime();
        record.endTime = event.getEndTime();
        record.channel = channel == null ? "" : channel.get();
        context.getSharedPreferences("ad", Context.MODE_PRIVATE).edit()
                .putString("event_" + record.eventID + record.startTime + record.channel,
                        JsonUtil.getInstance().toJson(record))
                .apply();
    }

    /**
     * Sends each record not yet reported. Records of ended events are dropped once reported; the
     * others stay, so the event is still not shown again.
     */
    public static void report(Context context) {
        String resUrl = AdService.getResUrl();
        if (TextUtils.isEmpty(resUrl) || !resUrl.startsWith("http")) {
            LogUtil.debug(TAG, "no report url");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("ad", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        DeviceInfo deviceInfo = DeviceUtil.getDeviceInfo(ProxyEngine.getContext());
        Date now = new Date();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith("event_") || !(entry.getValue() instanceof String)) {
                continue;
            }
            Record record;
            try {
                record = JsonUtil.getInstance().fromJson((String) entry.getValue(), Record.class);
            } catch (Exception e) {
                record = null;
            }
            if (record == null) {
                editor.remove(entry.getKey());
                continue;
            }
            if (!record.reported) {
                String url = Uri.parse(resUrl.endsWith("/") ? resUrl + "adReport" : resUrl + "/adReport")
                        .buildUpon()
                        .appendQueryParameter("id", record.eventID)
                        .appendQueryParameter("type", "1")
                        .appendQueryParameter("terminal", "1")
                        .appendQueryParameter("deviceId", deviceInfo == null ? "" : deviceInfo.getDeviceID())
                        .appendQueryParameter("mediaId", record.channel)
                        .build().toString();
                if (AdDownloader.getInstance().download(url) == null) {
                    continue;
                }
                record.reported = true;
            }
            Date end = ConfigParser.parseDate(record.endTime);
            if (end != null && end.before(now)) {
                editor.remove(entry.getKey());
            } else {
                editor.putString(entry.getKey(), JsonUtil.getInstance().toJson(record));
            }
        }
        editor.apply();
    }
}
