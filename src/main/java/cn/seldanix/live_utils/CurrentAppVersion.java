/*
 * Reads this app's version data from its own PackageInfo and manifest meta-data and builds a
 * display version name from it. getVerName keeps the first two dot-separated terms of the manifest
 * versionName and adds the "MarketCode" meta-data value. When the "SvnRevision" meta-data value is
 * positive it comes last; otherwise the third versionName term does. The result is cached under a
 * lock so later calls skip the package lookups, and getVersionNumber reads the number after its
 * last dot. Lookup failures are logged and turned into fallback values (-1, 0, null or "unknow")
 * instead of exceptions.
 */
package cn.seldanix.live_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class CurrentAppVersion {
	private static String cached_ver_name = null;
	private static ReentrantLock ver_name_lock = new ReentrantLock();
	
	public static int getVersionCode(Context context) {
		// -1 is kept when the package lookup throws.
		int result = -1;
		try {
			PackageInfo pkginfo = SeldaNixPackageInfo.getPackageInfo2(context);
			result = pkginfo.versionCode;
		} catch (Exception e) {
			Log.e("CurrentAppVersion", " "+e.getMessage());
		}
		return result;
	}
	
	public static String getVerName(Context context) {
		try {
			// The lock covers both the null check and the cache assignment, so two threads cannot
			// build the name at once; the finally unlocks on every return, including the early
			// "unknow" one.
			ver_name_lock.lock();
			if (cached_ver_name == null) {
				final String real_ver_name = getRealVerName(context);
				// A null name is not cached, so the next call tries the lookup again.
				if (real_ver_name == null) {
					return "unknow";
				}
				final int market_id = getMarketCode2(context);
				final int svn_revision = getSvnRevision(context);
				cached_ver_name = addMarketCodeToVerName(real_ver_name, market_id, svn_revision);
				Log.i("CurrentAppVersion", "getVerName(): build version_name="+cached_ver_name);
			}
			return cached_ver_name;
		} finally {
			ver_name_lock.unlock();
		}
	}
	
	public static int getVersionNumber(Context context) {
		String ver_name = CurrentAppVersion.getVerName(context);
		return getNumberFromVerName(ver_name);
	}
	
	public static int getNumberFromVerName(String ver_name) {
		@SuppressWarnings("unused")
		int svn_revision_position = ver_name.lastIndexOf(".");
		// Example: in "2.5.12.3456" the last dot is at index 6, so "3456" is parsed and 3456
		// returned. A name with no dot, a dot only at index 0, or a non-numeric tail gives 0.
		int beginning_of_number_position = ver_name.lastIndexOf(".");
		if (beginning_of_number_position > 0) {
			try {
				return Integer.parseInt(ver_name.substring(beginning_of_number_position+1));
			} catch (NumberFormatException e) {
				Log.e("CurrentAppVersion", "getNumberFromVerName(): NumberFormatException");
			}
		}
		return 0;
	}
	
	public static int getMarketCode2(Context context) {
		try {
			// The boxed 0 default makes getValueFromBundle read the key with getInt, and the
			// Integer result is unboxed here.
			return SeldaNixPackageInfo.getMetaData(context, "MarketCode", 0);
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e("CurrentAppVersion", "getMarketCode(): NameNotFoundException");
			e.printStackTrace();
		}
		return 0;
	}
	
	public static int getSvnRevision(Context context) {
		try {
			PackageInfo pkg_info = SeldaNixPackageInfo.getPackageInfo2(context);
			final Bundle metaData = pkg_info.applicationInfo.metaData;
			if (metaData != null) {
				// A missing key gives -1, while a missing bundle or a failed lookup gives 0. Both
				// are at most 0, so addMarketCodeToVerName keeps the third versionName term.
				return metaData.getInt("SvnRevision", -1);
			}
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e("CurrentAppVersion", "getSvnRevision(): NameNotFoundException");
			e.printStackTrace();
		}
		return 0;
	}
	
	public static String getRealVerName(Context context) {
		try {
			PackageInfo pkginfo = SeldaNixPackageInfo.getPackageInfo2(context);
			return pkginfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e("CurrentAppVersion", "getRealVerName(): NameNotFoundException");
		}
		return null;
	}
	
	public static String addMarketCodeToVerName(String real_ver_name,
			int market_id, int svn_revision) {
		final int version_code_for_this_package_position = real_ver_name.lastIndexOf(".");
		if (version_code_for_this_package_position > 0) {
			final String[] terms = real_ver_name.split("\\.");
			if (terms.length < 3) {
				Log.i("CurrentAppVersion", "addMarketCodeToVerName(): error, not changed, vername="+real_ver_name);
			} else {
				final StringBuilder sb = new StringBuilder();
				sb.append(terms[0]);
				sb.append(".");
				sb.append(terms[1]);
				sb.append(".");
				sb.append(market_id);
				sb.append(".");
				if (svn_revision > 0) {
					sb.append(svn_revision);
				} else {
					sb.append(terms[2]);
				}
				String result = sb.toString();
				Log.i("CurrentAppVersion", "addMarketCodeToVerName(): vername="+result);
				return result;
			}
		} else {
			Log.i("CurrentAppVersion", "addMarketCodeToVerName(): not changed, vername="+real_ver_name);
		}
		return real_ver_name;
	}
	
}
