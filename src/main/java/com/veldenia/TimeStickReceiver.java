package com.veldenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.veldenia.business.BootService;

public class TimeStickReceiver extends BroadcastReceiver {

    /**
     * This is static, so only the first broadcast in this process schedules the boot, and every
     * later one returns early.
     */
    private static boolean firstReceive = true;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable bootRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The service starts only if a context was stored and the engine has not yet
                // initialised.
                if (null != ProxyEngine.getContext() && !ProxyEngine.getInstance().ismHasInit()) {
                    Log.d("Stick", "start intent service");
                    Intent serviceIntent = new Intent(ProxyEngine.getContext(), BootService.class);
                    serviceIntent.setAction("com.haishi.business.action.Boot");
                    ProxyEngine.getContext().startService(serviceIntent);
                }
            } catch (Exception e) {

            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Log.d("Stick", "isFirst:" + firstReceive);
            if (!firstReceive) {
                return;
            }
            firstReceive = false;
            ProxyEngine.setContext(context);
            Log.d("Stick", "this is static sticker:" + intent.getAction());
            handler.removeCallbacks(bootRunnable);
            // Waits 10 * 1000 ms, or ten seconds, before starting BootService; removing any
            // pending run first keeps at most one queued.
            handler.postDelayed(bootRunnable, 10 * 1000);
        } catch (Exception e) {

        }
    }

}
