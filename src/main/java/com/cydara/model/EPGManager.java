/*
 * Loads one shared programme guide on a background thread and answers per-channel lookups from it.
 * load starts loadEpg, which asks a discovery endpoint for a guide URL and version. If the version
 * equals the stored "epgVersion", it reuses the epg.txt cache in the app data directory; otherwise
 * it downloads the guide, records the version and rewrites the cache. It then builds an AllEpg and
 * reports through the callback. Lookups strip a trailing "HD" from channel names and find nothing
 * until a load has succeeded; getPrograms picks the current and next programme, and
 * requestPrograms runs it off the caller's thread.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.live_utils.SeldanixLetvTime;
import cn.seldanix.live_utils.SuperHttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.AllEpg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * EPG数据管理器
 */
public class EPGManager extends Manager {
	/**
	 * Created by the first getInstance call; the Context passed then is kept, and Context
	 * arguments of later calls are ignored.
	 */
	private static EPGManager instance;
	/**
	 * Null until a load succeeds; each successful load replaces it, and a failed load leaves an
	 * earlier guide in place.
	 */
	private AllEpg epg;
	private ManagerLoadCallback loadCallback;
	private Context context;
	private long startTime;
	
	private EPGManager(Context context) {
		this.context = context;
	}
	
	public static synchronized EPGManager getInstance(Context context) {
		if(instance == null) {
			instance = new EPGManager(context);
		}
		return instance;
	}
	
	/**
	 * Starts the load on a new thread and returns at once; the result arrives through
	 * callback.onLoadResult on that thread.
	 */
	public void load(ManagerLoadCallback callback) {
		// The start time only feeds the elapsed-time log lines in loadEpg.
		startTime = System.currentTimeMillis();
		loading = true;
		loadCallback = callback;
		new Thread() {
			public void run() {
				EPGManager.this.loadEpg();
			};
		}.start();
	}
	
	private void loadEpg() {
		boolean result = true;
		SharedPreferences sharedPreferences = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
		try {
			String oriEpgVersion = sharedPreferences.getString("epgVersion", null);
			// The reply must be a JSON object with url and version; an unparsable reply or any
			// other exception here lands in the catch below and counts as a failed load.
			String discoveryStr = SuperHttpUtil.httpGet(DomainDeclare.discoveryUrl + "entrance_v1.php?category=liveEpg&subtype=metv&timestamp=598211&token=YOUR_API_TOKEN", false, false);
			JSONObject entrance = JSON.parseObject(discoveryStr);
			String epgUrl = entrance.getString("url");
			String epgVersion = entrance.getString("version");
			String epgStr = "";
			if(epgUrl == null) {
				throw new IOException("url is null!!!");
			}
			// A matching version trusts the cache; readLocalEpg returns null when the file is
			// missing or unreadable, and the null check below turns that into a failure.
			if(epgVersion.equals(oriEpgVersion)) {
				epgStr = readLocalEpg();
			}
			else {
				epgStr = SuperHttpUtil.httpGet(epgUrl, true, false);
				// The version is recorded before saveLocalEpg runs, and write errors there are
				// only logged, so the load still succeeds with the downloaded text.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("epgVersion", epgVersion);
				editor.apply();
				saveLocalEpg(epgStr);
			}
			if(epgStr == null) {
				throw new IOException("epg is null!!!");
			}
			epg = new AllEpg(epgStr);
			loaded = true;	
		} catch (Exception e) {
			result = false;
			// Clearing the stored version makes the next load download the guide again instead of
			// using the cache.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("epgVersion");
			editor.apply();
			e.printStackTrace();
		}
		// loading is cleared before the callback runs, so the callback already sees the load as
		// finished; loaded is only ever set on success.
		loading = false;
		if(result) {
			Log.d("EPGManager", "loaded:epg success time" + (System.currentTimeMillis() - startTime));
		}
		else {
			Log.e("EPGManager", "loaded:epg failed time" + (System.currentTimeMillis() - startTime));
		}
		if(loadCallback != null) {
			// The callback runs on the loader thread, not the caller's.
			loadCallback.onLoadResult(result);
		}
	}
	
	private String readLocalEpg() {
		String res = null;
		Log.d("EPGManager", "use local epg");
		String packageName = context.getPackageName();
		// readLine drops the line breaks, so the cached text comes back with its lines joined.
		String epgPath = "/data/data/" + packageName + "/" + "epg.txt";
		File epgFile = new File(epgPath);
		if(epgFile.exists()) {
			try {
				FileReader frd = new FileReader(epgFile);
				BufferedReader brd = new BufferedReader(frd);
				StringBuilder sb = new StringBuilder();
				String line = "";
				while((line = brd.readLine()) != null) {
					sb.append(line);
				}
				brd.close();
				res = sb.toString();
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	private void saveLocalEpg(String epg) {
		String packageName = context.getPackageName();
		// Writes to the same path that readLocalEpg reads, replacing the previous file; errors
		// only print a stack trace.
		String epgPath = "/data/data/" + packageName + "/" + "epg.txt";
		try {
			FileWriter fw = new FileWriter(epgPath);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(epg);
			bw.flush();
			bw.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean hasEpg(String channelName) {
		return epg == null ? false : epg.hasEpg(stripHdSuffix(channelName));
	}
	
	/**
	 * 根据频道获取对应的epg
	 * 
	 * @param channelName
	 * @return
	 */
	public JSONArray getEpg(String channelName) {
		JSONArray epgList = null;
		try {
			if(epg != null) {
				epgList = epg.getEpgList(stripHdSuffix(channelName));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return epgList;
	}
	
	/**
	 * 去除HD后缀方便匹配
	 * 
	 * @param channelName
	 * @return
	 */
	private String stripHdSuffix(String channelName) {
		// Example: "NewsHD" becomes "News"; a name without a trailing "HD" is returned unchanged,
		// and a null name throws.
		if(channelName.endsWith("HD")) {
			return channelName.substring(0, channelName.length()-2);
		}
		else {
			return channelName;
		}
	}
	
	/**
	 * 获取频道的临近节目
	 *
	 * @param channelName
	 * @return
	 */
	public ArrayList<JSONObject> getPrograms(String channelName) {
		if(!isLoaded() || !hasEpg(channelName)) {
			return null;
		}
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		// Programme times are parsed by prefixing today's date string, so only a guide day whose
		// Day string equals getDateString's result is used.
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String currentDate = SeldanixLetvTime.getInstance().getDateString();
		try {
			JSONArray epgList = getEpg(channelName);
			if(epgList == null) {
				return null;
			}
			// Each day entry has a Day string and a Data array of programmes, each with a time
			// field.
			for(int i=0;i<epgList.size();i++) {
				JSONObject epgObj = epgList.getJSONObject(i);				
				if(epgObj.getString("Day").toString().equals(currentDate)){
					JSONArray currentDayList = epgObj.getJSONArray("Data");
					if(currentDayList == null || currentDayList.size() == 0) {
						break;
					}
					int num;
					// Stops at the first programme starting at or after now, so num is the next
					// programme and num-1 the one airing; an unparsable time is skipped. Example:
					// times 08:00 and 12:00 with now 10:00 give num 1, and the list gets the 08:00
					// and 12:00 entries.
					for(num=0;num<currentDayList.size();num++) {
						JSONObject program = currentDayList.getJSONObject(num);
						String programtime = program.getString("time");
						try {
							long times=sdf.parse( currentDate +" " + programtime).getTime();
							if (SeldanixLetvTime.getInstance().getCurrentTimeMillis() <= times) {
								break;
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// Every programme of today has started, so the last one is current and, when a
					// following day exists, its first programme is next.
					if(num == currentDayList.size()) {
						if(epgList.size() == i+1) {
							list.add(currentDayList.getJSONObject(num-1));
						} else if(epgList.getJSONObject(i+1) != null){
							list.add(currentDayList.getJSONObject(num-1));
							list.add(epgList.getJSONObject(i+1).getJSONArray("Data").getJSONObject(0));
						}
					}else {
						// Now is before today's first programme, so yesterday's last programme is
						// current; with no earlier day entry nothing is added.
						if(num == 0) {
							if(i > 0 && epgList.getJSONObject(i-1) != null) {
								JSONArray listyesterday = epgList.getJSONObject(i-1).getJSONArray("Data");
								list.add(listyesterday.getJSONObject(listyesterday.size() - 1));
								list.add(currentDayList.getJSONObject(num));
							}
						} else {
							list.add(currentDayList.getJSONObject(num-1));
							list.add(currentDayList.getJSONObject(num));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed entry gives null rather than a partial list.
			list = null;
		}
		return list;
	}
	
	/**
	 * Epg回调接口。
	 */
	public interface ProgramCallBack{
		public void onPrograms(ArrayList<JSONObject> list);
	}
	
	/**
	 * 异步请求。
	 */
	public void requestPrograms(final Handler handler, ExecutorService threadPool, final String channelName, final ProgramCallBack callback) {
		// getPrograms runs on the pool thread; only the callback is posted to the handler, so it
		// runs on that handler's thread.
		threadPool.execute(new Runnable() {			
			@Override
			public void run() {
				final ArrayList<JSONObject> programList = getPrograms(channelName);
				handler.post(new Runnable() {					
					@Override
					public void run() {
						callback.onPrograms(programList);
					}
				});
			}
		});
	}
}
