/*
 * Finds an installed service for a given intent action, ranking several matches by a meta-data id
 * checked against an ordered list of regexes, and reads typed values from this app's own
 * application meta-data. On its first call, service selection compiles the regex list into a
 * shared static pattern list. It then queries the package manager and scores the "QCodeContentId"
 * of each candidate. Meta-data lookup reads the installed application's bundle first and falls
 * back to a replaceable package-info provider, which by default asks the package manager about
 * this package.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SeldaNixPackageInfo {

    /**
     * Pluggable source of this app's PackageInfo; setSelfPackageInfo replaces it, and both
     * getSelfPackageInfo and the meta-data fallback go through it.
     */
    public interface SelfPackageInfo {
        public PackageInfo getPackageInfo(Context context)
                throws NameNotFoundException;
    }

    /**
     * Returns null only when no service answers the action; a single match is returned without its
     * meta-data being examined. With several matches, a package is skipped if its info cannot be
     * found or its id is absent or matches no pattern. If none qualifies, the first resolved
     * service is still returned.
     */
    public static ServiceInfo getValidSeldaNixHall(Context context, String action) {
        // Compiled once and kept in a static field, so later calls reuse the same patterns in the
        // same order.
        if (sCandidateIdPatternList == null) {
            sCandidateIdPatternList = new ArrayList<Pattern>();
            for (String regex : sCandidateIdList) {
                Pattern pattern = Pattern.compile(regex);
                sCandidateIdPatternList.add(pattern);
            }
        }
        Intent queryIntent = new Intent(action);
        List<ResolveInfo> resolveInfoList = context.getPackageManager()
                .queryIntentServices(queryIntent, 0);
        if (resolveInfoList.isEmpty())
            return null;
        if (resolveInfoList.size() == 1) {
            ServiceInfo onlyPackage = resolveInfoList.get(0).serviceInfo;
            if (onlyPackage != null) {
                Log.d(TAG,
                        "getValidContent(): best package=" + onlyPackage.packageName);
            }
            return onlyPackage;
        }

        ServiceInfo bestPackage = resolveInfoList.get(0).serviceInfo;
        // -1 means no ranked candidate yet, since pattern indexes start at 0.
        int bestLevel = -1;

        for (int j = 0; j < resolveInfoList.size(); j++) {
            ApplicationInfo ai;
            try {
                ai = context.getPackageManager().getApplicationInfo(
                        resolveInfoList.get(j).serviceInfo.packageName,
                        PackageManager.GET_META_DATA);
            } catch (NameNotFoundException e) {
                continue;
            }
            String id = null;
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                id = metaData.getString("QCodeContentId");
            }
            if (id == null)
                continue;
            int level = -1;
            // The first matching pattern sets the level, so an id that matches both patterns takes
            // the higher-priority index.
            for (int i = 0; i < sCandidateIdPatternList.size(); i++) {
                Matcher m = sCandidateIdPatternList.get(i).matcher(id);
                if (m.matches()) {
                    level = i;
                    break;
                }
            }
            if (level < 0)
                continue;
            Log.d(TAG, "getValidContent(): found level=" + level + " id=" + id
                    + " pacakge=" + ai.packageName);
            // Lower level wins. Strict < keeps the earlier-resolved service on ties. For example,
            // with "SeldaNixHall" (level 1) then "TvLauncher" (level 0), the second is chosen.
            if (bestLevel < 0 || level < bestLevel) {
                bestLevel = level;
                bestPackage = resolveInfoList.get(j).serviceInfo;
            }
        }
        if (bestPackage != null) {
            Log.d(TAG,
                    "getValidContent(): best package=" + bestPackage.packageName);
        }
        return bestPackage;
    }

    private static final String TAG = "SeldaNixPackageInfo";

    /**
     * The order is the priority: index 0 ranks highest. Matching uses matches(), so a pattern must
     * cover the whole id; "SeldaNix.*Hall" does not match "MySeldaNixHall2".
     */
    private static String sCandidateIdList[] = {
            ".*Launcher$",
            "SeldaNix.*Hall" };

    // 按优先级降序排列
    private static ArrayList<Pattern> sCandidateIdPatternList = null;

    public static void setSelfPackageInfo(SelfPackageInfo packageInfo) {
        mPackageInfo = packageInfo;
    }
    public static PackageInfo getSelfPackageInfo(Context context)
            throws NameNotFoundException {
    	return mPackageInfo.getPackageInfo(context);
    }
    
    /**
     * The fallback happens when the bundle lacks the key or maps it to null. The provider's bundle
     * is then used as is, and the default is returned only if that bundle is null too.
     */
    public static <T> T getSelfApplicationMetaData(Context context, String key, T defaultValue) throws NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData;
        if (metaData == null || metaData.get(key) == null) {
            metaData = getSelfPackageInfo(context).applicationInfo.metaData;
        }
        if (metaData == null) {
            return defaultValue;
        }
        return getMetaData(metaData, key, defaultValue);
    }
    
	@SuppressWarnings("unchecked")
	private static <T> T getMetaData(Bundle metaData, String key, T defaultValue) {
        // defaultValue must not be null, because its runtime class picks the getter. For types
        // other than Integer, String and Boolean, v stays null and null is returned. For example,
        // an absent key with defaultValue 5 gives 5.
        Class c = defaultValue.getClass();
        Object v = null;
        if (c == Integer.class) {
            v = Integer.valueOf(metaData.getInt(key, (Integer) defaultValue));
        } else if (c == String.class) {
            v = metaData.getString(key, (String) defaultValue);
        } else if (c == Boolean.class) {
            v = Boolean.valueOf(metaData.getBoolean(key,
                    (Boolean) defaultValue));
        }
        return (T)v;
    }
    
    /**
     * Default provider, which queries the package manager with GET_META_DATA for the calling
     * context's package name.
     */
    private static SelfPackageInfo mPackageInfo = new SelfPackageInfo() {

		@Override
		public PackageInfo getPackageInfo(Context context)
				throws NameNotFoundException {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
	                PackageManager.GET_META_DATA);
	        return packageInfo;
		}
    	
    };

}
