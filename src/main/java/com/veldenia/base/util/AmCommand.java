package com.veldenia.base.util;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * An "am" shell command line (am start | startservice | stopservice | broadcast with the options
 * -n, -a, -d, -c, -f, --es, --ei, --el, --ez) turned into an Intent, so the SDK can run it through
 * a Context instead of a shell.
 */
public class AmCommand {

    private String type;
    private Intent intent;
    private String packageName;
    private boolean valid;

    public AmCommand(String cmd) {
        this(cmd, null);
    }

    /**
     * pkg, when not blank, names the target package of a command without -n.
     */
    public AmCommand(String cmd, String pkg) {
        try {
            valid = parse(cmd, pkg == null ? "" : pkg.trim());
        } catch (Exception e) {
            LogUtil.error("AmCommand", "bad command " + cmd + ": " + e.getMessage());
            valid = false;
        }
    }

    private boolean parse(String cmd, String pkg) {
        if (TextUtils.isEmpty(cmd)) {
            return false;
        }
        String[] args = cmd.trim().split("\\s+");
        if (args.length < 2 || !"am".equals(args[0])) {
            return false;
        }
        type = args[1];
        if (!"start".equals(type) && !"startservice".equals(type)
                && !"stopservice".equals(type) && !"broadcast".equals(type)) {
            return false;
        }
        intent = new Intent();
        for (int i = 2; i < args.length; i++) {
            String option = args[i];
            if ("-n".equals(option)) {
                ComponentName component = ComponentName.unflattenFromString(unquote(args[++i]));
                if (component == null) {
                    return false;
                }
                intent.setComponent(component);
            } else if ("-a".equals(option)) {
                intent.setAction(unquote(args[++i]));
            } else if ("-d".equals(option)) {
                intent.setData(Uri.parse(unquote(args[++i])));
            } else if ("-c".equals(option)) {
                intent.addCategory(unquote(args[++i]));
            } else if ("-f".equals(option)) {
                intent.setFlags(Integer.decode(args[++i]));
            } else if ("--es".equals(option)) {
                intent.putExtra(unquote(args[++i]), unquote(args[++i]));
            } else if ("--ei".equals(option)) {
                intent.putExtra(unquote(args[++i]), Integer.parseInt(args[++i]));
            } else if ("--el".equals(option)) {
                intent.putExtra(unquote(args[++i]), Long.parseLong(args[++i]));
            } else if ("--ez".equals(option)) {
                intent.putExtra(unquote(args[++i]), Boolean.parseBoolean(args[++i]));
            } else {
                return false;
            }
        }
        if (intent.getComponent() != null) {
            packageName = intent.getComponent().getPackageName();
        } else if (!TextUtils.isEmpty(pkg)) {
            packageName = pkg;
            intent.setPackage(pkg);
        }
        return intent.getComponent() != null || intent.getAction() != null;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    public boolean isValid() {
        return valid;
    }

    public String getType() {
        return type;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getPackageName() {
        return packageName;
    }
}
