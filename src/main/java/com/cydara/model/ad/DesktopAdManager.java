/*
 * Lazily created singleton for the desktop source that reuses the base caching and
 * FrequencyAppFilter. It refreshes only when the stored first-use time is more than seven days
 * old, and loads at most once per three hours, tracked by an updateTime kept in its preferences
 * file.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cydara.model.bean.RecomApp;

import java.util.List;

public class DesktopAdManager extends BaseDistributionAppManager{

	private static DesktopAdManager instance;
	private long lastUpdateTime;
	/**
	 * Message 1 loads and then posts itself again, so once started the main-thread handler reloads
	 * every 10,800,000 ms (3 h) without further calls.
	 */
	private Handler refreshHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://每3小时刷新一次
				load(null);
				sendEmptyMessageDelayed(1, 3*60*60*1000);
				break;

			default:
				break;
			}
		}
	};

	public static synchronized DesktopAdManager getInstance(Context context){
		if(instance==null){
			instance = new DesktopAdManager(context);
		}
		return instance;
	}

	private DesktopAdManager(Context context) {
		super(context);
	}

	@Override
	protected void onAppsLoaded(boolean result,List<RecomApp> apps) {
		// Stamps updateTime only on success, before the base call updates the list and fires the
		// callback.
		if(result){
			lastUpdateTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit();
			editor.putLong("updateTime", lastUpdateTime);
			editor.commit();
		}
		super.onAppsLoaded(result,apps);
	}

	@Override
	protected void initialize() {
		lastUpdateTime = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).getLong("updateTime", 0);
		super.initialize();
	}

	@Override
	public void refreshApps(){
		long firstUseTime = context.getSharedPreferences("metvTime",Context.MODE_PRIVATE).getLong("firstUseTime",0);
		Log.d("DesktopAdManager","firstUseTime:"+firstUseTime);
		// A missing firstUseTime reads as 0, which always passes this check.
		if(System.currentTimeMillis()-firstUseTime>7*24*60*60*1000){//安装一星期后使用
			initialize();
			long time = System.currentTimeMillis();
			Log.d("DesktopAdManager", "updateTime:"+lastUpdateTime);
			if(time - lastUpdateTime > 3*60*60*1000){
				load(null);
			} else {
				// Waits out the rest of the 3-hour window, e.g. an update 1 h ago gives 7,200,000
				// ms; a value outside (0, 3 h], such as after the clock is set back, falls back to
				// 3 h.
				long delta = 3*60*60*1000 - (time - lastUpdateTime);
				if(delta>3*60*60*1000 || delta<=0){
					delta = 3*60*60*1000;
				}
				Log.d("DesktopAdManager", "dont need update:"+delta);
				refreshHandler.removeMessages(1);
				refreshHandler.sendEmptyMessageDelayed(1, delta);
			}
		}
	
	}
	
	@Override
	public String getSourceTag() {
		return "METV_PUSH";
	}

	@Override
	protected RecomAppFilter createFilter() {
		return new FrequencyAppFilter();
	}

}
