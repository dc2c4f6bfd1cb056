package com.veldenia.adview.util;

import android.text.TextUtils;

import com.veldenia.base.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking downloads of the ad SDK; callers run them off the main thread.
 */
public class AdDownloader {

    private static final String TAG = "AdDownloader";
    private static AdDownloader instance;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static synchronized AdDownloader getInstance() {
        if (instance == null) {
            instance = new AdDownloader();
        }
        return instance;
    }

    /**
     * The response body, or null when the request fails.
     */
    public String download(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                LogUtil.error(TAG, "HTTP " + response.code() + " " + url);
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            LogUtil.error(TAG, "download " + url + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Saves the response into destPath. The file appears only once it is complete.
     */
    public boolean download(String url, String destPath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(destPath)) {
            return false;
        }
        File dest = new File(destPath);
        File temp = new File(destPath + ".tmp");
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                LogUtil.error(TAG, "HTTP " + response.code() + " " + url);
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return (!dest.exists() || dest.delete()) && temp.renameTo(dest);
        } catch (Exception e) {
            LogUtil.error(TAG, "download " + url + ": " + e.getMessage());
            temp.delete();
            return false;
        }
    }
}
