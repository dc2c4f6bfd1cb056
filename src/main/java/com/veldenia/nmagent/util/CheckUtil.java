/*
 * Sends one request through PubPostManager.getRequest with the given string and no parameters, and
 * only logs the outcome. The response is logged at debug level and the error message at error
 * level, each prefixed with that string; nothing is passed back to the caller.
 */
package com.veldenia.nmagent.util;

import com.veldenia.base.util.LogUtil;
import com.veldenia.business.NoOpCallback;
import com.veldenia.business.post.PubPostManager;

import java.util.Map;

public class CheckUtil {
    public static void checkDevice(final String device) {
        PubPostManager.getRequest(device, (Map<String, String>) null, new NoOpCallback() {
            @Override
            public void onMessage(String response) {
                LogUtil.debug("CheckUtil", device + " check onResponse : " + response);
            }

            @Override
            public void onDetail(String msg, String detail) {
                LogUtil.error("CheckUtil", device + " check onError : " + msg);
            }
        });
    }
}
