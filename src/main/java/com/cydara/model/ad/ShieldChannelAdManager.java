/*
 * Per-channel manager kept in a static map, one instance per channel string, that loads an app
 * list on demand and keeps it only in memory; callers read its first app through getTopApp. It has
 * no caching: onAppsLoaded replaces apps, clears the loading flag and fires the pending callback
 * once.
 */
package com.cydara.model.ad;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.ManagerLoadCallback;
import com.cydara.model.bean.RecomApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShieldChannelAdManager extends AbsDistributionAppManager {
	
	private static Map<String, ShieldChannelAdManager> managers;
	
	private String channel;
	
	private ShieldChannelAdManager(Context context,String channel) {
		super(context);
		this.channel = channel;
	}
	
	@Override
	public void load(ManagerLoadCallback callback){
		loadCallback = callback;
		// When isLoading() is true, no request starts and this method stores the callback
		// without calling it.
		if(!isLoading()){
			loading = true;
			requestApps();
		}
	}
	
	/**
	 * 返回第一个应用
	 */
	public RecomApp getTopApp(){
		return (apps==null||apps.size()==0)?null:apps.get(0);
	}

	@Override
	public String getSourceTag() {
		return channel;
	}

	@Override
	protected List<RecomApp> parseResponse(String result) {
		List<RecomApp> root = null;
		try {
			if(result!=null){
				JSONObject jsonObject = JSON.parseObject(result);
				int status = jsonObject.getIntValue("status");
				if(status==0){
					root = parseApps(jsonObject.getJSONObject("data"));
				} else {
					// A non-zero status also clears the current list here, besides returning null.
					apps = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}

	@Override
	protected void onAppsLoaded(boolean result,List<RecomApp> apps) {
		// The list is replaced even when apps is null.
		this.apps = apps;
		loading = false;
		loaded = result;
		if(loadCallback!=null){
			loadCallback.onLoadResult(result);
			loadCallback = null;
		}
	}
	
	/**
	 * Synchronized so that two threads cannot create separate managers for one channel; the
	 * context from the first call for a channel is the one kept.
	 */
	public static synchronized ShieldChannelAdManager getInstance(Context context,String channel){
		if(managers==null){
			managers = new HashMap<String, ShieldChannelAdManager>();
		}
		ShieldChannelAdManager manager;
		if(managers.containsKey(channel)){
			manager = managers.get(channel);
		} else {
			manager = new ShieldChannelAdManager(context, channel);
			managers.put(channel, manager);
		}
		return manager;
	}

}
