package com.cydara.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app after the device boots when "start with boot" (Start_With_Boot) is on. MainActivity
 * reads the extra isBoot.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE).getBoolean("Start_With_Boot", false)) {
            context.startActivity(new Intent(context, MainActivity.class)
                    .putExtra("isBoot", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
