/*
 * Reports device data to endpoints under EndpointConfig.getYnmUrl(). Box info and lag info go as
 * map POSTs, log files as uploads, and service alarms as a JSON string POST. Each report method
 * gets its URL from a path-specific getter built by buildRequestUrl, then delegates to
 * PubPostManager. postBoxInfo passes the caller's callback through; the other methods use a
 * NoOpCallback subclass that logs the outcome. postServiceAlarmInfo also reads the response as
 * AlarmInfo and checks its ret and code.
 */
package com.veldenia.business.post.report;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.bean.AlarmInfo;
import com.veldenia.bean.nms.request.DeviceInfo;
import com.veldenia.bean.nms.request.LagInfo;
import com.veldenia.bean.nms.request.LogInfo;
import com.veldenia.bean.nms.request.ServiceAlarmInfo;
import com.veldenia.business.ICallback;
import com.veldenia.business.NoOpCallback;
import com.veldenia.business.post.PubPostManager;
import com.veldenia.nmagent.util.DeviceUtil;
import com.veldenia.util.EndpointConfig;

import java.io.File;

public class YNMPostManager {

    /**
     * 作用： 上报IP地址库反馈的信息
     */
    private static String getBoxInfoUrl() {
        return buildRequestUrl("boxInfo");
    }

    /**
     * 作用： 上报卡顿问题
     */
    private static String getLagInfoUrl() {
        return buildRequestUrl("reportLagInfo");
    }

    /**
     *  上报日志文件的接口
     */
    private static String getLogUrl() {
        return buildRequestUrl("reportLog");
    }

    private static String buildRequestUrl(String path) {
        Uri uri = Uri.parse(EndpointConfig.getYnmUrl())
                .buildUpon()
                .appendPath(path)
                .build();
        LogUtil.debug("YNMPostManager", "request url : " + uri.toString());
        return uri.toString();
    }


    /**
     * The caller's callback is passed through as is, so it receives the raw response text or the
     * exception details.
     */
    public static void postBoxInfo(DeviceInfo info , @NonNull ICallback callback)
    {
        PubPostManager.postRequest(getBoxInfoUrl(), info.getParamsMap(), callback);
    }

    /**
     * The lag info is flattened into form params by getParamsMap. The outcome is only logged.
     */
    public static void postLagInfo(@NonNull LagInfo info) {
        PubPostManager.postRequest(getLagInfoUrl(), info.getParamsMap(), new NoOpCallback() {
            @Override
            public void onMessage(String response) {
                LogUtil.debug("YNMPostManager", "postLagInfo onResponse : " + response);
            }

            @Override
            public void onDetail(String error, String err) {
                LogUtil.error("YNMPostManager", "postLagInfo onError : " + error);
            }
        });
    }


    /**
     * The file goes under the form field "log", the same field name UMSPostManager uses.
     */
    public static void postLogInfo(@NonNull LogInfo info, File f)
    {
        PubPostManager.uploadFile(getLogUrl(), info.getParamsMap(),
                "log" , f ,
                new NoOpCallback() {
            @Override
            public void onMessage(String response) {
                LogUtil.debug("YNMPostManager", "postLogInfo onResponse : " + response);
            }

            @Override
            public void onDetail(String error, String err) {
                LogUtil.error("YNMPostManager", "postLogInfo onError : " + error);
            }
        });
    }


    private static String getServiceAlarmUrl()
    {
        return buildRequestUrl("reportServiceAlarm");
    }

    public static void postServiceAlarmInfo(@NonNull final ServiceAlarmInfo info)
    {
        // The whole ServiceAlarmInfo is serialized to JSON and sent as a raw body by postString.
        String json = JsonUtil.getInstance().toJson(info);
        PubPostManager.postString(getServiceAlarmUrl(), json, new NoOpCallback() {
            @Override
            public void onMessage(String json) {
                LogUtil.debug("YNMPostManager", "postServiceAlarmInfo onResponse : " + json);

                // TextUtils.isEmpty also treats null as empty, so null or blank responses are
                // never parsed.
                if (!TextUtils.isEmpty(json)) {
                    AlarmInfo alarmInfo = JsonUtil.getInstance().fromJson(json, AlarmInfo.class);
                    if (alarmInfo != null) {
                        // The event code is read only when ret equals "0". Any other ret value
                        // ends handling silently.
                        if ("0".equals(alarmInfo.getRet())) {
                            String eventCode = alarmInfo.getCode();

                            LogUtil.debug("YNMPostManager", " reportServiceAlarm onResponse eventCode : " + eventCode);

                               boolean isAlarmLogReady = false ;
                            if (isAlarmLogReady) {
                                LogUtil.debug("YNMPostManager", "log is ready, start to upload");

                                LogInfo log = new LogInfo();
                                log.setSerialNumber(DeviceUtil.getSerialNumber());
                                if (!TextUtils.isEmpty(eventCode)) {
                                    log.setCode(eventCode);
                                    log.setType("tv");
                                }
                                YNMPostManager.postLogInfo(log , null);
                            }else
                            {
                                LogUtil.debug("YNMPostManager","log is not ready");
                            }
                        }
                    }
                }
            }
            @Override
            public void onDetail(String error, String err) {
                // Only the error message is logged; err is not used.
                LogUtil.error("YNMPostManager", "postServiceAlarmInfo onError : " + error);
            }
        });
    }

}
