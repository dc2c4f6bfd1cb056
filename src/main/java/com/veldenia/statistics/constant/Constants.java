/*
 * Shared constants for the statistics code: time spans in milliseconds, the event and report count
 * limits, the keys for collection-strategy parameters with their default values, and preference
 * key names.
 */
package com.veldenia.statistics.constant;

public class Constants {
    
    public static final int ONE_SECOND = 1000;
    public static final int ONE_MINUTE = ONE_SECOND*60;
    public static final int ONE_HOUR = ONE_MINUTE*60;
    /**
     * ONE_DAY is 1000 * 60 * 60 * 24 = 86400000, which fits in an int, but multiplying it by 25 or
     * more overflows int; use long arithmetic for multi-day spans.
     */
    public static final int ONE_DAY = ONE_HOUR*24;
    public static final int MAX_EVENT_COUNT = 500;

    public static final int MAX_REPORT_COUNT = 50;

    public static final String FOR_TEST = " -------- FOR TEST -------- ";

    // 参数
    public static final String EXTRA_INITINTERVAL      = "initializeInterval";
    public static final String EXTRA_UPDATE_TIME       = "updateTime";
    public static final String COLLECTION_STRATEGY     = "collectionStrategy"; // 采集策略
    public static final String EXTRA_DURATION          = "duration";
    public static final String EXTRA_NUMBER          = "number";
    public static final String EXTRA_INTERVAL          = "interval";
    public static final String EXTRA_INTERVALONTIME          = "intervalOntime";


    public static final int EXTRA_UPDATE_TIME_DEFAULT       = 5;
    public static final int EXTRA_INITINTERVAL_DEFAULT  = 1440;
    public static final int EXTRA_DURATION_DEFAULT = 5;
    public static final int EXTRA_NUMBER_DEFAULT = 50;

    public static final int   EXTRA_INTERVAL_DEFAULT = 1;
    public static final int   EXTRA_INTERVALONTIME_DEFAULT = 5;

    public static final String IDC_URL = "IDC_URL";
    /**
     * Has the same text as the preference key that XmppUtil reads, where the default is 300000 ms.
     */
    public static final String XMPP_RELOGIN_INTERVAL = "xmpp_relogin_interval";

}
