package com.veldenia.business.appmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.veldenia.ProxyEngine;
import com.veldenia.base.util.LogUtil;
import com.veldenia.business.NoOpCallback;
import com.veldenia.business.post.PubPostManager;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.PackageUtils;

/**
 * Installs and removes apps on request of bound clients (UtilService). A request is pending from
 * the time it is made until the package broadcast for it arrives (UtilService.packageReceiver) or
 * it expires; a pending package is not requested again.
 */
public class AppManager {

    private static final String TAG = "AppManager";
    private static final String OP_DOWNLOAD = "download";
    private static final long PENDING_TIMEOUT = 10 * 60 * 1000L;

    /** Package name to the time of its pending install request. */
    public static final Map<String, Long> installTimes = new ConcurrentHashMap<String, Long>();
    /** Package name to the time of its pending uninstall request. */
    public static final Map<String, Long> uninstallTimes = new ConcurrentHashMap<String, Long>();

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable cleanup = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            removeExpired(installTimes, now);
            removeExpired(uninstallTimes, now);
            File dir = getDownloadDir();
            File[] files = dir == null ? null : dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String pkg = file.getName().replace(".apk", "");
                    if (!installTimes.containsKey(pkg) && file.delete()) {
                        LogUtil.debug(TAG, "removed " + file);
                    }
                }
            }
            if (!installTimes.isEmpty() || !uninstallTimes.isEmpty()) {
                scheduleCleanup();
            }
        }
    };

    /**
     * Downloads the apk of pkg from url into the app's "apps" folder, checks it against md5 when
     * one is given and installs it, unless op is "download". Nothing is done when the installed
     * version name already equals version.
     */
    public static void installOrDownload(final String op, String url, final String pkg, String version, final String md5) {
        final Context context = ProxyEngine.getContext();
        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(pkg)) {
            LogUtil.error(TAG, "cannot install " + pkg + " from " + url);
            return;
        }
        String installed = getInstalledVersion(context, pkg);
        if (installed != null && installed.equals(version)) {
            LogUtil.debug(TAG, pkg + " " + version + " is installed");
            return;
        }
        if (installTimes.containsKey(pkg)) {
            LogUtil.debug(TAG, pkg + " is pending");
            return;
        }
        installTimes.put(pkg, System.currentTimeMillis());
        PubPostManager.downloadFile(url, null, getDownloadDir().getAbsolutePath(), pkg + ".apk", new NoOpCallback() {
            @Override
            public void onMessage(final String path) {
                // The md5 check and the install block, so they run off the main looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(md5) && !MathProxy.checkMd5sum(path, md5.toLowerCase())) {
                            LogUtil.error(TAG, pkg + " md5 mismatch");
                            installTimes.remove(pkg);
                            new File(path).delete();
                        } else if (!OP_DOWNLOAD.equals(op)
                                && PackageUtils.installSilent(context, path) != PackageUtils.INSTALL_SUCCEEDED
                                && !PackageUtils.installNormal(context, path)) {
                            LogUtil.error(TAG, pkg + " install failed");
                            installTimes.remove(pkg);
                        }
                    }
                }).start();
            }

            @Override
            public void onDetail(String msg, String detail) {
                LogUtil.error(TAG, pkg + " download error: " + msg);
                installTimes.remove(pkg);
            }
        });
    }

    public static void uninstallApp(String pkg) {
        Context context = ProxyEngine.getContext();
        if (context == null || TextUtils.isEmpty(pkg) || getInstalledVersion(context, pkg) == null
                || uninstallTimes.containsKey(pkg)) {
            return;
        }
        uninstallTimes.put(pkg, System.currentTimeMillis());
        if (PackageUtils.uninstall(context, pkg) != PackageUtils.DELETE_SUCCEEDED) {
            uninstallTimes.remove(pkg);
        }
    }

    /**
     * Ends expired requests and deletes downloaded apks no request waits for, after the request
     * timeout; repeats while requests are pending.
     */
    public static void scheduleCleanup() {
        handler.removeCallbacks(cleanup);
        handler.postDelayed(cleanup, PENDING_TIMEOUT);
    }

    private static void removeExpired(Map<String, Long> times, long now) {
        Iterator<Map.Entry<String, Long>> iterator = times.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue() >= PENDING_TIMEOUT) {
                iterator.remove();
            }
        }
    }

    private static File getDownloadDir() {
        Context context = ProxyEngine.getContext();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "apps");
        dir.mkdirs();
        return dir;
    }

    private static String getInstalledVersion(Context context, String pkg) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
