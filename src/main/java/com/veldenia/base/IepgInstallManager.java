package com.veldenia.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.veldenia.ProxyEngine;
import com.veldenia.activity.InstallAppActivity;
import com.veldenia.adview.util.AdDownloader;
import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.bean.update.ResponseInfo;
import com.veldenia.bean.update.UpdateinfoBean;

import java.io.File;

/**
 * Installs the app that the iepg server names (pref install_iepg_app): asks the update server
 * (pref update_request_url) for its package, downloads it into updateDir/updateFileName and
 * prompts the user with InstallAppActivity. A postponed prompt comes back after the given delay
 * while the app is still not installed.
 */
public class IepgInstallManager {

    private static final String TAG = "IepgInstallManager";
    private static final String EXTRA_INFO = "com.shike.haisi.intall.extra.INFO";

    public static String updateDir = "";
    public static String updateFileName = "iepg_app.apk";

    private static IepgInstallManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean popEnabled = true;
    private boolean running = false;
    private UpdateinfoBean readyInfo;

    public static synchronized IepgInstallManager getInstance() {
        if (instance == null) {
            instance = new IepgInstallManager();
        }
        return instance;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        new Thread("IepgInstall") {
            @Override
            public void run() {
                try {
                    UpdateinfoBean info = fetchAndDownload();
                    if (info != null) {
                        readyInfo = info;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showPrompt();
                            }
                        });
                    }
                } catch (Exception e) {
                    LogUtil.error(TAG, e);
                } finally {
                    running = false;
                }
            }
        }.start();
    }

    private UpdateinfoBean fetchAndDownload() throws Exception {
        Context context = ProxyEngine.getContext();
        String url = PrefsUtil.getString("update_request_url", "");
        if (context == null || TextUtils.isEmpty(url)) {
            LogUtil.debug(TAG, "no update url");
            return null;
        }
        String json = AdDownloader.getInstance().download(url);
        ResponseInfo response = json == null ? null : JsonUtil.getInstance().fromJson(json, ResponseInfo.class);
        if (response == null || response.getUpdateinfo() == null || response.getUpdateinfo().isEmpty()) {
            LogUtil.debug(TAG, "no update info");
            return null;
        }
        UpdateinfoBean info = response.getUpdateinfo().get(0);
        if (TextUtils.isEmpty(info.getUpdateurl())) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "update");
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtil.error(TAG, "cannot create " + dir);
            return null;
        }
        updateDir = dir.getAbsolutePath();
        File apk = new File(dir, updateFileName);
        return AdDownloader.getInstance().download(info.getUpdateurl(), apk.getPath()) ? info : null;
    }

    private void showPrompt() {
        Context context = ProxyEngine.getContext();
        if (!popEnabled || readyInfo == null || context == null
                || AppKeyUtil.isAppInstalled(PrefsUtil.getString("install_iepg_app", ""))) {
            return;
        }
        Intent intent = new Intent(context, InstallAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_INFO, readyInfo);
        context.startActivity(intent);
    }

    /**
     * Sets whether the install prompt may show, after delayMillis. Enabling it shows a prompt that
     * is still pending.
     */
    public void setPopEnabledDelayed(final boolean enabled, long delayMillis) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popEnabled = enabled;
                if (enabled) {
                    showPrompt();
                }
            }
        }, delayMillis);
    }
}
