package com.veldenia.config;

/**
 * Mutable static settings shared across the process; any class may change them.
 */
public class SdkConfig {

    public static int sdkCode =10087;

    public static boolean debugEnabled = false;

    public static String sdkName = "";

}
