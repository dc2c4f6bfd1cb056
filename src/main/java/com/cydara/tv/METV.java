package com.cydara.tv;

import android.content.Context;

import com.cydara.util.Utils;

import cn.seldanix.process_utils.NetConnectionHelper;

/**
 * App-wide state set up once when the application starts.
 */
public class METV {
    /**
     * The application class hands its base context in before anything else runs, so the skin
     * can be read from the manifest before init.
     */
    public static Context appContext;

    public static void init(Context context) {
        appContext = context;
        NetConnectionHelper.doInit(context);
    }

    /**
     * The consumer skin: manifest meta-data METV_SKIN "toC" (the default is "toB").
     */
    public static boolean isToC() {
        return "toC".equals(Utils.getSkinName(appContext));
    }

    /**
     * The lite skin (METV_SKIN "lite") leaves rows out of the menu.
     */
    public static boolean isLiteMode() {
        return "lite".equals(Utils.getSkinName(appContext));
    }
}
