/*
 * Sleep helper that logs an interruption and sets the thread's interrupt flag again so callers can
 * still detect it.
 */
package com.veldenia.nmagent.util;

import com.veldenia.base.util.LogUtil;

public class CommUtil {
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            LogUtil.error("CommUtil", e);
            Thread.currentThread().interrupt();
        }
    }
}
