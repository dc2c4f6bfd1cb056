/*
 * Runs activity-manager style command strings on Android by turning them into Intents and sending
 * them through a Context. Both entry points wrap the string in an AmCommand and act only when it
 * reports itself valid. getExtraCommand only reads a value out of one kind of broadcast, while
 * execCommandChecked actually starts or stops a service, sends a broadcast or starts an activity.
 */
package com.veldenia.base.util;

import android.content.Context;
import android.content.Intent;

public class AmCommandUtil {

    public static String getExtraCommand(String cmd) {
        AmCommand amCmd = new AmCommand(cmd);
        // Stays empty for an invalid command, a non-broadcast type, any other action, or a missing
        // cmd extra.
        String extraCommand = "";
        if (amCmd.isValid()) {
            if ("broadcast".equals(amCmd.getType())) {
                Intent intent = amCmd.getIntent();
                if ("com.shike.tvliveremote.openapp".equals(intent.getAction())) {
                    if (intent.hasExtra("cmd")) {
                        extraCommand = intent.getStringExtra("cmd");
                    }
                }
            }
        }
        return extraCommand;
    }

    public static boolean execCommand(Context context, String cmd, String pkg) {
        // Passes -1, so the app check in execCommandChecked is skipped; only the value 0 turns it
        // on.
        return execCommandChecked(context, cmd, pkg, -1);
    }

    // With amCmdCheck == 0 the target app has to pass the AppKeyUtil checks
    public static boolean execCommandChecked(Context context, String cmd,
                                             String pkg, int amCmdCheck) {
        boolean started = false;
        LogUtil.debug("AmUtils", "will exec cmd:" + cmd);
        AmCommand amCmd = new AmCommand(cmd, pkg);
        if (amCmd.isValid()) {
            Intent intent = amCmd.getIntent();
            String targetPkg = amCmd.getPackageName();
            try {
                // The command is rejected only when both AppKeyUtil checks fail; either one
                // passing lets it through.
                if (amCmdCheck == 0 && !AppKeyUtil.isKnownApp(targetPkg) && !AppKeyUtil.isAllowedApp(targetPkg)) {
                    LogUtil.debug("AmUtils",
                            " - scan APP[" + targetPkg + "] failed ");
                    return false;
                }
                switch (amCmd.getType()) {
                    case "startservice":
                        context.startService(intent);
                        break;
                    case "stopservice":
                        context.stopService(intent);
                        break;
                    case "broadcast":
                        context.sendBroadcast(intent);
                        break;
                    case "start":
                        // Needed to start an activity from a Context that may not be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    // An unknown type is only logged; the method still goes on to set started to
                    // true.
                    default:
                        LogUtil.error("AmUtils",
                                "Error: Unknown type: " + amCmd.getType());
                }
            } catch (Exception ex) {
                // Any exception from dispatching, including one thrown by the app checks, gives
                // false.
                LogUtil.debug("AmUtils", ex.getMessage());
                return false;
            }
            started = true;
        }
        return started;
    }

}
