package com.veldenia.adview.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the text values of the ad config and schedule answers.
 */
public class ConfigParser {

    /**
     * The default when the value is missing or not a number.
     */
    public static int parseInt(String value, int defValue) {
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Schedule times are "yyyyMMddHHmmss"; null when the value is missing or malformed.
     */
    public static Date parseDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
