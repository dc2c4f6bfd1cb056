/*
 * Loads a class from a jar in the app's private luafiles directory through a DexClassLoader, and
 * calls that class's methods by reflection. getInstance builds one shared instance lazily, and
 * only when the jar file exists; passing a null context only returns whatever instance already
 * exists. getUrl and close forward to the loaded object. If loading failed, getUrl returns its
 * input unchanged and close does nothing.
 */
package cn.seldanix;

import android.annotation.SuppressLint;
import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

public class LetvParser {
	private Object liveMain = null;
	private Class<?> liveMainClass = null;
	private static LetvParser instance = null;

	@SuppressLint("NewApi")
	public LetvParser(Context ct, String dexPath) {
		if((liveMainClass == null) || (liveMain == null)) {
			ClassLoader parentClassLoader = ClassLoader.getSystemClassLoader();
			// Optimized dex output goes to the app's private "dex" directory, and the system class
			// loader is the parent.
			DexClassLoader loadDex = 
				new DexClassLoader(dexPath, 
					ct.getDir("dex", 0).getAbsolutePath(), null, parentClassLoader);
			
			try {
				liveMainClass = loadDex.loadClass("cn.seldanix.live.main");
				liveMain = liveMainClass.getConstructor(Context.class).newInstance(ct);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static LetvParser getInstance(Context ct) {
		if (ct == null) {
			return instance;
		}
		if(instance == null) {
			String dexPath = getJarPath(ct);
			// The instance stays null when the jar is missing, so a later call with a context
			// tries again.
			if (dexPath == null) {
				instance = null;
			} else {
				instance = new LetvParser(ct, dexPath);
			}
		}
		return instance;
	}

	private static String getJarPath(Context ct) {
		String path = "/data/data/" + ct.getPackageName() + "/luafiles/android.jar";
		File file=new File(path);
		if (!file.exists()) {
			return null;
		}
		return path;
	}

	public String getUrl(String url) {
		try {
			if(liveMainClass == null || liveMain == null) {
				return url;
			}
			// The method is looked up again on every call, and whatever it returns replaces url.
			Method method = liveMainClass.getMethod("geturl", String.class);
			url = (String)(method.invoke(liveMain, url));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return url;
	}

	public void close() {
		try {
			if(liveMainClass == null || liveMain == null) {
				return;
			}
			Method method = liveMainClass.getMethod("close");
			method.invoke(liveMain);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
