package com.veldenia.base.util;

import android.os.Environment;

/**
 * Decides whether a kind of log output is held back. The file log is written under external
 * storage, so it is blocked while that storage is not mounted.
 */
public class LogInterceptor {

    private static final LogInterceptor instance = new LogInterceptor();

    public static LogInterceptor getInstance() {
        return instance;
    }

    public boolean isBlocked(LogFlags flag) {
        if (flag == LogFlags.FILE_LOG) {
            return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
        return false;
    }
}
