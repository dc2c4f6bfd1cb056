/*
 * Loads recommended-app lists for one source tag, caches them in a SharedPreferences file named
 * after that tag, and hands out one app at a time through the RecomAppFilter that the subclass
 * creates. Unless METV.isToC() is true, refreshApps runs initialize, which builds the filter,
 * restores the cached state and resets the filter, and then calls load. onAppsLoaded persists the
 * new list and resets the filter again. Both inner filters work on the outer apps list and save it
 * whenever they change an app's counters, so that state survives restarts.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.process_utils.PackageUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.RecomApp;
import com.cydara.tv.METV;
import com.cydara.util.Utils;

import java.util.Iterator;
import java.util.List;

public abstract class BaseDistributionAppManager extends AbsDistributionAppManager{
	
	/**
	 * Set only in initialize, so getCurrentApp returns null before the first initialize and
	 * recordShown needs it to have run.
	 */
	private RecomAppFilter filter;
	
	protected BaseDistributionAppManager(Context context) {
		super(context);
	}
	
	/**
	 * 刷新应用列表
	 */
	public void refreshApps(){
		if(!METV.isToC()){
			initialize();
			load(null);
		}
	}
	
	protected void initialize(){
		// The filter must exist before restoreState fills apps, and reset comes last so that
		// FrequencyAppFilter schedules over the restored list; each call replaces the filter.
		filter = createFilter();
		restoreState();
		filter.reset();
	}

	@Override
	protected List<RecomApp> parseResponse(String result){
		// Returns null for null input, a non-zero status or any parse exception; only status 0
		// yields the parsed "data" object.
		List<RecomApp> recomApps = null;
		try {
			if(result!=null){
				JSONObject jsonObject = JSON.parseObject(result);
				int status = jsonObject.getIntValue("status");
				if(status == 0){
					recomApps = parseApps(jsonObject.getJSONObject("data"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recomApps;
	}
	
	/**
	 * 恢复保存数据
	 */
	protected void restoreState(){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		try {
			// Both reads share one try block, so if the address array fails to parse, apps keeps
			// its previous value.
			addressArray = JSON.parseArray(sp.getString("disableAddress", null));
			apps = readCachedApps();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * For the tag METV_EXIT this gives METV_EXIT_DistributionApp; the file holds the list under
	 * the tag itself and the address array under disableAddress.
	 */
	protected String getPrefsName(){
		return getSourceTag()+"_DistributionApp";
	}
	
	private List<RecomApp> readCachedApps(){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		String str =  sp.getString(getSourceTag(), null);
		return JSON.parseArray(str, RecomApp.class);
	}
	
	protected void saveApps(List<RecomApp> apps){
		if(apps!=null){
			SharedPreferences sp = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
			sp.edit().putString(getSourceTag(), JSON.toJSONString(apps)).commit();
		}
	}

	@Override
	protected void onAppsLoaded(boolean result,List<RecomApp> apps) {
		// A non-null list is cached, installed and rescheduled; a successful load with no list
		// clears the cache and in-memory state; a failed load with no list keeps what was restored
		// earlier.
		if(apps!=null){
			if(addressArray!=null){
				SharedPreferences sp = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
				sp.edit().putString("disableAddress",addressArray.toJSONString()).commit();
			}
			saveApps(apps);
			this.apps = apps;
			filter.reset();
		}else if(result){
			this.apps = null;
			addressArray = null;
			SharedPreferences sp = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
			sp.edit().remove(getSourceTag()).commit();
		}
		loading = false;
		loaded = result;
		if(loadCallback!=null){
			loadCallback.onLoadResult(result);
			loadCallback = null;
		}
	}
	
	protected abstract RecomAppFilter createFilter();
	
	/**
	 * 
	 * @return null if no valid app deserve to show
	 */
	public RecomApp getCurrentApp(){
		return filter==null?null:filter.pick();
	}
	/**
	 * 用户使用过的，记录
	 */
	public void recordShown(RecomApp app){
		filter.markUsed(app);
	}
	//均摊
	class FrequencyAppFilter implements RecomAppFilter{
		@Override
		public RecomApp pick() {
			RecomApp firstApp = null;
			try {
				if(apps==null || !Utils.isNetworkConnected(context)) {
					Log.e("BaseAdAppManager", "recomApps is null or network error");
				} else {
					long currentTime = System.currentTimeMillis();
					boolean changed = false;
					for(RecomApp app:apps){
						if(isDue(app,currentTime)){
							// A due app that passes this test is counted as used and rescheduled
							// instead of returned, so only due apps that fail it compete, and the
							// one with the smallest nextTime wins.
							if(matchesLocation() || (PackageUtils.isPackageExisted(context, app.getPackageName()) && !InstalledListManager.isInstalled(app.getPackageName()))){
								app.setNextTime(0);
								app.setCurrentNum(app.getCurrentNum()+1);
								checkAndSchedule(app, System.currentTimeMillis());
								changed = true;
							}else if(firstApp==null || firstApp.getNextTime()>app.getNextTime()){
								firstApp = app;
							}
						}
					}
					
					if(changed){
						saveApps(apps);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("BaseAdAppManager", "firstApp:"+JSON.toJSONString(firstApp));
			return firstApp;
		}

		@Override
		public void reset() {
			scheduleDue();
		}

		@Override
		public void markUsed(RecomApp app) {
			app.setNextTime(0);
			app.setCurrentNum(app.getCurrentNum() + 1);
			checkAndSchedule(app, System.currentTimeMillis());
			saveApps(apps);			
		}
		
		private boolean checkAndSchedule(RecomApp app,long currentTime){
			Log.e("BaseAdAppManager", "plan:"+app.getPackageName());
			boolean change = false;
			if(app.getCycle()==0 || app.getNum()==0){
			} else {
				if(currentTime - app.getCycleStartTime() > app.getCycle()*24*60*60000){
					app.setCycleStartTime(currentTime);
					app.setCurrentNum(0);
					app.setNextTime(0);
					change = true;
				}
				if(app.getNum()>app.getCurrentNum()){
					if(app.getNextTime()==0){
						// Spreads the remaining shows over the rest of the cycle: cycle 1, num 4
						// and currentNum 0 at cycle start give delta 86,400,000 ms, segment
						// 21,600,000 (6 h) and minSegment 3,600,000 (1 h), so nextTime falls at a
						// random point within the next 6 hours.
						long delta = app.getCycle()*24*60*60000-(currentTime-app.getCycleStartTime());
						if(delta>0){
							long segment = delta/(app.getNum()-app.getCurrentNum());
							long minSegment = app.getCycle()*24*60*60000/app.getNum()/6;
							if(segment<minSegment){
								segment = minSegment;
							}
							app.setNextTime(currentTime+(long)(segment*Math.random()));
							change = true;
						}
					}
				} else {
					change = false;
				}
			}
			return change;
		}
		
		/**
		 * Gives a nextTime to each app that is not yet due, such as one left at 0 by a new list or
		 * a finished cycle, and saves only when something changed.
		 */
		protected void scheduleDue(){
			if(apps!=null){
				long currentTime = System.currentTimeMillis();
				boolean change = false;
				for(RecomApp app:apps){
					if(!isDue(app, currentTime)){
						if(checkAndSchedule(app, currentTime)){
							change = true;
						}
					}
				}
				if(change){
					saveApps(apps);
				}
			}
		}
		
		private boolean isDue(RecomApp app,long currentTime){
			boolean due = false;
			// Apps without a cycle or count are always due, except under METV_PUSH, where they are
			// never due; counted apps are due only while under quota and once a non-zero nextTime
			// has passed.
			if(app.getCycle()==0 || app.getNum()==0){
				if(!getSourceTag().equals("METV_PUSH")){
					due = true;
				}
			} else {
				if(app.getNum()>app.getCurrentNum()){
					if(app.getNextTime()!=0){
						Log.e("BaseAdAppManager",app.getName()+":"+ app.getNextTime());
						if(app.getNextTime()<=currentTime){
							due = true;
						}
					}
				} 
			}
			return due;
		}
	}
	//按次序轮播
	class OrderAppFilter implements RecomAppFilter{
		@Override
		public RecomApp pick() {// 二选一选应用
			try {
				// Here a true matchesLocation() suppresses every app, and the eligibility test
				// keeps apps for which isPackageExisted is false or isInstalled is true.
				if(apps==null || !Utils.isNetworkConnected(context) || matchesLocation()) {
					Log.e("BaseAdAppManager", "recomApps is null or network error or is disable");
				} else {
					// currentNum acts as a 0/1 flag: the filter returns the first later eligible
					// app whose flag differs from the first eligible one, otherwise the first
					// eligible. With A and B both 0, markUsed flipping flags makes the picks run
					// A, B, A, B.
					Iterator<RecomApp> it = apps.iterator();
					RecomApp recomApp = null;
					int pickNum = -1;
					while(it.hasNext()){
						RecomApp app = it.next();
						if(!PackageUtils.isPackageExisted(context, app.getPackageName()) || InstalledListManager.isInstalled(app.getPackageName())){
							if(pickNum==-1){
								pickNum = app.getCurrentNum();
							}else{
								if(pickNum != app.getCurrentNum()){
									recomApp = app;
									break;
								}
							}
						}
					}
					if(recomApp==null){
						Iterator<RecomApp> iterator = apps.iterator();
						while(iterator.hasNext()){
							RecomApp app = iterator.next();
							if(!PackageUtils.isPackageExisted(context, app.getPackageName()) || InstalledListManager.isInstalled(app.getPackageName())){
								recomApp = app;
								break;
							}
						}
					}
					return recomApp;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void reset() {
		}

		
		@Override
		public void markUsed(RecomApp app) {
			// Any non-zero count becomes 0 and 0 becomes 1, then the whole list is saved.
			app.setCurrentNum(app.getCurrentNum()==0?1:0);
			saveApps(apps);	
		}

	}
}
