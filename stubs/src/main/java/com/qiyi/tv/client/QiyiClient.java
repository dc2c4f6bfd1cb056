// Stand-in for the iQIYI TV client SDK (com.qiyi.tv.client.QiyiClient), which is not served.
// The real client talks to the iQIYI TV app over IPC. Here connect() succeeds only when that app
// is installed, and openMedia starts it with the media fields as extras.
package com.qiyi.tv.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.qiyi.tv.client.data.Media;

public class QiyiClient {
    public static final int RESULT_OK = 0;
    public static final int ERROR_NOT_INSTALLED = -1;
    public static final int ERROR_NOT_CONNECTED = -2;

    private static final QiyiClient INSTANCE = new QiyiClient();

    private Context context;
    private String appKey;
    private String packageName;
    private ConnectionListener listener;
    private boolean connected;

    public static QiyiClient instance() {
        return INSTANCE;
    }

    public void initialize(Context context, String appKey, String packageName) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.packageName = packageName;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void connect() {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            connected = true;
            if (listener != null) {
                listener.onConnected();
                listener.onAuthSuccess();
            }
        } catch (PackageManager.NameNotFoundException e) {
            connected = false;
            if (listener != null) {
                listener.onError(ERROR_NOT_INSTALLED);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthSuccess() {
        return connected;
    }

    public void disconnect() {
        connected = false;
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    public int openMedia(Media media) {
        if (!connected) {
            return ERROR_NOT_CONNECTED;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return ERROR_NOT_INSTALLED;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appKey", appKey);
        intent.putExtra("type", media.getType());
        intent.putExtra("albumId", media.getAlbumId());
        intent.putExtra("videoId", media.getVideoId());
        intent.putExtra("sourceCode", media.getSourceCode());
        intent.putExtra("series", media.getSeries());
        intent.putExtra("channelId", media.getChannelId());
        intent.putExtra("fromSdk", media.isFromSdk());
        context.startActivity(intent);
        return RESULT_OK;
    }
}
