/*
 * Sends a periodic status report about the running app to a remote log endpoint while started. The
 * Runnable is posted on the activity's UI handler; it records the beat time, sends one report, and
 * re-posts itself every five minutes until stop clears running and removes pending posts. Each
 * report is a GET request whose query string carries the date, vendor code, device id, app
 * version, device model and current channel name; the response is ignored. lastBeatTime is static,
 * so every instance shares it.
 */
package com.cydara.model;

import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.SuperHttpUtil;
import cn.seldanix.process_utils.SystemInfo;

import com.cydara.tv.MainActivity;
import com.cydara.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HeartBeat {
	private MainActivity activity;
	private boolean running;
	private String uuid;
	private String appVersion;
	private String vendor;
	private Runnable beatRunnable;
	private static long lastBeatTime;
	
	public HeartBeat(MainActivity activity) {
		this.activity = activity;
		this.uuid = SystemInfo.getNewUUID(activity);
		this.appVersion = CurrentAppVersion.getRealVerName(activity);
		// Appending "" turns the market code into the string sent as vendor.
		this.vendor = CurrentAppVersion.getMarketCode2(activity) + "";
		this.beatRunnable = new Runnable() {
			@Override
			public void run() {
				// This check lets a post that already ran past removeCallbacks end the cycle
				// without re-posting.
				if(running) {
					lastBeatTime = System.currentTimeMillis();
					sendBeatLog();
					HeartBeat.this.activity.getUIHandler().postDelayed(beatRunnable, 5 * 60 * 1000);
				}
			}
		};
	}
	
	private void sendBeatLog() {
		try {
			HashMap<String, String> logData = new HashMap<String, String>();
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = sdf.format(new Date());
				logData.put("__topic__", URLEncoder.encode(dateStr, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			logData.put("APIVersion", "0.6.0");
			logData.put("vendor", vendor);
			logData.put("uuid", uuid);
			logData.put("version", appVersion);
			logData.put("model", URLEncoder.encode(Utils.getSystemProperty("ro.product.model", "-1"), "UTF-8"));
			// When there is no current source, "-1" is sent as the name.
			String currentSource = activity.getSourceController().getCurrentSource() != null ?
					URLEncoder.encode(activity.getChannelController().getCurrentChannel().getString("name"), "UTF-8") : "-1";
			logData.put("name", currentSource);
			
			Log.d("HeartBeat", "sendHeartBeatLog:" + logData.toString());
			StringBuilder headBuilder = new StringBuilder("http://livetv.cn-qingdao.log.aliyuncs.com" + "/logstores/heartbeat/track");
			if (logData != null) {
				headBuilder.append("?");
				// The parameter order follows HashMap iteration and is not fixed; the trailing "&"
				// is removed after the loop.
				for (String key : logData.keySet()) {
					headBuilder.append(key + "=" + logData.get(key) + "&");
				}
				headBuilder.deleteCharAt(headBuilder.length() - 1);
			}
			String headUrl = headBuilder.toString();
			SuperHttpUtil.fetchFileString(headUrl, 3, true, new SuperHttpUtil.AjaxCallBack() {
				@Override
				public void onSuccess(String s) {
					// 发送成功，do nothing
				}

				@Override
				public void onFailure(String s) {
					// 发送失败，do nothing
				}
			});
		} catch(Exception e) {
			// Errors are only logged; run still re-posts after sendBeatLog returns, so the next
			// beat stays scheduled.
			e.printStackTrace();
		}
	}
	
	public void start() {
		if(!running) {
			running = true;
			// Example: a last beat 30 s ago gives timeLeft 30000 and a first post after 90000 ms;
			// while lastBeatTime is still 0 in this process, the beat is sent at once.
			long timeLeft = System.currentTimeMillis() - lastBeatTime;
			// More than two minutes since the last beat sends one immediately; otherwise the first
			// beat is delayed until two minutes have passed since the last beat.
			if(timeLeft > 2 * 60 * 1000) {
				activity.getUIHandler().post(beatRunnable);
			} 
			else {
				activity.getUIHandler().postDelayed(beatRunnable, 2 * 60 * 1000 - timeLeft);
			}
		}
	}
	
	public void stop() {
		running = false;
		activity.getUIHandler().removeCallbacks(beatRunnable);
	}
}
