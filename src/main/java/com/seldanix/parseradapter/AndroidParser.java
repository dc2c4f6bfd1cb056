package com.seldanix.parseradapter;

import android.content.Context;
import android.util.Log;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Java side of the parser: addresses that already name a media stream (a live protocol such
 * as rtmp://, or a playlist or media file such as .m3u8 or .mp4) need no Lua script, and are
 * handed back as the play address itself.
 */
public class AndroidParser {
	private static final String TAG = "AndroidParser";
	private static final Pattern STREAM_SCHEME = Pattern.compile("^(rtmp|rtmpt|mms|mmsh|udp|rtp)://.*",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern MEDIA_FILE = Pattern.compile("^[^?#]*\\.(m3u8|mp4|flv|ts)([?#].*)?$",
			Pattern.CASE_INSENSITIVE);

	private static AndroidParser instance = null;

	private AndroidParser() {
	}

	/**
	 * Makes the parser on the first call with a Context. With null it returns the parser made
	 * before, or null.
	 */
	public static synchronized AndroidParser get(Context ct) {
		if (ct != null && instance == null) {
			instance = new AndroidParser();
		}
		return instance;
	}

	public boolean useAndroidParser(String url) {
		return url != null && (STREAM_SCHEME.matcher(url).matches() || MEDIA_FILE.matcher(url).matches());
	}

	public void getAndroidData(String url, VideoUrlParser.ParseResultCallback cb) {
		JSONObject json = new JSONObject();
		try {
			json.put("preferredUrl", url);
			json.put("htmlUrl", url);
			json.put("status", true);
			json.put("res", 200);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "stream url = " + url);
		cb.notifyParseResult(true, json.toString());
	}

	/** Drops this parser; the next get with a Context makes a new one. */
	public void close() {
		synchronized (AndroidParser.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
