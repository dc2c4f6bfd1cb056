/*
 * Reports one distribution event as an HTTP GET of query parameters to a fixed log endpoint. init
 * must run first to fill the static device fields; otherwise track sends them as null.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.os.Build;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SystemInfo;

import com.cydara.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DistributionLog {
	private static String uuid;
	private static String mac;
	private static String vendor,version;
	public static void init(Context context){
		uuid = SystemInfo.getNewUUID(context);
		mac = SystemInfo.getMacAddressFromLocalFile();
		vendor = Utils.getContentId(context, null);
		version = CurrentAppVersion.getRealVerName(context);
	}
	
	/**
	 * 上报日志，operate和opt_status为空时记为-1
	 */
	public static void track(String position,String pkg,String operate,String opt_status){
		Map<String, String> params = new HashMap<String, String>();
		try {
			// The topic is today's date as yyyy-MM-dd; if encoding throws, the key is left out, as
			// with model below.
			params.put("__topic__", URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.put("APIVersion", "0.6.0");
		params.put("uuid", uuid);
		params.put("mac", mac);
		params.put("vendor", vendor);
		try {
			// Only the date and the model are URL-encoded here; the other values go to
			// Utils.sendHttpGet as given.
			params.put("model", URLEncoder.encode(Build.MODEL, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.put("version", version);
		params.put("position", position);
		params.put("package", pkg);
		params.put("operate", operate==null?"-1":operate);
		params.put("opt_status", opt_status==null?"-1":opt_status);
		Utils.sendHttpGet("http://log-collector.cn-qingdao.log.aliyuncs.com/logstores/metv_service_push/track",params);
	}
}
