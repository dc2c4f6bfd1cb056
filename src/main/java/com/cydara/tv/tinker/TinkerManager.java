/*
 * Installs Tinker for hot patching and, in the main process, asks a server for a patch at most
 * about once a minute. installTinker first honours a rollback flag left by an earlier check by
 * deleting the tinker directory. It then installs Tinker with default reporters and
 * MyTinkerResultService, and builds a query URL from device and version details. A background
 * thread runs the check: it records the check time, sets or clears the rollback flag, downloads
 * the patch into the cache when its MD5 differs, and hands the file to Tinker. needRestart is
 * written by that thread and read through isNeedRestart.
 */
package com.cydara.tv.tinker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.util.http.OkHttpUtil;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.library.TinkerLoadLibrary;
import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.tinker.TinkerLoadResult;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class TinkerManager {
    private static final String TAG = "TinkerManager";

    /**
     * Taken from the "restart" field of the latest server data (1 means true). It stays false
     * until a check returns data.
     */
    private static boolean needRestart;

    public static void installTinker(ApplicationLike appLike) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appLike.getApplication());
        // A previous check sets this flag when the server offered no patch. Deleting the tinker
        // directory before install means this launch loads no patch at all.
        boolean rollback = preferences.getBoolean("tinkerNeedRollback", false);
        if (rollback) {
            SharePatchFileUtil.deleteDir(appLike.getApplication().getApplicationInfo().dataDir + "/tinker");
        }
        // 我们可以从这里获得Tinker加载过程的信息
        TinkerInstaller.install(appLike,
                new DefaultLoadReporter(appLike.getApplication().getBaseContext()),
                new DefaultPatchReporter(appLike.getApplication()),
                new DefaultPatchListener(appLike.getApplication()),
                MyTinkerResultService.class,
                new UpgradePatch());
        TinkerLoadLibrary.installNavitveLibraryABI(appLike.getApplication(), "armeabi-v7a");
        String processName = getProcessName(android.os.Process.myPid());
        // Only the main process, whose name equals the package name, goes on to check for patches;
        // other processes return here. If the process name cannot be read (null), the check still
        // runs.
        if (processName != null && !appLike.getApplication().getPackageName().equals(processName)) {
            return;
        }
        final long lastCheckTime = preferences.getLong("tinkerPatchCheckTime", 0);
        // Throttle: skips the check when the last stored check time is within 60 000 ms. Example:
        // a check stored at t blocks launches until t+60 s. A request that threw before the time
        // was stored does not block anything.
        if ((System.currentTimeMillis() - lastCheckTime <= 1 * 60 * 1000)) {
            return;
        }
        Uri.Builder builder = Uri.parse(DomainDeclare.g + "launcher/upgrade/diff").buildUpon();
        String mac = SystemInfo.getMacAddress(appLike.getApplication());
        String model = android.os.Build.MODEL;
        String baseVersion = null;
        try {
            baseVersion = "" + appLike.getApplication().getPackageManager().getPackageInfo(appLike.getApplication().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        builder.appendQueryParameter("mac", mac);
        builder.appendQueryParameter("model", model);
        builder.appendQueryParameter("packageName", appLike.getApplication().getPackageName());
        // 当前版本号
        builder.appendQueryParameter("baseVersion", baseVersion);
        // rom版本
        builder.appendQueryParameter("roms", CurrentAppVersion.getVerName(appLike.getApplication().getBaseContext())+"");
        final Uri uri = builder.build();
        new Thread("TinkerPatchCheck") {
            @Override
            public void run() {
                try {
                    String response = OkHttpUtil.getStringSync(uri.toString());
                    // The time is stored right after a response arrives and before parsing, so a
                    // malformed response still counts toward the throttle.
                    preferences.edit().putLong("tinkerPatchCheckTime", System.currentTimeMillis()).apply();
                    JSONObject object = JSON.parseObject(response);
                    JSONObject data = object.getJSONObject("data");
                    // With no data, the rollback flag is set and the patch info file is deleted.
                    // The tinker directory itself is removed on the next launch, by the check at
                    // the top of installTinker.
                    if (data == null) {
                        // 没有升级补丁包，回退
                        Log.i(TAG, "have not patch,do rollback.");
                        preferences.edit().putBoolean("tinkerNeedRollback", true).apply();
                        SharePatchFileUtil.safeDeleteFile(SharePatchFileUtil.getPatchInfoFile(SharePatchFileUtil.getPatchDirectory(appLike.getApplication()).getAbsolutePath()));
                        return;
                    } else {
                        preferences.edit().putBoolean("tinkerNeedRollback", false).apply();
                    }
                    String version = data.getString("patchVersion");
                    String downloadUrl = data.getString("patchUrl");
                    needRestart = data.getIntValue("restart") == 1;
                    TinkerLoadResult load = Tinker.with(appLike.getApplication()).getTinkerLoadResultIfPresent();
                    // Compares against the patchVersion of the patch Tinker currently has loaded.
                    // When nothing is loaded the comparison is against null, so any server version
                    // proceeds to download.
                    if (version.equals(load != null ? load.getPackageConfigByName("patchVersion") : null)) {
                        Log.i(TAG, "patch version equals just return.");
                        return;
                    }
                    // The patch is cached at a fixed path. An existing file's MD5 is computed so a
                    // copy matching the server's MD5 is installed without downloading again.
                    File file = new File(appLike.getApplication().getCacheDir(), "tinker_patch.apk");
                    String md5 = null;
                    if (file.exists()) {
                        md5 = MathProxy.getFileMd5(file.getPath());
                    } else {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    Uri downloadUri = Uri.parse(downloadUrl);
                    // The expected MD5 travels as the "md5" query parameter of the patch URL.
                    // Without it nothing is downloaded or installed.
                    String urlMd5 = downloadUri.getQueryParameter("md5");
                    Log.d(TAG, "md5:" + urlMd5);
                    Log.d(TAG, "local md5:" + md5);
                    if (!TextUtils.isEmpty(urlMd5)) {
                        if (!urlMd5.equals(md5)) {
                            Response patchResponse = OkHttpUtil.execute(downloadUrl);
                            try {
                                if (patchResponse.body() == null) {
                                    throw new IOException("patch file empty body!");
                                }
                                if (!patchResponse.isSuccessful()) {
                                    Log.e(TAG, "patch file response code:" + patchResponse.code());
                                    throw new IOException("patch file response code:" + patchResponse.code());
                                }
                                // The response body is streamed straight into the cache file,
                                // overwriting any previous content.
                                BufferedSink sink = Okio.buffer(Okio.sink(file));
                                try {
                                    sink.writeAll(patchResponse.body().source());
                                    sink.flush();
                                } finally {
                                    sink.close();
                                }
                            } finally {
                                // The body is closed in every case, including the empty-body and
                                // error-status throws above.
                                if (patchResponse.body() != null) {
                                    patchResponse.body().close();
                                }
                            }
                            // The MD5 is checked after download. A mismatch throws, and the catch
                            // below stops the install. The bad file stays cached, and its
                            // mismatching MD5 forces a fresh download on the next check.
                            md5 = MathProxy.getFileMd5(file.getPath());
                            if (!urlMd5.equals(md5)) {
                                Log.e(TAG, "patch md5 error!");
                                throw new IOException("patch md5 error!");
                            }
                            Log.i(TAG, "download patch success!");
                        }
                        Log.i(TAG, "install patch!");
                        // Tinker applies the file and reports the outcome through the
                        // MyTinkerResultService given at install.
                        TinkerInstaller.onReceiveUpgradePatch(appLike.getApplication(), file.getPath());
                    } else {
                        // 没有md5，不做处理
                        Log.w(TAG, "patch url empty md5!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static boolean isNeedRestart() {
        return needRestart;
    }

    /**
     * Returns the patchVersion entry of the loaded patch's config, or null when no patch is loaded
     * or the entry is missing.
     */
    public static String patchVersion(Context context) {
        TinkerLoadResult load = Tinker.with(context).getTinkerLoadResultIfPresent();
        return load != null && load.getPackageConfigByName("patchVersion") != null ? load.getPackageConfigByName("patchVersion") : null;
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. That line is padded with NUL characters, which
     * trim() removes because they are below the space character. Any read error yields null.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
