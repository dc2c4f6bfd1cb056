package com.veldenia.config.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.veldenia.base.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class AppUtil {

    public static int getVersionCode(Context context, String pkg) {
        // Stays -1 when the package lookup throws, for example when the package is not installed.
        int higherVersionCode = -1;
        try {
            higherVersionCode = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {

        }

        return higherVersionCode;
    }

    public static String readFileGb2312(String path) {
        File file = new File(path);
        FileInputStream fis = null;
        String text = "";
        try {
            fis = new FileInputStream(file);
            // Reads once into a buffer sized by available() and decodes it as GB2312; an
            // IOException leaves the result as "".
            byte[] b = new byte[fis.available()];
            fis.read(b);
            text = new String(b, "GB2312");
        } catch (IOException e) {
            LogUtil.error("Tools", e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                LogUtil.error("Tools", e);
            }
        }
        return text;
    }

    public static String readFileLines(String filePath, String charsetName) {
        StringBuilder fileContent = new StringBuilder();
        File file = new File(filePath);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets a trailing newline; an IOException returns
                // whatever lines were read before it.
                fileContent.append(line + "\n");
            }
        } catch (IOException e) {
            LogUtil.error("Tools", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                LogUtil.error("Tools", e);
            }
        }
        return fileContent.toString();
    }

    /**
     * 从Manifest文件中获取MetaData数据值.
     * 
     * @param context
     *            Context对象
     * @param key
     *            获取数据的key
     * @return 获取的数据量
     */
    public static String getMetaData(Context context, String key) {
        String value = null;
        // Null is returned for a missing context or key, an absent package manager or metadata, or
        // a name lookup failure.
        if (context == null || TextUtils.isEmpty(key)) {
            return value;
        }

        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return value;
            }

            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null || applicationInfo.metaData == null) {
                return value;
            }

            // Bundle.getString yields null when the key is absent or its value is not a String.
            value = applicationInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error("Tools", e);
        }

        return value;

    }

    /**
     * 判断进程是否运行
     * 
     * @param context
     * @param processName
     * @return
     */
    public static boolean isProcessRunning(Context context, String processName) {
        if (context == null || TextUtils.isEmpty(processName)) {
            return false;
        }

        boolean isRunning = false;
        // Only an exact process name match counts, and a null process list means not running.
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(processName)) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }
}
