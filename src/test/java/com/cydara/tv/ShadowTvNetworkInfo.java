package com.cydara.tv;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A device names each network type; Robolectric's NetworkInfo leaves the name null, which the
 * app's network helper reads at start.
 */
@Implements(NetworkInfo.class)
public class ShadowTvNetworkInfo extends ShadowNetworkInfo {

    @Implementation
    protected String getTypeName() {
        switch (getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            default:
                return "WIFI";
        }
    }
}
