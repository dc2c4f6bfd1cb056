/*
 * Installs and uninstalls Android packages by one of three routes: a reflective call into the
 * hidden package manager when the calling package has FLAG_SYSTEM, a quoted shell command run
 * through ShellUtils (adb to the local device when adb is enabled and online, otherwise pm), or a
 * user-facing install or delete activity. installSilent and uninstallSilent try the reflective
 * route first and fall back to the shell command if it fails, while uninstall chooses between the
 * silent route and the delete intent. Two pieces of static state are shared: the cached package
 * name used by the one-argument system-app check, and a lazily created SharedPreferences holding a
 * "Logged" flag. Other helpers read a label or package name from an apk file, turn pm's
 * install-location output into a command flag, and find a running task by package.
 */
package cn.seldanix.process_utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.VerificationParams;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Iterator;

public class PackageUtils {
	private static final String TAG = "PackageUtils";

	/**
	 * The packageName argument is not used; the result is installNormal's.
	 */
	public static boolean installAppNormal(Context context, String apkPath,
			String packageName) {
		return installNormal(context, apkPath);
	}

	public static int installAppSilent(Context context, String apkPath,
			String packageName) {
		return installSilent(context, apkPath);
	}

	/**
	 * A true result only means the package-installer screen was launched for the file, not that
	 * the package was installed.
	 */
	public static boolean installNormal(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(apkPath);
		try {
			// Same 0644 chmod as in installSilent; a failure is only printed, and the file checks
			// below still decide the result.
			DiskIOUtils.chmod(file, 420);
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean install_success = false;
		// The intent is only sent for an existing regular file of nonzero length; otherwise the
		// method returns false without starting anything.
		if ((file != null) && (file.exists()) && (file.isFile())
				&& (file.length() > 0L)) {
			intent.setDataAndType(Uri.parse("file://" + apkPath),
					"application/vnd.android.package-archive");
			// startActivity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so
			// callers may pass an application or service context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			install_success = true;
		}
		return install_success;
	}

	public static int installSilent(Context context, String apkPath) {
		// getInstallLocationParams runs a pm shell command before every install to pick the
		// location flag.
		return installSilent(context, apkPath, getInstallLocationParams());
	}

	// Parameter types of the last public method with the given name
	private static Class<?>[] getParamTypes(Class<?> cls, String mName) {
		// A later match overwrites an earlier one, so for overloaded names the result depends on
		// getMethods order; with no match null is returned, and getMethod treats null parameter
		// types as an empty list.
		Class[] cs = null;

		Method[] mtd = cls.getMethods();
		for (int i = 0; i < mtd.length; i++) {
			if (!mtd[i].getName().equals(mName)) {
				continue;
			}
			cs = mtd[i].getParameterTypes();
		}
		return cs;
	}

	// Installs through the hidden package manager API via reflection
	private static int installPackageSilent(String apkPath) {
		// The result stays INSTALL_SUCCEEDED whenever both invoke calls return without throwing;
		// the value returned by installPackage is not read.
		int result = INSTALL_SUCCEEDED;
		try {
			Class<?> clazz = Class.forName("android.app.ActivityThread");
			Object obj1 = clazz.getMethod("getPackageManager",
					(Class[]) getParamTypes(clazz, "getPackageManager"))
					.invoke(clazz, new Object[0]);
			// Built with null arguments and -1, then passed as the fifth element of the
			// installPackage argument array.
			VerificationParams verificationParams = new VerificationParams(
					null, null, null,
					-1, null);

			clazz = obj1.getClass();
			// The six arguments must fit the parameter list that getParamTypes found, or invoke
			// throws and the result becomes INSTALL_FAILED_OTHER.
			clazz.getMethod(
					"installPackage",
					(Class[]) getParamTypes(clazz, "installPackage")).invoke(
					obj1,
					new Object[] { apkPath, null,
							Integer.valueOf(0), null,
							verificationParams, null });
		} catch (Exception e) {
			// The stack trace is gathered into one string so the whole trace lands in a single
			// Log.e entry.
			StringWriter logWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(logWriter, true));
			Log.e(TAG, "installPackageSilent Exception: " + logWriter.toString());
			Log.e(TAG, "==========");
			result = INSTALL_FAILED_OTHER;
		}

		return result;
	}

	// Uninstalls through the hidden package manager API via reflection
	private static int unInstallPackageSilent(String packageName) {
		// Any exception during lookup or invocation, including an argument mismatch with the four
		// values passed, turns the result into DELETE_FAILED_INTERNAL_ERROR; otherwise
		// DELETE_SUCCEEDED is returned without reading the call's own result.
		int result = DELETE_SUCCEEDED;
		try {

			Class<?> clazz = Class.forName("android.app.ActivityThread");
			Object obj1 = clazz.getMethod("getPackageManager",
					(Class[]) getParamTypes(clazz, "getPackageManager"))
					.invoke(clazz, new Object[0]);
			clazz = obj1.getClass();
			clazz.getMethod(
					"deletePackage",
					(Class[]) getParamTypes(clazz, "deletePackage")).invoke(
					obj1,
					new Object[] { packageName, null, 0, 0 });
		} catch (Exception e) {
			StringWriter logWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(logWriter, true));
			Log.e(TAG, "unInstallPackageSilent Exception: " + logWriter.toString());
			Log.e(TAG, "==========");
			result = DELETE_FAILED_INTERNAL_ERROR;
		}

		return result;
	}

	/**
	 * Checks run in this order: permission, path, chmod, file, reflective install, shell command.
	 * For example, a non-system caller with adb off gets INSTALL_FAILED_NO_PERMISSION (-25) before
	 * the path is even looked at. INSTALL_SUCCEEDED from the shell route only means executeCommand
	 * did not throw IOException; no command output is read here.
	 */
	public static int installSilent(Context context, String apkPath, String paras) {
		int installSuccess = INSTALL_FAILED_INVALID_URI;
		Log.d(TAG, "context: " + context);
		Log.d(TAG, "filePath: " + apkPath);

		Log.d(TAG, "isSystemApp: " + isSystemApplication(context));
		// Work continues only if adb is enabled and online, or the caller is a system application.
		if (!ShellUtils.isAdbEnabled() || !ShellUtils.isAdbOnline()) {
			if (!isSystemApplication(context)) {
				return INSTALL_FAILED_NO_PERMISSION;
			}

		}
		// A null or empty path returns INSTALL_FAILED_INVALID_URI (-3).
		if ((apkPath == null) || (apkPath.length() == 0)) {
			return installSuccess;
		}

		File file = new File(apkPath);
		try {
			// 420 is octal 0644, so the shell or installer process can read the file but not
			// write it. A failed chmod is only logged.
			DiskIOUtils.chmod(file, 420);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The file checks come after the chmod attempt, so a missing or empty file still returns
		// INSTALL_FAILED_INVALID_URI.
		if ((file == null) || (file.length() <= 0L) || (!file.exists()) || (!file.isFile())) {
			return installSuccess;
		}

		String cmd_chmod = "chmod 777 " + context.getPackageCodePath();
		// If the reflective install reports anything but success, control falls through to the
		// shell command.
		if (isSystemApplication(context)) {
			Log.i(TAG, "installSilent: install package by android hide method");
			if (installPackageSilent(apkPath) == INSTALL_SUCCEEDED) {
				return INSTALL_SUCCEEDED;
			}

		}

		String command = null;
		// Example: paras "-f" and path /sdcard/a.apk give "pm install -r -f '/sdcard/a.apk'"; with
		// an empty paras the command has two spaces before the quoted path.
		if ((ShellUtils.isAdbEnabled()) && (ShellUtils.isAdbOnline())) {
			command = ADB_INSTALL_CMD + (paras == null ? "" : paras) + " "
					+ shellQuote(apkPath);
		} else {
			command = INSTALL_CMD + (paras == null ? "" : paras) + " "
					+ shellQuote(apkPath);
		}
		Log.i(TAG, "apk install command: " + command);

		// Only IOException is caught; any other exception from executeCommand reaches the caller.
		try {
			ShellUtils.executeCommand(command);
			installSuccess = INSTALL_SUCCEEDED;
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, "apk install error: " + e);
			installSuccess = INSTALL_FAILED_OTHER;
		}
		return installSuccess;
	}

	/**
	 * Package name checked by the one-argument isSystemApplication; filled from the first non-null
	 * context if nothing has been set, and never refreshed afterwards.
	 */
	private static String mCoatPackageName = null;
	/**
	 * Created on the first getPerf call and reused for the life of the process.
	 */
	private static SharedPreferences mStatusPref = null;

	public static boolean isResultLogged(Context context) {
		// The flag defaults to false until setResultLogged has run.
		return getPerf(context).getBoolean("Logged", false);
	}

	public static void setResultLogged(Context context) {
		// commit writes synchronously, so a following isResultLogged call sees true.
		getPerf(context).edit().putBoolean("Logged", true).commit();
	}

	/**
	 * A system caller, or an enabled and online adb, uses the silent path. Otherwise the delete
	 * screen is opened and DELETE_SUCCEEDED (1) is returned; an empty name returns
	 * INSTALL_FAILED_INVALID_URI (-3).
	 */
	public static final int uninstall(Context context, String packageName) {
		if (isSystemApplication(context)) {
			return uninstallSilent(context, packageName);
		}
		if ((ShellUtils.isAdbEnabled()) && (ShellUtils.isAdbOnline())) {
			return uninstallSilent(context, packageName);
		}

		return uninstallNormal(context, packageName) ? DELETE_SUCCEEDED : INSTALL_FAILED_INVALID_URI;
	}

	/**
	 * true means the delete confirmation screen was started, not that the package was removed.
	 */
	public static boolean uninstallNormal(Context context, String packageName) {
		Log.i(TAG, "IN uninstallNormal()");
		boolean uninstall_success = false;
		if ((packageName == null) || (packageName.length() == 0)) {
			return uninstall_success;
		}
		Intent i = new Intent(
				"android.intent.action.DELETE",
				Uri.parse(new StringBuilder(32).append("package:")
						.append(packageName).toString()));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		uninstall_success = true;
		return uninstall_success;
	}

	public static int uninstallSilent(Context context, String packageName) {
		return uninstallSilent(context, packageName, false);
	}

	/**
	 * keepData only affects the pm command: "com.x.y" with keepData true gives "pm uninstall -k
	 * 'com.x.y'". The adb command never carries -k.
	 */
	public static int uninstallSilent(Context context, String packageName, boolean keepData) {
		Log.i(TAG, "IN uninstallSilent()");
		// A null or empty name returns DELETE_FAILED_INVALID_PACKAGE (-3) before any other work.
		int uninstallSuccess = DELETE_FAILED_INVALID_PACKAGE;
		if ((packageName == null) || (packageName.length() == 0)) {
			return uninstallSuccess;
		}
		if (isSystemApplication(context)) {
			Log.i(TAG, "unInstallSilent: uninstall package by android hide method");
			if (unInstallPackageSilent(packageName) == DELETE_SUCCEEDED) {
				return DELETE_SUCCEEDED;
			}
		}
		String command = null;
		if ((ShellUtils.isAdbEnabled()) && (ShellUtils.isAdbOnline())) {
			command = ADB_UNINSTALL_CMD + shellQuote(packageName);
		} else {
			command = UNINSTALL_CMD + (keepData ? " -k " : " ")
					+ shellQuote(packageName);
		}
		Log.i(TAG, "apk uninstall command: " + command);
		try {
			ShellUtils.executeCommand(command);
			uninstallSuccess = DELETE_SUCCEEDED;
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, "apk uninstall error: " + e);
			uninstallSuccess = DELETE_FAILED_INTERNAL_ERROR;
		}
		return uninstallSuccess;
	}

	// Wraps an argument in single quotes so the shell passes it through literally
	private static String shellQuote(String arg) {
		// Example: a'b becomes 'a'\''b', which closes the quote, adds an escaped quote and opens a
		// new quote.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	public static void setCoatPackageName(String coatPackageName) {
		mCoatPackageName = coatPackageName;
	}

	public static String getCoatPackageName() {
		return mCoatPackageName;
	}

	/**
	 * A null context returns false and leaves the cached name unset.
	 */
	public static boolean isSystemApplication(Context context) {
		if (context == null)
			return false;
		if (mCoatPackageName == null) {
			mCoatPackageName = context.getPackageName();
		}
		return isSystemApplication(context, mCoatPackageName);
	}

	public static boolean isSystemApplication(Context context,
			String packageName) {
		if (context == null) {
			return false;
		}
		return isSystemApplication(context.getPackageManager(), packageName);
	}

	/**
	 * Returns true only when getApplicationInfo finds the package and FLAG_SYSTEM is set; an
	 * unknown package is printed and yields false.
	 */
	public static boolean isSystemApplication(PackageManager packageManager,
			String packageName) {
		boolean is_systemapp = false;
		Log.d(TAG, "packageName: " + packageName);
		if ((packageManager == null) || (packageName == null)
				|| (packageName.length() == 0)) {
			return is_systemapp;
		}
		try {
			ApplicationInfo app = packageManager.getApplicationInfo(
					packageName, 0);
			Log.d(TAG, "appinfo: " + app);
			if ((app != null) && ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
				is_systemapp = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return is_systemapp;
	}

	/**
	 * Install result codes: success is 1 and failures are negative. This class itself returns only
	 * SUCCEEDED, INVALID_URI, NO_PERMISSION and OTHER.
	 */
	public static final int INSTALL_SUCCEEDED = 1;

	public static final int INSTALL_FAILED_ALREADY_EXISTS = -1;

	public static final int INSTALL_FAILED_INVALID_APK = -2;

	public static final int INSTALL_FAILED_INVALID_URI = -3;

	public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;

	public static final int INSTALL_FAILED_DUPLICATE_PACKAGE = -5;

	public static final int INSTALL_FAILED_NO_SHARED_USER = -6;

	public static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = -7;

	public static final int INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = -8;

	public static final int INSTALL_FAILED_MISSING_SHARED_LIBRARY = -9;

	public static final int INSTALL_FAILED_REPLACE_COULDNT_DELETE = -10;

	public static final int INSTALL_FAILED_DEXOPT = -11;

	public static final int INSTALL_FAILED_OLDER_SDK = -12;

	public static final int INSTALL_FAILED_CONFLICTING_PROVIDER = -13;

	public static final int INSTALL_FAILED_NEWER_SDK = -14;

	public static final int INSTALL_FAILED_TEST_ONLY = -15;

	public static final int INSTALL_FAILED_CPU_ABI_INCOMPATIBLE = -16;

	public static final int INSTALL_FAILED_MISSING_FEATURE = -17;

	public static final int INSTALL_FAILED_CONTAINER_ERROR = -18;

	public static final int INSTALL_FAILED_INVALID_INSTALL_LOCATION = -19;

	public static final int INSTALL_FAILED_MEDIA_UNAVAILABLE = -20;

	public static final int INSTALL_FAILED_VERIFICATION_TIMEOUT = -21;

	public static final int INSTALL_FAILED_VERIFICATION_FAILURE = -22;

	public static final int INSTALL_FAILED_PACKAGE_CHANGED = -23;

	public static final int INSTALL_FAILED_UID_CHANGED = -24;

	public static final int INSTALL_FAILED_NO_PERMISSION = -25;

	public static final int INSTALL_PARSE_FAILED_NOT_APK = -100;

	public static final int INSTALL_PARSE_FAILED_BAD_MANIFEST = -101;

	public static final int INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION = -102;

	public static final int INSTALL_PARSE_FAILED_NO_CERTIFICATES = -103;

	public static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104;

	public static final int INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING = -105;

	public static final int INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME = -106;

	public static final int INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID = -107;

	public static final int INSTALL_PARSE_FAILED_MANIFEST_MALFORMED = -108;

	public static final int INSTALL_PARSE_FAILED_MANIFEST_EMPTY = -109;

	public static final int INSTALL_FAILED_INTERNAL_ERROR = -110;

	public static final int INSTALL_FAILED_OTHER = -1000000;

	/**
	 * DELETE_SUCCEEDED shares the value 1 with INSTALL_SUCCEEDED. This class returns SUCCEEDED,
	 * INTERNAL_ERROR and INVALID_PACKAGE.
	 */
	public static final int DELETE_SUCCEEDED = 1;

	public static final int DELETE_FAILED_INTERNAL_ERROR = -1;

	public static final int DELETE_FAILED_DEVICE_POLICY_MANAGER = -2;

	public static final int DELETE_FAILED_INVALID_PACKAGE = -3;

	public static final int DELETE_FAILED_PERMISSION_DENIED = -4;

	/**
	 * Compared against the first character of the pm get-install-location output.
	 */
	public static final int APP_INSTALL_AUTO = 0;

	public static final int APP_INSTALL_INTERNAL = 1;

	public static final int APP_INSTALL_EXTERNAL = 2;

	/**
	 * Each command prefix ends with a space so that flags or a quoted argument can be appended
	 * directly.
	 */
	public static final String ADB_INSTALL_CMD = "adb -s 127.0.0.1:5555 install -r ";

	public static final String ADB_UNINSTALL_CMD = "adb -s 127.0.0.1:5555 uninstall ";

	public static final String INSTALL_CMD = "pm install -r ";

	public static final String UNINSTALL_CMD = "pm uninstall ";

	/**
	 * Only the first character of the output is parsed: output starting with "1" gives
	 * APP_INSTALL_INTERNAL and "2" gives APP_INSTALL_EXTERNAL. A nonzero exit, empty output, a
	 * non-digit or any other digit leaves APP_INSTALL_AUTO.
	 */
	public static int getInstallLocation() {
		Log.i(TAG, "IN getInstallLocation()");
		int loc = APP_INSTALL_AUTO;
		final ShellUtils.CommandResult ret = ShellUtils.execCommand(
				"LD_LIBRARY_PATH=/vendor/lib:/system/lib pm get-install-location",
				false, true);
		if ((ret.result == 0) && (ret.successMsg != null)
				&& (ret.successMsg.length() > 0)) {
			try {
				switch (Integer.parseInt(ret.successMsg.substring(0, 1))) {
				case APP_INSTALL_INTERNAL:
					loc = APP_INSTALL_INTERNAL;
					break;
				case APP_INSTALL_EXTERNAL:
					loc = APP_INSTALL_EXTERNAL;
					break;
				default:
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Log.e(TAG, "pm get-install-location error");
			}
		}
		return loc;
	}

	private static String getInstallLocationParams() {
		Log.i(TAG, "IN getInstallLocationParams()");
		String parmas = "";
		// INTERNAL maps to "-f" and EXTERNAL to "-s"; AUTO gives an empty string, so no location
		// flag is added to the command.
		switch (getInstallLocation()) {
		case APP_INSTALL_INTERNAL:
			parmas = "-f";
			break;
		case APP_INSTALL_EXTERNAL:
			parmas = "-s";
			break;
		default:
			break;
		}

		return parmas;
	}

	/**
	 * A linear scan of all installed applications; a null packageName never matches, so the result
	 * is false.
	 */
	public static boolean isPackageExisted(Context context,
			String packageName) {
		for (ApplicationInfo info : context.getPackageManager()
				.getInstalledApplications(0)) {
			if (info.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	private static SharedPreferences getPerf(Context context) {
		// The preferences come from the application context, so the cached instance does not hold
		// the caller's context.
		if (mStatusPref == null) {
			mStatusPref = context.getApplicationContext().getSharedPreferences(
					"package_utils_status", Context.MODE_PRIVATE);
		}
		return mStatusPref;
	}

	/**
	 * A nonzero labelRes is resolved through a Resources object loaded from the apk itself,
	 * because the package is not installed. Otherwise nonLocalizedLabel is used. The result is
	 * null when the archive cannot be parsed or has neither label.
	 */
	public static String getAppNameFromApk(Context in_context,
			String apk_file_path) {
		String readable_name = null;
		PackageManager manager = in_context.getPackageManager();
		PackageInfo info = manager.getPackageArchiveInfo(apk_file_path,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			if (info.applicationInfo.labelRes != 0) {
				Resources apk_resource = createApkResourceLoader(in_context,
						apk_file_path);
				if (apk_resource != null) {
					Log.d(TAG, "apk_resource.getString");
					readable_name = apk_resource
							.getString(info.applicationInfo.labelRes);
				}
			} else if (info.applicationInfo.nonLocalizedLabel != null) {
				readable_name = (String) info.applicationInfo.nonLocalizedLabel;
			}
		}
		return readable_name;
	}

	/**
	 * The package name comes from parsing the archive, so the apk does not need to be installed;
	 * null if parsing fails.
	 */
	public static String getAppPackageName(Context in_context,
			String apk_file_path) {
		String app_package_name = null;
		PackageManager manager = in_context.getPackageManager();
		PackageInfo info = manager.getPackageArchiveInfo(apk_file_path,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			app_package_name = info.applicationInfo.packageName;
		}

		return app_package_name;
	}

	// Builds Resources for an uninstalled apk through the hidden AssetManager.addAssetPath
	public static Resources createApkResourceLoader(Context context, String apkPath) {
		AssetManager assetManager = null;
		try {
			// Any exception from creating the AssetManager or from addAssetPath makes the method
			// return null.
			assetManager = AssetManager.class.newInstance();
			assetManager.getClass().getMethod("addAssetPath", new Class[] { String.class })
					.invoke(assetManager, new Object[] { apkPath });
			if (assetManager == null)
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Resources resources = context.getResources();
		// The caller's display metrics and configuration are used, so resource qualifiers resolve
		// as they would for the calling app.
		return new Resources(assetManager, resources.getDisplayMetrics(),
				resources.getConfiguration());
	}

	/**
	 * Checks at most 10 tasks from getRunningTasks and returns the first one whose top activity
	 * belongs to packageName. With a null packageName every task is skipped and null is returned.
	 */
	public static ActivityManager.RunningTaskInfo getRunningTaskInfo(Context context, String packageName) {
		Iterator localIterator = ((ActivityManager) context
				.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(
				10).iterator();

		while (true) {
			if (localIterator.hasNext()) {
				ActivityManager.RunningTaskInfo localRunningTaskInfo = (ActivityManager.RunningTaskInfo) localIterator
						.next();
				ComponentName componentname = localRunningTaskInfo.topActivity;

				Log.i(TAG, "RunningTaskInfo: component=" + componentname);

				if ((packageName == null)
						|| (!componentname.getPackageName().equals(packageName)))
					continue;
				return localRunningTaskInfo;
			}
			return null;
		}
	}
}
