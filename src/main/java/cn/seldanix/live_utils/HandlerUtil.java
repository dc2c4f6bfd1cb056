package cn.seldanix.live_utils;

import android.os.Handler;

/**
 * Posts a message with a what code and an object to a handler.
 */
public class HandlerUtil {
    public static void sendMessage(Handler handler, int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }
}
