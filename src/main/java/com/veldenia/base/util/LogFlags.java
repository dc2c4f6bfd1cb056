package com.veldenia.base.util;

/**
 * Kinds of log output that LogInterceptor can hold back.
 */
public enum LogFlags {
    FILE_LOG
}
