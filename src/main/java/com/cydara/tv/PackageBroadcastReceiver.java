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
        String packageName = intent.getData().getSchemeSpecificPart();
        SharedPreferences shared = context.getSharedPreferences("DistributionApp", 0);
        String pkg = shared.getString("package", null);
        long _ts = shared.getLong("timeStamp", 0);
        final String position = shared.getString("position", null);
        if (System.currentTimeMillis() - _ts < 5 * 60 * 1000 && packageName.equals(pkg)) {
            DistributionLog.track(position, packageName, null, "install_s");
            InstalledListManager.addInstalled(context, packageName);
        }
    }


}
