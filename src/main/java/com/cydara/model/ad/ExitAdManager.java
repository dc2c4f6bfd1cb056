/*
 * Singleton for the exit source: its data lives under the METV_EXIT tag, and FrequencyAppFilter
 * hands out its apps with the same quota scheduling.
 */
package com.cydara.model.ad;

import android.content.Context;

public class ExitAdManager extends BaseDistributionAppManager{
	
	private static ExitAdManager instance;
	
	public static synchronized ExitAdManager getInstance (Context context){
		if(instance==null){
			instance = new ExitAdManager(context);
		}
		return instance;
	}
	
	private ExitAdManager(Context context) {
		super(context);
	}
	
	@Override
	public String getSourceTag() {
		return "METV_EXIT";
	}

	@Override
	protected RecomAppFilter createFilter() {
		return new FrequencyAppFilter();
	}

}
