/*
 * Singleton background thread that fetches terminal configuration once a day. When its looper is
 * ready it posts message 0 at once; handling that message asks NetReport for the config, picking
 * the static or the normal terminal config URL according to AppKeyUtil.useStaticConfig, then
 * schedules the same message again 86,400,000 ms (24 hours) later.
 */
package com.veldenia.statistics.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.statistics.net.NetReport;
import com.veldenia.ProxyEngine;

public class ConfigThread extends HandlerThread{
	private static final String TAG = "ConfigThread";
	private static ConfigThread sInstance = null;
	private static Handler mHandler = null;
	
	private ConfigThread() {
		super(TAG);
	}
	
	public static ConfigThread getInstance() {
		if(null == sInstance) {
			synchronized (ConfigThread.class) {
				if(null == sInstance) {
					sInstance = new ConfigThread();
					sInstance.start();
					// getLooper waits until the thread has created its looper, but mHandler is
					// only assigned afterwards in onLooperPrepared, so it may still be null when
					// this returns.
					sInstance.getLooper();
				}
			}
		}
		
		return sInstance;
	}
	
	/**
	 * 初始化参数
	 */
	private void initConfig(UrlManager.Url url) {
		NetReport.getInstance(ProxyEngine.getContext()).requestConfigInfo(url);
	}
	
	@Override
	protected void onLooperPrepared() {
		// The no-argument Handler binds to the looper of the current thread, which here is this
		// thread, so handleMessage runs on it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if(AppKeyUtil.useStaticConfig())
						initConfig(UrlManager.Url.URL_STATIC_TERMINALCONFIG);
					else
					initConfig(UrlManager.Url.URL_TERMINALCONFIG);
					// request the config again once a day
					MsgManager.sendMessage(mHandler, 0, 86400000);
					break;

				default:
					break;
				}
			}
		};
		
		// Zero delay makes the first config request happen as soon as the loop starts.
		MsgManager.sendMessage(mHandler, 0, 0);
	}
}
