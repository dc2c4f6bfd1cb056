/*
 * Produces a stable device identifier and caches it in preferences under uuid, so only the first
 * call does real work. The first source that yields a non-empty value wins: the telephony device
 * ID, then the SIM serial, then a random UUID. Whichever value is used is written back to the same
 * preference. A failed telephony query is logged and the next source is tried, and a null context
 * skips telephony entirely.
 */
package com.veldenia.nmagent.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.veldenia.ProxyEngine;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;

import java.util.UUID;

public class DeviceUuid {
    /**
     * A cached non-empty value short-circuits everything, so a new id is generated only after the
     * uuid preference is cleared or emptied.
     */
    public static String getDeviceId() {
        String deviceId = PrefsUtil.getString("uuid", "");
        if (TextUtils.isEmpty(deviceId)) {
            Context context = ProxyEngine.getContext();
            StringBuilder sb = new StringBuilder();
            TelephonyManager tm = null;

            try {
                if (context != null) {
                    tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    // Each telephony read has its own try, so an exception from one read still
                    // lets the next source run.
                    try {
                        String imei = tm.getDeviceId();
                        if (!TextUtils.isEmpty(imei)) {
                            sb.append(imei);
                            LogUtil.debug("getDeviceId : ", sb.toString());
                            PrefsUtil.putString("uuid", sb.toString());
                            return sb.toString();
                        }
                    } catch (Exception e) {
                        LogUtil.info("DeviceUUID", e.getMessage());
                    }

                    try {
                        String simSerial = tm.getSimSerialNumber();
                        if (!TextUtils.isEmpty(simSerial)) {
                            sb.append(simSerial);
                            LogUtil.debug("getDeviceId : ", sb.toString());
                            PrefsUtil.putString("uuid", sb.toString());
                            return sb.toString();
                        }
                    } catch (Exception e) {
                        LogUtil.info("DeviceUUID", e.getMessage());
                    }
                }

                deviceId = randomUuid();
                if (!TextUtils.isEmpty(deviceId)) {
                    sb.append(deviceId);
                    LogUtil.debug("getDeviceId : ", sb.toString());
                    PrefsUtil.putString("uuid", sb.toString());
                    return sb.toString();
                }
            } catch (Exception e) {
                // If anything outside the inner tries throws, a fresh random UUID is appended and
                // then persisted below.
                sb.append(randomUuid());
            }

            LogUtil.debug("getDeviceId : ", sb.toString());
            PrefsUtil.putString("uuid", sb.toString());
            return sb.toString();
        } else {
            return deviceId;
        }

    }

    /**
     * A random version 4 UUID in its 36-character hyphenated text form.
     */
    private static String randomUuid() {
        return UUID.randomUUID().toString();
    }
}
