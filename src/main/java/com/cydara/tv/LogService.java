package com.cydara.tv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cydara.util.http.OkHttpUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

/**
 * Sends log entries (full GET urls) one after another on a worker thread.
 * action.LOG_SEND with extra "url" queues a GET; action.LOG_RELEASE stops the service once the
 * queued entries are sent.
 */
public class LogService extends Service {
    public static final String ACTION_LOG_SEND = "action.LOG_SEND";
    public static final String ACTION_LOG_RELEASE = "action.LOG_RELEASE";

    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_LOG_SEND.equals(action)) {
            final String url = intent.getStringExtra("url");
            if (url != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        send(url);
                    }
                });
            }
        } else if (ACTION_LOG_RELEASE.equals(action)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Stops only if no start request came in after this one.
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void send(String url) {
        Response response = null;
        try {
            response = OkHttpUtil.execute(url);
            Log.d("LogService", "log sent:" + response.code());
        } catch (Exception e) {
            Log.e("LogService", "log send failed:" + e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
