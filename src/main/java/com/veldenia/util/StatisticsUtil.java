package com.veldenia.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.veldenia.ProxyEngine;
import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.bean.SwitchTVContent;
import com.veldenia.nmagent.util.DeviceUtil;
import com.veldenia.statistics.StatisticsConfig;
import com.veldenia.statistics.StatisticsManager;
import com.veldenia.statistics.business.ReportUtil;
import com.veldenia.statistics.json.Event;
import com.veldenia.statistics.json.StatisticalInfo;
import com.veldenia.statistics.manager.ConfigThread;
import com.veldenia.statistics.manager.DataManager;
import com.veldenia.statistics.manager.ReportThread;
import com.veldenia.statistics.manager.UrlManager;
import com.veldenia.statistics.net.NetReportOnTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Entry of the statistics module for ProxyEngine: starts the config and report loops and turns
 * the engine's viewing records into events.
 */
public class StatisticsUtil {

    private static final String TAG = "StatisticsUtil";
    private static final String SDK_VERSION = "2.5.1";

    /**
     * Events are not written while the device clock is earlier than this date.
     */
    public static Date minValidDate;

    static {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2015, Calendar.JANUARY, 1, 0, 0, 0);
        minValidDate = calendar.getTime();
    }

    /**
     * @param baseUrl iepg base; the config paths are appended to it after a "/"
     */
    public static void initStatistics(Context context, String baseUrl) {
        UrlManager.setBaseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
        DataManager.setHeader(buildHeader(context));
        if (StatisticsConfig.CATCHE_EXCEPTION) {
            catchCrashes(context.getApplicationContext());
        }
        ConfigThread.getInstance();
        ReportThread.getInstance(context);
    }

    /**
     * Asks the report loop to send what is stored now.
     */
    public static void triggerReport(Context context) {
        ReportThread.getInstance(context);
        StatisticsManager.getInstance(context).report();
    }

    public static void reportStart(Context context) {
        String time = now();
        if (time == null) {
            return;
        }
        Event<String> event = new Event<String>();
        event.setTag("start");
        event.setTime(time);
        event.setContent(context.getPackageName());
        reportEvent(event);
    }

    public static void reportSwitchTvEvent(Event<SwitchTVContent> event) {
        reportEvent(event);
    }

    /**
     * Periodic report of the channel being watched, sent at once.
     */
    public static void reportSwitchTv(SwitchTVContent content) {
        String time = now();
        if (time == null) {
            return;
        }
        Event<SwitchTVContent> event = new Event<SwitchTVContent>();
        event.setTag("3".equals(content.getType()) ? "live" : "timeshift");
        event.setTime(time);
        event.setContent(content);
        NetReportOnTime.getInstance().report(event);
    }

    public static void reportEvent(Event event) {
        if (event == null || ProxyEngine.getContext() == null) {
            return;
        }
        StatisticsManager.getInstance(ProxyEngine.getContext()).onEvent(null, event, false);
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    private static String now() {
        Date date = new Date();
        if (date.before(minValidDate)) {
            LogUtil.debug(TAG, "rtc error");
            return null;
        }
        return new SimpleDateFormat(ReportUtil.IDC_TIME_FORMAT).format(date);
    }

    private static StatisticalInfo.Header buildHeader(Context context) {
        StatisticalInfo.Header header = new StatisticalInfo.Header();
        header.setApp_ver(AppKeyUtil.getVersionName());
        header.setVer_code(String.valueOf(AppKeyUtil.getVersionCode()));
        header.setSdk_ver(SDK_VERSION);
        header.setSdk_type("android");
        header.setAppkey(AppKeyUtil.getAppKey());
        header.setOs("android");
        header.setOs_ver(DeviceUtil.getSystemProperty("ro.build.version.release", ""));
        header.setPackage_name(context.getPackageName());
        header.setTerminalType(DeviceUtil.getPlatformType());
        header.setUser_id(DeviceUtil.getUserId());
        String serialNumber = DeviceUtil.getSerialNumber();
        header.setDev_id(serialNumber);
        header.setDev_sn(serialNumber);
        header.setArea_code(DeviceUtil.getAreaCode());
        header.setChannel(AppKeyUtil.getMetaValue("SHIKE_SDK_CHANNEL"));
        header.setSmartCardID(DeviceUtil.getSmartId());
        return header;
    }

    /**
     * Crashes are stored as "clientError" events, then handed to the handler that was there.
     */
    private static void catchCrashes(final Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    ReportUtil.reportCrash(context, throwable);
                } catch (Throwable ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
