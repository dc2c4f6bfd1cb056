/*
 * Reports splash-screen and live-stream ad events as HTTP GETs to a fixed log store. Each method
 * builds the same base parameters (API version, the current date as __topic__, device UUID, MAC
 * address, decoded model and content id), then adds the position and event-specific fields and
 * passes the map to Utils.sendHttpGet. The methods are static and keep no state between calls.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.os.Build;

import cn.seldanix.process_utils.SystemInfo;

import com.cydara.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AdLog {

	//打开启动广告
	public static void logSplashAd(Context context, String type) {
		HashMap<String, String> params = new HashMap<>();
		params.put("APIVersion", "0.6.0");
		try {
			// Formatted in the device's default time zone, so the topic changes at local midnight.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(new Date());
			// The pattern yields only digits and hyphens, so URL-encoding leaves the value
			// unchanged.
			params.put("__topic__", URLEncoder.encode(date, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.put("uuid", SystemInfo.getNewUUID(context.getApplicationContext()));
		params.put("mac", SystemInfo.getMacAddressFromLocalFile());
		// "-1" stays only if decoding throws the caught exception.
		String model = "-1";
		try {
			// Decoding turns any '+' in the model into a space and percent sequences into
			// characters.
			model = URLDecoder.decode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		params.put("model", model);
		params.put("vendor", Utils.getContentId(context, null));
		// The caller's type is sent as-is under adType; the splash event has no event field.
		params.put("adType", type);
		params.put("position", "splash");
		Utils.sendHttpGet("http://log-collector.cn-qingdao.log.aliyuncs.com/logstores/dangb_ad_dist/track", params);
	}

	//直播广告显示
	public static void logLiveAdShow(Context context) {
		HashMap<String, String> params = new HashMap<>();
		params.put("APIVersion", "0.6.0");
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(new Date());
			params.put("__topic__", URLEncoder.encode(date, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.put("uuid", SystemInfo.getNewUUID(context.getApplicationContext()));
		params.put("mac", SystemInfo.getMacAddressFromLocalFile());
		String model = "-1";
		try {
			model = URLDecoder.decode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		params.put("model", model);
		params.put("vendor", Utils.getContentId(context, null));
		params.put("position", "liveAd");
		// Show, hide and click share position liveAd and differ only in event, plus duration for
		// hide.
		params.put("event", "show");
		Utils.sendHttpGet("http://log-collector.cn-qingdao.log.aliyuncs.com/logstores/dangb_ad_dist/track", params);
	}

	//直播广告隐藏
	public static void logLiveAdHide(Context context, long duration) {
		HashMap<String, String> params = new HashMap<>();
		params.put("APIVersion", "0.6.0");
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(new Date());
			params.put("__topic__", URLEncoder.encode(date, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.put("uuid", SystemInfo.getNewUUID(context.getApplicationContext()));
		params.put("mac", SystemInfo.getMacAddressFromLocalFile());
		String model = "-1";
		try {
			model = URLDecoder.decode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		params.put("model", model);
		params.put("vendor", Utils.getContentId(context, null));
		params.put("position", "liveAd");
		params.put("event", "hide");
		// Sent as a decimal string, in whatever unit the caller measured.
		params.put("duration", "" + duration);
		Utils.sendHttpGet("http://log-collector.cn-qingdao.log.aliyuncs.com/logstores/dangb_ad_dist/track", params);
	}

	//直播广告点击
	public static void logLiveAdClick(Context context) {
		HashMap<String, String> params = new HashMap<>();
		params.put("APIVersion", "0.6.0");
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date = sdf.format(new Date());
			params.put("__topic__", URLEncoder.encode(date, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.put("uuid", SystemInfo.getNewUUID(context.getApplicationContext()));
		params.put("mac", SystemInfo.getMacAddressFromLocalFile());
		String model = "-1";
		try {
			model = URLDecoder.decode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		params.put("model", model);
		params.put("vendor", Utils.getContentId(context, null));
		params.put("position", "liveAd");
		// Same payload as the show event apart from the event value.
		params.put("event", "click");
		Utils.sendHttpGet("http://log-collector.cn-qingdao.log.aliyuncs.com/logstores/dangb_ad_dist/track", params);
	}

}
