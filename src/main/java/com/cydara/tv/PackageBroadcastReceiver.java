/*
 * Records which app a download dialog announced, and logs a successful install when that package
 * is installed within five minutes. Both kinds of broadcast go through onReceive. The custom
 * announcement action stores the package, timestamp and position in the "DistributionApp"
 * preferences. Any other intent is treated as a package event whose data URI names the package.
 * The announcement has to arrive before the package event for the install to be tracked.
 */
package com.cydara.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cydara.model.ad.DistributionLog;
import com.cydara.model.ad.InstalledListManager;

public class PackageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // DownloadDialog announces the app it downloaded: keep it for the PACKAGE_ADDED that follows the install.
        if ("ACTION.METV_Install_App".equals(intent.getAction())) {
            context.getSharedPreferences("DistributionApp", 0).edit()
                    .putString("package", intent.getStringExtra("package"))
                    .putLong("timeStamp", intent.getLongExtra("timeStamp", 0))
                    .putString("position", intent.getStringExtra("position"))
                    .commit();
            return;
        }
        // Package broadcasts carry a URI such as package:com.example.app, so the scheme-specific
        // part is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        SharedPreferences shared = context.getSharedPreferences("DistributionApp", 0);
        String pkg = shared.getString("package", null);
        long _ts = shared.getLong("timeStamp", 0);
        final String position = shared.getString("position", null);
        // Example: an announcement at time t followed by an install at t+4 min is tracked. An
        // install at t+6 min, or of another package, is ignored. With no stored announcement, pkg
        // is null and the equals check fails.
        if (System.currentTimeMillis() - _ts < 5 * 60 * 1000 && packageName.equals(pkg)) {
            DistributionLog.track(position, packageName, null, "install_s");
            InstalledListManager.addInstalled(context, packageName);
        }
    }


}
