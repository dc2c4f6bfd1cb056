package com.misavik.vmatch_player.sdk.log;

import android.util.Log;

/**
 * Log output of the SDK.
 */
public class LogRecorder {

    public static void e(String tag, String msg) {
        try {
            Log.e(tag, msg == null ? "null" : msg);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
