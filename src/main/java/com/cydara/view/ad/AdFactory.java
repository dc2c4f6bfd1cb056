/*
 * Static creation points for the ad kinds. createDesktopAd returns null when DesktopAdManager has
 * no current app, so callers must check the result before calling show; the other factories always
 * return a new instance.
 */
package com.cydara.view.ad;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.cydara.model.ad.DesktopAdManager;
import com.cydara.model.bean.RecomApp;
import com.cydara.tv.MainActivity;

public class AdFactory {


    public static StartAd createStartAd(MainActivity mainActivity) {
        return new StartAd(mainActivity);
    }


    public static ExitAd createExitAd(Context context, FragmentManager fragmentManager) {
        return new ExitAd(context, fragmentManager);
    }

    public static DesktopAd createDesktopAd(Context context) {
        RecomApp currentApp = DesktopAdManager.getInstance(context).getCurrentApp();
        if (currentApp != null) {
            return new DesktopAd(context, currentApp);
        }
        return null;
    }

    public static ShieldAd createShieldAd(MainActivity activity, String channel) {
        return new ShieldAd(activity, channel);
    }
}
