package com.cydara.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.DomainDeclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.util.http.OkHttpUtil;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * App version check. The discovery entry "apk-upgrade" names a JSON file keyed by market code:
 * {"<marketCode>": {versionCode, versionName, url, md5, content}}. When its versionCode is
 * above the installed one, the APK is downloaded to local storage (kept if its md5 already
 * matches) and its path is reported. Results and errors are delivered on the UI thread.
 */
public class SeldanixVersionUpdate {
    private static final String TAG = "SeldanixVersionUpdate";

    private static SeldanixVersionUpdate instance;

    private Context context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface CheckListener {
        void onError(Exception e);

        void onResult(boolean isLatest, String apkPath, String versionCode, String content);
    }

    private SeldanixVersionUpdate(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SeldanixVersionUpdate getInstance(Context context) {
        if (instance == null) {
            instance = new SeldanixVersionUpdate(context);
        }
        return instance;
    }

    public void checkUpdate(final CheckListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    check(listener);
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }, TAG).start();
    }

    private void check(final CheckListener listener) throws IOException {
        String subtype = METV.isToC() ? "toc-upgrade" : "metv-upgrade";
        String discovery = OkHttpUtil.getStringSync(DomainDeclare.discoveryUrl
                + "entrance_v1.php?category=apk-upgrade&subtype=" + subtype + "&timestamp=598211&token=YOUR_API_TOKEN");
        JSONObject json = JSON.parseObject(discovery);
        if (json == null || !"success".equals(json.getString("ajaxResult"))) {
            throw new IOException("discovery error!");
        }
        JSONObject versions = JSON.parseObject(OkHttpUtil.getStringSync(json.getString("url")));
        int marketCode = CurrentAppVersion.getMarketCode2(context);
        JSONObject latest = versions == null ? null : versions.getJSONObject(marketCode + "");
        final int currentCode = CurrentAppVersion.getVersionCode(context);
        if (latest == null || latest.getIntValue("versionCode") <= currentCode) {
            Log.d(TAG, "latest version:" + currentCode);
            deliver(listener, true, null, currentCode + "", null);
            return;
        }
        int versionCode = latest.getIntValue("versionCode");
        String versionName = latest.getString("versionName");
        File apk = new File(getDownloadDir(), "update_" + versionCode + ".apk");
        String md5 = latest.getString("md5");
        if (!apk.exists() || TextUtils.isEmpty(md5) || !md5.equalsIgnoreCase(SharePatchFileUtil.getMD5(apk))) {
            download(latest.getString("url"), apk);
            if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(SharePatchFileUtil.getMD5(apk))) {
                apk.delete();
                throw new IOException("apk md5 mismatch");
            }
        }
        deliver(listener, false, apk.getPath(), TextUtils.isEmpty(versionName) ? versionCode + "" : versionName,
                latest.getString("content"));
    }

    /**
     * The external cache is readable by the package installer; the internal cache is the fallback.
     */
    private File getDownloadDir() {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    private void download(String url, File target) throws IOException {
        Response response = OkHttpUtil.execute(url);
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("response code:" + response.code());
            }
            is = response.body().byteStream();
            fos = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } finally {
            if (is != null) is.close();
            if (fos != null) fos.close();
            response.close();
        }
    }

    private void deliver(final CheckListener listener, final boolean isLatest, final String apkPath,
            final String versionCode, final String content) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(isLatest, apkPath, versionCode, content);
            }
        });
    }
}
