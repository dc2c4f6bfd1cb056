/*
 * Copies a dex file bundled in the app's assets into the app data directory, loads one class from
 * it with a DexClassLoader, and reports version and checksum details of that library as JSON. The
 * constructor does all the work under one lock: it picks the target file name from the process
 * role, makes sure a copy exists for the current app install, then loads the class and logs its
 * info. Later calls to getLibInfoJson read two static fields reflectively from the loaded class
 * unless a string was supplied through setCachedInfo.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

import org.json.JSONObject;

public class LocalDexLibInfo {
	private Context context;
	private String libPath;
	private String dexDir;
	private String dexFileName;

	// Class loaded from the dex library
	private Class<?> serviceClass = null;

	/**
	 * Set only through setCachedInfo; getLibInfoJson never stores what it builds, so until this is
	 * set every call repeats the reflection and the MD5 computation.
	 */
	private String cachedInfo = null;
	private final Object lock = new Object();
	/**
	 * Picks the subdirectory for the class loader's optimized output.
	 */
	private int tempDirId = 0;

	public LocalDexLibInfo(Context context, int processRole, int tempDirId) {
		this.tempDirId = tempDirId;
		initialize(context, processRole);
	}

	public String getLibPath() {
		synchronized (lock) {
			return libPath;
		}
	}

	public String getLibInfoJson() {
		synchronized (lock) {
			if (cachedInfo != null) {
				return cachedInfo;
			} else {
				// Fallbacks kept when loading failed, because a null serviceClass throws inside
				// the try, or when a field is missing, not static, or not a String.
				String versionCode = "0";
				String versionName = "0.0.0.0";
				try {
					Field codeField = serviceClass
							.getField("SERVICE_VERCODE");
					versionCode = (String) codeField.get(null);
					Field nameField = serviceClass
							.getField("SERVICE_VERNAME");
					versionName = (String) nameField.get(null);
				} catch (Exception e) {
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors, true));
					String errorsInfo = errors.toString();
					Log.e("LocalDexLibInfo", "==========");
					Log.e("LocalDexLibInfo", errorsInfo);
					Log.e("LocalDexLibInfo", "getLibInfoJson(): Class error");
				}

				// Hashes the whole library file on every uncached call.
				String md5Sum = MathProxy.getFileMd5(libPath);
				final JSONObject json = new JSONObject();
				try {
					json.put("VersionCode", versionCode);
					json.put("VersionName", versionName);
					json.put("LibFileMD5", md5Sum);
					json.put("PacakgeName", context.getPackageName());
					return json.toString();
				} catch (org.json.JSONException e) {
					Log.e("LocalDexLibInfo", "getLibInfoJson(): JSON error");
					return null;
				}
			}
		}
	}

	public void setCachedInfo(String info) {
		synchronized (lock) {
			cachedInfo = info;
		}
	}

	private void initialize(Context context, int processRole) {
		// loadLibrary reaches nested synchronized blocks that take this same monitor again, which
		// Java allows.
		synchronized (lock) {
			this.context = context;
			dexDir = this.context.getApplicationInfo().dataDir
					+ "/dex/";
			// Role 1 selects the server file name and any other value the client name; both are
			// copies of the same asset.
			if (processRole == 1) {
				dexFileName = "seldanix_sdk_core_server.dex";
			} else {
				dexFileName = "seldanix_sdk_core_client.dex";
			}

			libPath = dexDir + dexFileName;

			ensureLocalDexFile();

			loadLibrary();
		}
	}

	private void ensureLocalDexFile() {
		String stampName = getDexStampPath();

		// The copy is redone when either file is missing. Because the stamp name embeds
		// versionCode and lastUpdateTime, an app update changes it and forces a fresh copy;
		// versionCode 12 and lastUpdateTime 1000 give libPath followed by -time-12-1000.
		if (!DiskIOUtils.isFileExist(stampName) || !DiskIOUtils.isFileExist(libPath)) {
			FileOutputStream jarfile = null;
			InputStream input = null;
			// Load library from ASSETS
			try {
				DiskIOUtils.createDir(dexDir);

				File libDex = new File(libPath);
				jarfile = new FileOutputStream(libDex);
				input = context.getAssets().open("seldanix_sdk_core.dex");
				byte[] buffer = new byte[65536]; // 64k buffer
				boolean endOfStream = false;
				// The inner loop fills the 64k buffer until it is full or the stream ends, then
				// writes only the bytes filled; a 70000-byte asset is written as 65536 bytes and
				// then 4464.
				while (!endOfStream) {
					int offset = 0;
					while (offset < buffer.length) {
						int read = input.read(buffer, offset, buffer.length - offset);
						if (read == -1) {
							endOfStream = true;
							break;
						}
						offset += read;
					}
					jarfile.write(buffer, 0, offset);
				}

				// The stamp is created only after the whole copy succeeds; if anything throws
				// first it is skipped, so the next construction retries the copy.
				File stampFile = new File(stampName);
				stampFile.createNewFile();
			} catch (IOException io) {
				Log.e("LocalDexLibInfo", "ensureLocalDexFile: IO error ");

			} catch (Exception e) {
				Log.e("LocalDexLibInfo", "ensureLocalDexFile: lang error ");
			} finally {
				if (jarfile != null) {
					try {
						jarfile.close();
					} catch (IOException e) {
						Log.e("LocalDexLibInfo",
								"ensureLocalDexFile: IO error when close output stream");
					}
				}
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						Log.e("LocalDexLibInfo",
								"ensureLocalDexFile: IO error when close input stream");
					}
				}
			}
		}
	}

	private void loadLibrary() {
		// A separate directory per tempDirId keeps instances that pass different ids from sharing
		// optimized output.
		String dexOutputDir = context.getApplicationInfo().dataDir
				+ "/service_temp_dex/" + tempDirId;
		try {
			DiskIOUtils.createDir(dexOutputDir);
		} catch (IOException e) {
			Log.e("LocalDexLibInfo", "loadLibrary(): create dir failed");
			e.printStackTrace();
		}
		String dexPath = libPath;
		String libraryPath = dexOutputDir;
		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		// The second argument is the optimized-output directory, no native library path is given,
		// and the system class loader is the parent.
		DexClassLoader loader = new DexClassLoader(dexPath,
				libraryPath, null, classLoader);
		try {
			serviceClass = loader
					.loadClass("org.chromium.content.browser.service_public.ServiceSdkGlobal");
		} catch (Exception e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors, true));
			String errorsInfo = errors.toString();
			Log.e("LocalDexLibInfo", "==========");
			Log.e("LocalDexLibInfo", errorsInfo);
			Log.e("LocalDexLibInfo", "getLibInfoJson(): Class error");
		}

		Log.d("LocalDexLibInfo", "loadLibrary lib info=" + getLibInfoJson());
	}

	/**
	 * Without package info the stamp is just libPath followed by -time-.
	 */
	private String getDexStampPath() {
		String stampName = libPath + "-time-";
		try {
			PackageInfo info = SeldaNixPackageInfo.getSelfPackageInfo(context);
			if (info != null) {
				stampName += info.versionCode + "-" + info.lastUpdateTime;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return stampName;
	}
}
