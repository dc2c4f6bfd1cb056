/*
 * Decides whether the app may run on the current device, on a background thread started by load.
 * The branch taken depends on a numeric market code: some codes grant access from local build
 * fields or installed packages, others ask the server at authUrl with a content id, the MAC
 * address and a device string. Every query appends its raw inputs to log, which is posted to Bugly
 * on denial and exposed URL-encoded by getEncodedLog. The outcome is stored in allowed and the
 * registered callback is then notified.
 */
package com.cydara.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.live_utils.SuperHttpUtil;
import cn.seldanix.live_utils.Wcc;
import cn.seldanix.process_utils.SystemInfo;

import com.cydara.util.Utils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionManager extends Manager {

	/**
	 * Endpoint used by queryPermission; p, mac and m are appended to it as query parameters.
	 */
	private static final String authUrl = DomainDeclare.serviceUrl + "v1/livetvInfo/auth.php";

	/**
	 * Single shared instance; the Context from the first getInstance call is kept, and Context
	 * arguments to later calls are ignored.
	 */
	private static PermissionManager instance;
	/**
	 * Stays false until verifyPermission reaches setResult.
	 */
	private boolean allowed;
	private Context context;
	private ManagerLoadCallback loadCallback;
	private long startTime;

	/**
	 * Read in load before the worker thread starts, so every query in one verification uses the
	 * same value.
	 */
	private String macAddress;
	/**
	 * Grows by param + model + mac on each queryPermission call, with null inputs concatenated as
	 * "null"; it is never cleared, so repeated loads keep adding to it.
	 */
	private String log;

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public synchronized static PermissionManager getInstance(Context context) {
		if (instance == null) {
			instance = new PermissionManager(context);
		}
		return instance;
	}

	private PermissionManager(Context context) {
		this.context = context;
	}

	public void load(ManagerLoadCallback loadCallback) {
		// Used only by notifyLoaded to log how long verification took.
		this.startTime = System.currentTimeMillis();
		loading = true;
		this.loadCallback = loadCallback;
		macAddress = SystemInfo.getMacAddressFromLocalFile();
		// Verification may make blocking HTTP requests and scan all installed packages, so it runs
		// off the caller's thread; the callback therefore fires on this worker thread.
		new Thread() {
			@Override
			public void run() {
				verifyPermission();
			}
		}.start();
	}

	/**
	 * Each branch of verifyPermission calls this once. On denial the accumulated log becomes the
	 * message of an exception reported to Bugly before the flag is stored and listeners are told.
	 */
	private void setResult(boolean result) {
		if (result == false) {
			CrashReport.postCatchedException(new Exception(log));
		}
		allowed = result;
		notifyLoaded();
	}

	/**
	 * Returns true only when the server's JSON has isAllowed equal to "yes"; an encoding, network
	 * or JSON failure yields false. If both mac and model are null it returns false without any
	 * request. Each value goes through Wcc.getStringByNativeTwo and is then URL-encoded, and a
	 * null mac or model is left out of the URL, so mac null and model "m" gives
	 * authUrl?p=<encoded>&m=<encoded>.
	 */
	private boolean queryPermission(String param, String mac, String model) {
		// Raw inputs are recorded before the null check, so even calls that are refused appear in
		// the log.
		if (log != null) {
			log += param + model + mac;
		} else {
			log = param + model + mac;
		}
		if (mac == null && model==null) {
			return false;
		}
		boolean result = false;
		param = Wcc.getStringByNativeTwo(context, param);
		try {
			param = URLEncoder.encode(param, "UTF-8");
			if (model != null) {
				model = URLEncoder.encode(Wcc.getStringByNativeTwo(context, model), "UTF-8");
			}
			if (mac != null) {
				mac = URLEncoder.encode(Wcc.getStringByNativeTwo(context, mac), "UTF-8");
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		}
		String queryUrl = authUrl + "?p=" + param;
		if (mac != null) {
			queryUrl += "&mac=" + mac;
		}
		if (model != null) {
			queryUrl += "&m=" + model;
		}

		try {
			// Blocking GET; it runs on the worker thread started by load.
			String checkStr = SuperHttpUtil.httpGet(queryUrl, false, false);
			Log.e("PermissionManager", "checkStr:" + checkStr);
			try {
				JSONObject json = new JSONObject(checkStr);
				// getString throws JSONException when the key is missing, which leaves result
				// false.
				String is_allow_str = json.getString("isAllowed");
				result = "yes".equals(is_allow_str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Branches are tested top to bottom and the first true one wins, so a device with the launcher
	 * package installed is granted whatever its vendor code. The vendor comparison comes first in
	 * each condition, so a branch's local check or network query only runs when its code matches.
	 * An unlisted code, or a listed one whose check fails, ends in setResult(false).
	 */
	private void verifyPermission() {
		int vendor = CurrentAppVersion.getMarketCode2(context);
		String contendId = Utils.getContentId(context, "METV");
		Log.d("PermissionManager", "use " + contendId + " permission");
		if (isPackageInstalled(context, "com.qcode.rn.launcher")) {
			setResult(true);
		} else if ((vendor == 532 || vendor == 550) && checkDiyomateHost(contendId)) {
			setResult(true);
		} else if (vendor == 531 && checkHaierManufacturer(contendId)) {
			setResult(true);
		} else if ((vendor == 535 || vendor == 536) && queryPermission(contendId.toLowerCase(), macAddress, Build.MODEL)) {
			setResult(true);
		} else if (vendor == 537 && queryPermission(contendId.toLowerCase(), macAddress,
				Utils.getSystemProperty("ro.build.chip", null))){
			setResult(true);
		} else if ((vendor == 528 || vendor == 539) && queryPermission(contendId.toLowerCase(), macAddress,
				Utils.getDeviceModel())){
			setResult(true);
		} else if (vendor==538 && checkTianShang(context, contendId)) {
			setResult(true);
		} else if (vendor == 533 && queryPermission(contendId.toLowerCase(), macAddress, Utils.getLauncherPackageName(context))) {
			setResult(true);
		} else if (vendor == 530 && checkByManufacturerBrand(contendId)) {
			setResult(true);
		} else if(vendor==529 && (isChanghongModel() || queryPermission(contendId.toLowerCase(), macAddress,Build.ID))){
			setResult(true);
		} else if(vendor==540 && (checkGimiModel(contendId))){
			setResult(true);
		} else if(vendor == 542 && checkBaofengModel(contendId)){
			setResult(true);
		} else if((vendor == 543 || vendor == 544) && checkHisenseModel(contendId)){
			setResult(true);
		} else if (vendor == 545 && checkKonkaModel(contendId)) {
			setResult(true);
		} else if (vendor == 546 && checkSeecoolBrand(contendId)) {
			setResult(true);
		} else if (vendor == 547 && isPackageInstalled(context, "com.qcode.tabletlauncher")) {
			setResult(true);
		} else if (vendor == 548 && checkUoCnH2Model(contendId)) {
			setResult(true);
		} else if (vendor == 549) {	//无条件授权
			setResult(true);
		} else if (vendor == 551 && queryPermission(contendId, macAddress, Build.MODEL)) {
			setResult(true);
		} else if ((vendor == 510 || vendor == 511 || vendor == 534)
				&& queryPermission(contendId.toLowerCase(), macAddress, null)) {
			setResult(true);
		} else {
			setResult(false);
		}
	}

	/**
	 * The callback always receives true, meaning loading finished; the decision itself is read
	 * through isAllowed.
	 */
	private void notifyLoaded() {
		loading = false;
		loaded = true;
		Log.d("PermissionManager", "loaded:permission time" + (System.currentTimeMillis() - startTime));
		loadCallback.onLoadResult(true);
	}

	private boolean isPackageInstalled(Context context, String pkgName) {
		boolean result = false;
		// Scans the whole installed list on every call, comparing names case-insensitively.
		List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++) {
			if (packageInfos.get(i).packageName.equalsIgnoreCase(pkgName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean isAllowed() {
		return allowed;
	}

	/**
	 * Grants on a manufacturer or brand substring match; otherwise the query's device string is
	 * the lowercased manufacturer followed directly by the brand.
	 */
	private boolean checkByManufacturerBrand(String param) {
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		Log.d("PermissionManager", "manufacturer=" + manufacturer);
		if (manufacturer.contains("skyworth")) {
			return true;
		}
		String brand = Build.BRAND.toLowerCase();
		Log.d("PermissionManager", "brand=" + brand);
		if (brand.contains("skyworth") || brand.contains("coocaa")) {
			return true;
		}
		return queryPermission(param, macAddress, manufacturer + brand);
	}

	/**
	 * Three tiers: a known build host, then a vendor id starting with "766", then a server query
	 * whose device string is Build.HOST followed by the vendor id. When getVendorID returns an
	 * empty string the query carries the host alone.
	 */
	private boolean checkTianShang(Context mContext, String param) {
		boolean allow = false;
		if (isTianShanHost()) {
			allow = true;
			Log.d("tianShang", "is tianshan verifyHost");
		} else {
			String vendor = getVendorID(mContext);
			if (vendor.startsWith("766")) {
				allow = true;
				Log.d("tianShang", "is tianshan 766");
			} else {
				String query = Build.HOST + vendor;
				Log.d("tianShang", "not is tianshan");
				allow = queryPermission(param, macAddress, query);
			}
		}
		return allow;
	}

	private boolean isTianShanHost() {
		String host = Build.HOST;
		if ("sundy-server1".equals(host) || "sundy-server2".equals(host)
				|| "sundy-server3".equals(host)) {
			return true;
		}
		return false;

	}

	/**
	 * Gets a vendor id by reflection, trying SettingApiManager.getInfoCollectionUtils first and
	 * InfoCollectionUtils.getInstance only if the first class is missing. The Integer result
	 * becomes uppercase hex, so 0x1A2B gives "1A2B". The listed reflective exceptions are
	 * swallowed and leave the empty string.
	 */
	private static String getVendorID(Context context) {
		String vendor = "";
		try {
			Class<?> cls = Class.forName("com.yunos.settings.SettingApiManager");
			Method getMethod = cls.getMethod("getInfoCollectionUtils", Context.class);
			Object object = getMethod.invoke(null, context);

			Method methodVendorID = object.getClass().getMethod("getVendorID");
			Object tempObject = methodVendorID.invoke(object);
			if (null != tempObject) {
				vendor = Integer.toHexString((Integer) tempObject);
				vendor = vendor.toUpperCase();
			}
		} catch (ClassNotFoundException ClassNotFoundException) {
			try {
				Class<?> cls = Class.forName("com.yunos.settings.InfoCollectionUtils");
				Method getMethod = cls.getMethod("getInstance", Context.class);
				Object object = getMethod.invoke(null, context);

				Method methodVendorID = cls.getMethod("getVendorID");
				Object tempObject = methodVendorID.invoke(object);
				if (null != tempObject) {
					vendor = Integer.toHexString((Integer) tempObject);
					vendor = vendor.toUpperCase();
				}
			} catch (ClassNotFoundException e) {
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}
		return vendor;
	}

	/**
	 * Returns null when no query has run yet or encoding fails.
	 */
	public String getEncodedLog() {
		if (log != null) {
			try {
				return URLEncoder.encode(log, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	private boolean isChanghongModel(){
		String model = Build.MODEL.toLowerCase();
		return model.contains("changhong")||model.contains("长虹");
	}

	private boolean checkGimiModel(String param){
		String model = Build.MODEL.toLowerCase();
		if(model.contains("gimi")){
			return true;
		}
		return queryPermission(param, macAddress, model);
	}
	private boolean checkBaofengModel(String param){
		String model = Utils.getSystemProperty("baofengtv.bd.model", "unknown").toLowerCase();
		if(model.contains("baofeng")){
			return true;
		}
		return queryPermission(param, macAddress, model);
	}
	private boolean checkHaierManufacturer(String param){
		String model = Build.MANUFACTURER.toLowerCase();
		if(model.contains("haier")){
			return true;
		}
		return queryPermission(param, macAddress, model);
	}
	private boolean checkDiyomateHost(String param) {
		String host = Build.HOST.toLowerCase();
		// Because of short-circuiting, the network query runs only when neither substring appears
		// in the host.
		return host.contains("diyomate") || host.contains("android") || queryPermission(param, macAddress, host);
	}
	private boolean checkHisenseModel(String param) {
		// Model, brand and manufacturer are joined without separators, both for the substring test
		// and as the string sent to the server.
		String model = Build.MODEL.toLowerCase() + Build.BRAND.toLowerCase() + Build.MANUFACTURER.toLowerCase();
		return model.contains("hisense") || queryPermission(param, macAddress, model);
	}
	private boolean checkKonkaModel(String param) {
		String model = Build.MODEL.toLowerCase();
		return model.contains("konka") || queryPermission(param, macAddress, model);
	}

	private boolean checkSeecoolBrand(String param) {
		String brand = Build.BRAND.toLowerCase();
		return brand.contains("seecool") || queryPermission(param, macAddress, brand);
	}

	private boolean checkUoCnH2Model(String param) {
		String model = Build.MODEL.toLowerCase();
		return model.contains("uo-cn-h2-b") || queryPermission(param, macAddress, model);
	}
}
