/*
 * Opens media in an external video app, either by rebroadcasting the intent or through that app's
 * client SDK, depending on the installed version. initialize must be called first: it initialises
 * the client and registers a receiver that disconnects it when a disconnect broadcast arrives.
 * openMedia keeps a single pending request. If the client is not both authenticated and connected,
 * it starts a connection, and the shared listener opens the pending request once authentication
 * succeeds. lastConnectTime marks a connection attempt in progress. It is reset to 0 on auth
 * success or error, so the next call can retry straight away.
 */
package com.cydara.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.qiyi.tv.client.ConnectionListener;
import com.qiyi.tv.client.QiyiClient;
import com.qiyi.tv.client.data.Media;
import com.qiyi.tv.client.feature.common.MediaFactory;

import org.json.JSONObject;

public class IqiyiConnect {
    /**
     * Holds only the most recent request; a newer call overwrites an older one that has not been
     * opened yet.
     */
    private static String pendingParams;
    private static long lastConnectTime;
    /**
     * Installed on the client each time a new connection is started in openMedia.
     */
    private static ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d("iqiyi", "onConnected");
        }

        @Override
        public void onAuthSuccess() {
            Log.d("iqiyi", "onAuthSuccess");
            lastConnectTime = 0;
            if (pendingParams != null) {
                parseAndOpenMedia(pendingParams);
                pendingParams = null;
            }
        }

        @Override
        public void onDisconnected() {
            Log.d("iqiyi", "onDisconnected");
        }

        @Override
        public void onError(int errorCode) {
            Log.d("iqiyi", "onError:" + errorCode);
            lastConnectTime = 0;
        }
    };

    public static void initialize(Context context) {
        QiyiClient.instance().initialize(context, "YOUR_QIYI_APP_KEY", "com.gitvvideo.shanghaishijiu");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qcode.intent.action.disconnect");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (QiyiClient.instance().isConnected()) {
                    QiyiClient.instance().disconnect();
                }
            }
        }, filter);
    }

    public static void forwardIntent(Context context, Intent data) {
        // Stays 0 when the app is not installed, which sends the intent down the broadcast path.
        int versionCode = 0;
        try {
            // get qiyi apk version
            PackageInfo qiyiPackageInfo = context.getPackageManager().getPackageInfo("com.gitvvideo.shanghaishijiu", 16384);
            versionCode = qiyiPackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("iqiyi", "versionCode:" + versionCode);
        // version code 小于这个版本，用广播开启
        if (versionCode < 99385) {
            context.sendBroadcast(data);
        } else {
            // 用sdk开启
            String params = data.getStringExtra("params");
            openMedia(params);
        }
    }

    public static void openMedia(String params) {
        QiyiClient qiyiClient = QiyiClient.instance();
        // Within 30 s of starting a connection, a new request only replaces the pending one.
        // Example: connect at t; a call at t+10 s is queued; at t+40 s with no callback yet, a
        // fresh connect starts.
        if (lastConnectTime > System.currentTimeMillis() - 30 * 1000) {
            // 在连接中
            pendingParams = params;
        } else {
            if (qiyiClient.isAuthSuccess() && qiyiClient.isConnected()) {
                parseAndOpenMedia(params);
            } else {
                pendingParams = params;
                lastConnectTime = System.currentTimeMillis();
                qiyiClient.setListener(connectionListener);
                qiyiClient.connect();
            }
        }
    }

    /**
     * params is JSON with a required mediaType and mediaId and an optional sourceCode (default
     * "0"). mediaId first serves as both albumId and videoId, then each case below overrides
     * fields.
     */
    private static void parseAndOpenMedia(String params) {
        try {
            JSONObject data = new JSONObject(params);
            int mediaType = data.getInt("mediaType");
            String mediaId = data.getString("mediaId");
            String sourceCode = data.optString("sourceCode", "0");
            Media media;
            String type;
            int series = 0, channelId = 1;
            String albumId = mediaId;
            String videoId ;
            videoId = mediaId;
            switch (mediaType) {
                // For VIDEO, mediaId stays the video id and albumId comes from an optional field,
                // defaulting to "". For ALBUM, mediaId stays the album id and videoId is optional.
                // PLAYLIST and unknown types keep mediaId in both, with series 0 and channel 1;
                // unknown types are opened as ALBUM.
                case 1:
                    series = data.optInt("series", 0);
                    channelId = data.optInt("channelId", 1);
                    type = "VIDEO";
                    albumId = data.optString("albumId", "");
                    break;
                case 2:
                    series = data.optInt("series", 1);
                    channelId = data.optInt("channelId", 2);
                    type = "ALBUM";
                    videoId = data.optString("videoId", "");
                    break;
                case 3:
                    type = "PLAYLIST";
                    break;
                default:
                    type = "ALBUM";
                    Log.e("iqiyi", "openMedia type is error" + type);
            }

            media = MediaFactory.createMedia(type, albumId, videoId, sourceCode, series, channelId);
            media.setFromSdk(true);

            QiyiClient.instance().openMedia(media);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
