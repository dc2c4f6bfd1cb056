/*
 * Runs once as a thread to look up the device's area with PubPostManager.fetchIpInfo, then reports
 * device info through YNMPostManager.postBoxInfo. All lookups, retries and re-reports are posted
 * to a Handler on the main looper; run only posts the first lookup. A lookup with a non-empty city
 * caches the raw response under "area_info" and reports. A failed lookup retries after 60 s, and
 * once failures pass 5 the cached area is reported instead. A failed report re-sends cached info
 * after 60 s. handler and failCount are static and shared by all instances.
 */
package com.veldenia.nmagent;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.veldenia.ProxyEngine;
import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.bean.nms.request.DeviceInfo;
import com.veldenia.business.ICallback;
import com.veldenia.business.NoOpCallback;
import com.veldenia.business.post.PubPostManager;
import com.veldenia.business.post.report.YNMPostManager;
import com.veldenia.nmagent.bean.nms.request.AreaInfo;
import com.veldenia.nmagent.util.DeviceUtil;

public class PostBoxInfoThread extends Thread {

    /**
     * Built on the main looper, so every posted runnable runs on the main thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Counts failed lookups across all instances and is reset to 0 when it exceeds 5.
     */
    private static int failCount = 0;

    private Runnable areaInfoRunnable = new Runnable() {
        @Override
        public void run() {

            PubPostManager.fetchIpInfo(new NoOpCallback() {
                @Override
                public void onMessage(String response) {
                    try {
                        LogUtil.debug("PostBoxinfoThread", "get areainfo success:" + response);


                        // If parsing fails or the data is missing, the exception is caught below
                        // and counts as a failure.
                        AreaInfo areaInfo = JsonUtil.getInstance().fromJson(response, AreaInfo.class);

                        String city = areaInfo.getData().getCity();
                        if (TextUtils.isEmpty(city)) {
                            LogUtil.debug("PostBoxinfoThread", "areainfo invalidate");
                            scheduleRetry(60 * 1000);
                        } else {
                            LogUtil.debug("PostBoxinfoThread","areainfo validate");
                            // The flag is set before the report is sent, not after it succeeds.
                            ProxyEngine.getInstance().setAreaInfoValidate(true);
                            DeviceInfo deviceInfo = buildDeviceInfo(areaInfo);
                            reportBoxInfo(deviceInfo);
                            // The cache is written only after the city check passes, so it holds
                            // the last lookup that had a city.
                            PrefsUtil.put("area_info", response);
                        }

                    } catch (Exception e) {
                       LogUtil.debug("PostBoxinfoThread" , e.getMessage());
                        scheduleRetry(60 * 1000);
                    }
                }

                @Override
                public void onDetail(String error, String err) {
                    LogUtil.debug("PostBoxinfoThread", "getAreaInfo error " + error);
                    scheduleRetry(60 * 1000);
                }
            }) ;
        }
    };

    @NonNull
    private DeviceInfo buildDeviceInfo(AreaInfo areaInfo) {
        DeviceInfo deviceInfo = new DeviceInfo();
        if (ProxyEngine.getContext() != null) {
            deviceInfo.setAppVersion(DeviceUtil.getAppVersionName(ProxyEngine.getContext(),
                    ProxyEngine.getContext().getPackageName()));
        }

        // An empty Ethernet MAC is replaced by twelve zeros.
        deviceInfo.setMac(TextUtils.isEmpty(DeviceUtil.getEthernetMac()) ? "000000000000" : DeviceUtil.getEthernetMac());
        deviceInfo.setBrand(DeviceUtil.getBrand());
        deviceInfo.setModel(DeviceUtil.getModel());
        deviceInfo.setSystemVersion("" + DeviceUtil.getSdkInt());
        deviceInfo.setTerminalType(DeviceUtil.getPlatformType());
        deviceInfo.setSerialNumber(DeviceUtil.getSerialNumber());
        deviceInfo.setHardwareVersion(DeviceUtil.getHardwareVersion());

        deviceInfo.setAppkey(AppKeyUtil.getAppKey());

        // A null areaInfo, which happens when the cache cannot be parsed, leaves the city, ISP and
        // id fields unset.
        if (areaInfo != null) {
            deviceInfo.setCity(areaInfo.getData().getCity());
            deviceInfo.setIsp(areaInfo.getData().getIsp());
            deviceInfo.setCity_id(areaInfo.getData().getCity_id());
            deviceInfo.setRegion_id(areaInfo.getData().getRegion_id());
        }
        return deviceInfo;
    }

    // After more than 5 failures, report with the cached area info instead of retrying
    private void scheduleRetry(long dealy) {
        // The area flag is also set on every failure, not only after a lookup that has a city.
        ProxyEngine.getInstance().setAreaInfoValidate(true);
        ++failCount;
        // Example: failures 1 to 5 each post a retry 60 s later. The sixth raises the count to 6,
        // resets it to 0 and reports cached info, and this path schedules no further lookup.
        if (failCount > 5) {
            failCount = 0;
            AreaInfo areaInfo = null;
            try {
                String _json = PrefsUtil.get("area_info", "");
                areaInfo = JsonUtil.getInstance().fromJson(_json, AreaInfo.class);
            } catch (Exception e) {

            }
            LogUtil.debug("PostBoxinfoThread" , "report cache areainfo");

            DeviceInfo deviceInfo = buildDeviceInfo(areaInfo);
            reportBoxInfo(deviceInfo);

        } else {
            // Removing before posting keeps at most one lookup pending on the handler.
            handler.removeCallbacks(areaInfoRunnable);
            handler.postDelayed(areaInfoRunnable, dealy);
        }
    }

    private Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            reportCachedBoxInfo();
        }
    };

    /**
     * Success is only logged. An error schedules reportRunnable after 60 s and replaces any
     * pending one.
     */
    private ICallback.CallbackStub boxInfoCallback = new NoOpCallback() {
        @Override
        public void onMessage(String response) {
            LogUtil.debug("PostBoxinfoThread", "onSuccess : " + response);
        }

        @Override
        public void onDetail(String error, String err) {

            handler.removeCallbacks(reportRunnable);
            handler.postDelayed(reportRunnable, 60 * 1000);
        }
    };


    private void reportBoxInfo(@NonNull DeviceInfo deviceInfo) {
        YNMPostManager.postBoxInfo(deviceInfo, boxInfoCallback);
    }

    private void startService() {
            LogUtil.debug("PostBoxinfoThread", "start nmagent service");
            handler.post(areaInfoRunnable);
    }

    /**
     * Rebuilds device info from the cached lookup. If parsing throws, the exception is swallowed
     * and areaInfo stays null.
     */
    private void reportCachedBoxInfo() {
        AreaInfo areaInfo = null;
        try {
            String _json = PrefsUtil.get("area_info", "");
            areaInfo = JsonUtil.getInstance().fromJson(_json, AreaInfo.class);
        } catch (Exception e) {

        }

        DeviceInfo deviceInfo = buildDeviceInfo(areaInfo);
        YNMPostManager.postBoxInfo(deviceInfo, null);
    }

    @Override
    public void run() {
        super.run();
        // run returns as soon as the lookup is posted. The rest of the work happens on the
        // main-looper handler.
        startService();
    }

}
