package com.veldenia.splash;

/**
 * Which splash source has priority. A priority above 0 gives it to the TV-shopping ad (AdFacade),
 * whose flag is then "on"; otherwise the SDK's own splash ad is used.
 */
public class SplashFlags {

    private static int defaultSplashFlag = 0;

    public static void setDefaultSplashFlag(int priority) {
        defaultSplashFlag = priority;
    }

    public static String getSplashFlag() {
        return defaultSplashFlag > 0 ? "on" : "off";
    }
}
