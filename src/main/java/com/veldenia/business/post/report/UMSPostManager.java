/*
 * Uploads a device log file, together with device identity fields, to the "deviceLogReport" path
 * under the endpoint that EndpointConfig.getFucUrl() returns. postDeviceLog collects the fields
 * into a sorted map and hands them and the file to PubPostManager.uploadFile. The callback it
 * passes logs the response text, parses it as BaseResponse, and logs errors.
 */
package com.veldenia.business.post.report;

import android.net.Uri;

import com.veldenia.base.net.http.framework.BaseResponse;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.bean.nms.request.DeviceInfo;
import com.veldenia.business.NoOpCallback;
import com.veldenia.business.post.PubPostManager;
import com.veldenia.util.EndpointConfig;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class UMSPostManager
{
    private static String getDeviceLogUrl()
    {
        return buildRequestUrl("deviceLogReport");
    }


    private static String buildRequestUrl(String path)
    {
        Uri uri = Uri.parse(EndpointConfig.getFucUrl())
                .buildUpon()
                .appendPath(path)
                .build();
        LogUtil.debug("UMSPostManager", "request url : " + uri.toString());
        return uri.toString();
    }


    public static void postDeviceLog(DeviceInfo info, String manulacode,  File f)
    {
        // A TreeMap iterates its keys in alphabetical order: brand, code, contact, id, model,
        // terminal, version.
        Map<String, String> params = new TreeMap<>();
        params.put("code", manulacode);
        params.put("terminal",info.getTerminalType());
        params.put("version", info.getAppVersion());
        params.put("brand", info.getBrand());
        params.put("model", info.getModel());
        params.put("id", info.getSerialNumber());
        // contact is always sent as an empty string.
        params.put("contact", "");

        // The file is sent under the form field "log".
        PubPostManager.uploadFile(getDeviceLogUrl(), params, "log", f, new NoOpCallback() {
            @Override
            public void onMessage(String response) {
                LogUtil.debug("UMSPostManager", "postDeviceLog onResponse : " + response);
                // If parsing or getRet throws, the exception is caught and logged by
                // PubPostManager's success wrapper and does not propagate.
                BaseResponse baseResponse = JsonUtil.getInstance().fromJson(response.toString(), BaseResponse.class);
                if ("0".equals(baseResponse.getRet())) {

                }
            }

            @Override
            public void onDetail(String error, String err) {
                // Only the error message is logged; the exception class name in err is dropped.
                LogUtil.error("UMSPostManager", "postDeviceLog onError : " + error);
            }
        });
    }

}
