/*
 * Builds configuration request URLs from a base URL plus a fixed path and query. The base comes
 * from the system property persist.sys.shike.iepg and, when that is empty, from the value given to
 * setBaseUrl. toString on a Url constant joins base and suffix directly, while obtainBussinessUrl
 * returns null instead when no base is available.
 */
package com.veldenia.statistics.manager;

import android.text.TextUtils;

import com.veldenia.base.util.LogUtil;
import com.veldenia.nmagent.util.DeviceUtil;

public class UrlManager {
	private static final String TAG = "UrlManager";
	
	private static final String PERSIST_SHIKE_IEPG = "persist.sys.shike.iepg";
	public static final int KEY_TERMINALCONFIG = 0;
	public static final int KEY_SERVERCONFIG = 1;
	
	private static final String VALUE_TERMINALCONFIG = "getPram?version=V001&PramName=terminalConfig";
	private static final String VALUE_SERVERCONFIG = "getPram?version=V001&PramName=serverConfig";
	private static final String VALUE_STATIC_TERMINALCONFIG = "getTerminalPram?version=V001&PramName=terminalConfig";
	private static String mBaseUrl;
	
	public enum Url {
		/**
		 * URL_STATIC_TERMINALCONFIG uses KEY_SERVERCONFIG (1), the same key as URL_SERVERCONFIG,
		 * so the key alone does not tell those two apart.
		 */
		URL_TERMINALCONFIG(KEY_TERMINALCONFIG, VALUE_TERMINALCONFIG),URL_SERVERCONFIG(KEY_SERVERCONFIG, VALUE_SERVERCONFIG),URL_STATIC_TERMINALCONFIG(KEY_SERVERCONFIG, VALUE_STATIC_TERMINALCONFIG);
		private int key;
		private String value;

		private Url(int key, String value) {
			this.key = key;
			this.value = value;
		}

		public int getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Enum constants are single shared instances, so these setters change the key or value
		 * seen by every user of that constant.
		 */
		public void setKey(int key) {
			this.key = key;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return getBaseUrl() + value;
		}
	}
	
	public static String getBaseUrl() {
		String baseUrl = DeviceUtil.getSystemProperty(PERSIST_SHIKE_IEPG, "");
		// An empty property falls back to the stored base, which is null until setBaseUrl is
		// called.
		if (TextUtils.isEmpty(baseUrl)) {
			baseUrl = mBaseUrl;
		}
		return baseUrl;
	}

	public static String obtainBussinessUrl(Url url) {
		String bUrl = null;
		
		// With base B and URL_TERMINALCONFIG the result is B followed by
		// getPram?version=V001&PramName=terminalConfig; an empty base logs and leaves the result
		// null.
		if(TextUtils.isEmpty(getBaseUrl()))
			LogUtil.debug(TAG, "mBaseUrl is empty");
		else
			bUrl = getBaseUrl() + url.getValue();
		
		return bUrl;
	}

	public static void setBaseUrl(String baseUrl) {
		mBaseUrl = baseUrl;
	}
}
