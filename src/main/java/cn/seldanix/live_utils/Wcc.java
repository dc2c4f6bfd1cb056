/*
 * Binds the native methods of the library loaded in the static block and turns the native result
 * into a UTF-8 string, cutting off a trailing padding run when its bytes all agree.
 * decryptOrDefault returns "error" instead of throwing when that decoding fails.
 */
package cn.seldanix.live_utils;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class Wcc {

	private static native String getStringByNative(Context context, String str);
	
	public static native String getStringByNativeTwo(Context context, String str);

	/**
	 * Logs how long the native call took, then reads the last byte as a count n. Only when n is 1
	 * to 16 and less than the array length, and the n-1 bytes before it all equal n, are those n
	 * bytes dropped. Example: an ending of 03 03 03 loses three bytes, while an ending of 02 03
	 * keeps everything. Bytes are signed, so a last byte above 127 is negative and keeps the whole
	 * array.
	 */
	static String decryptString(Context context, String str)
			throws UnsupportedEncodingException {
		long time = System.currentTimeMillis();
		String strs = getStringByNative(context, str);
		long time1 = System.currentTimeMillis();
		Log.e("Wcc", "decrypt\uff1a" + (time1 - time));
		byte[] bts = strs.getBytes();
		// The last byte gives the padding length to strip
		byte ps = bts[bts.length - 1];

		if (ps > 0 && ps <= 16 && ps < bts.length) {
			boolean straw = true;
			for (int i = 1; i < ps; i++) {
				if (ps != bts[bts.length - i - 1]) {
					straw = false;
					break;
				}
			}
			if (straw) {
				return new String(bts, 0, bts.length - ps, "UTF-8");
			} else {
				return new String(bts, "UTF-8");
			}
		}else{
			return new String(bts, "UTF-8");
		}
	}

	public static String decryptOrDefault(Context context, String str) {

		String string = null;

		try {
			string = decryptString(context, str);
		} catch (UnsupportedEncodingException e) {
			string = "error";
			e.printStackTrace();
		}

		return string;
	}

	public static native String getMD5(String md5);

	public interface CallBack {
		public void onDecrypted(String url);
	}

	static {
		// Runs when the class is first used, so the native methods are bound before any of them
		// can be called.
		System.loadLibrary("cdd");
	}
}
