/*
 * Returns this app's own PackageInfo and manifest meta-data values through a replaceable provider.
 * getPackageInfo2 delegates to packageInfoProvider. getMetaData first reads a key from
 * ApplicationInfo meta-data, falls back to the provider's PackageInfo meta-data when the key is
 * absent, then converts the value according to the type of the default.
 */
package cn.seldanix.live_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

public class SeldaNixPackageInfo {
	/**
	 * Asks for GET_META_DATA so that applicationInfo.metaData is filled. getSvnRevision relies on
	 * this.
	 */
	static private SelfPackageInfo packageInfoProvider = new SelfPackageInfo() {
		@Override
		public PackageInfo getPackageInfo3(Context context) throws NameNotFoundException {
			final PackageManager pm = context.getPackageManager();
	        return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		}
	};
	
    /**
     * getPackageInfo2 reaches the package manager only through this interface, so
     * CurrentAppVersion's PackageInfo reads all go through the one provider.
     */
    public interface SelfPackageInfo {
		public PackageInfo getPackageInfo3(Context context) throws NameNotFoundException;
	}
    
	public static PackageInfo getPackageInfo2(Context context) throws NameNotFoundException {
		return packageInfoProvider.getPackageInfo3(context);
	}
	
	public static <T> T getMetaData(Context context, String key, T default_value) throws NameNotFoundException {
		final PackageManager pm = context.getPackageManager();
        final Bundle meta_data = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // A key absent here is looked up again in the provider's PackageInfo meta-data, and the
        // default applies if it is absent there too.
        if (meta_data.get(key) == null) {
        	PackageInfo package_info = getPackageInfo2(context);
        	return getValueFromBundle(package_info.applicationInfo.metaData, key, default_value);
        } else {
        	return getValueFromBundle(meta_data, key, default_value);
        }
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T getValueFromBundle(Bundle bundle, String key, T default_value) {
		// The runtime class of the default picks the bundle reader, so the default must be
		// non-null. Integer, String and Boolean are handled; any other type returns null whatever
		// the bundle holds. Example: a default of 0 autoboxes to Integer and is read with getInt.
		if ( Integer.class == default_value.getClass() ) {
			return (T)(Integer) bundle.getInt(key, (Integer)default_value);
		} else if (String.class == default_value.getClass()) {
			return (T)bundle.getString(key, (String)default_value);
		} else if (Boolean.class == default_value.getClass()) {
			return (T)(Boolean)bundle.getBoolean(key, (Boolean)default_value);
		}
		return null;
	}
}
