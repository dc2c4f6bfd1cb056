/*
 * Resolves the device's network type and province, then fetches and decrypts a source description
 * for them, on a background thread started by load. Network info comes from preferences when both
 * network type and province are stored; otherwise it comes from DataManager's location manager
 * once that reports loaded, and is saved back. fetchIptvSource builds the query from the content
 * id, region, ISP, operator and province codes. A reply other than "false" is cached and parsed,
 * "false" clears the cache, and a network error falls back to the cached reply. finishLoad reports
 * the outcome through the callback on that thread.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.live_utils.SuperHttpUtil;
import cn.seldanix.live_utils.Wcc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.util.Utils;

import java.io.IOException;

public class IPTVManager extends Manager {
	private Context context;
	private String networkType;
	private String province;
	private String regionId;
	private String ispId;
	private JSONObject source;
	private String iptvUrl;
	private ManagerLoadCallback loadCallback;
	private long startTime;
	
	public IPTVManager(Context context) {
		this.context = context;
	}
	
	public void load(ManagerLoadCallback callback) {
		startTime = System.currentTimeMillis();
		loadCallback = callback;
		loading = true;
		new Thread() {
			public void run() {
				// The base URL is set on the loader thread, before fetchIptvSource reads it.
				iptvUrl = DomainDeclare.serviceUrl + "v1/livetvInfo/f1.php";
				SharedPreferences sharedPreferences = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
				String oriNetType = sharedPreferences.getString("NetworkType", null);
				String oriProvince = sharedPreferences.getString("realProvince", null);
				String oriRegionId = sharedPreferences.getString("iptvRegionId", null);
				String oriIspId = sharedPreferences.getString("iptvIspId", null);
				try {
					// Both stored values are needed to skip detection; the stored region and ISP
					// ids may be null on either path.
					if(oriNetType == null || oriProvince == null) {
						// Polls every 100 ms with no timeout, blocking this thread until the
						// location manager reports loaded.
						while(!DataManager.getInstance(context).getLocationManager().isLoaded()) {
							Thread.sleep(100);
						}
						String netType = DataManager.getInstance(context).getLocationManager().getNetworkType();
						String locProvince = DataManager.getInstance(context).getLocationManager().getProvince();
						String regionId = DataManager.getInstance(context).getLocationManager().getRegionId();
						String ispId = DataManager.getInstance(context).getLocationManager().getIspId();
						// Stores the detected values with isUserSet false, so later loads take the
						// stored branch.
						saveNetworkInfo(locProvince, netType, regionId, ispId, false);
					}
					else {
						province = oriProvince;
						networkType = oriNetType;
						regionId = oriRegionId;
						ispId = oriIspId;
					}
					// A null province or network type on either path fails the load.
					if(province == null || networkType == null) {
						throw new Exception();
					}					
					fetchIptvSource();
				} catch (Exception e) {
					e.printStackTrace();
					// Exceptions thrown from fetchIptvSource other than its caught IOException
					// also end here as a failed load.
					finishLoad(false);	
				}
			};
		}.start();
	}
	
	private void fetchIptvSource() {
		Log.d("IPTVManager", "getIptvSource");
		String urlStr = iptvUrl + "?c=";
		StringBuilder sb = new StringBuilder(urlStr);
		String channel = Utils.getContentId(context, "METV");
		Log.d("IPTVManager", "use " + channel + " iptv");
		// The content id is sent lowercased as c; r and i are added only when region and ISP ids
		// are known.
		sb.append(channel.toLowerCase());
		if(regionId != null) {
			sb.append("&r=");
			sb.append(regionId);
		}
		if(ispId != null) {
			sb.append("&i=");
			sb.append(ispId);
		}
		
		JSONArray groups = JSON.parseArray("[{\"label\":\"北京市\",\"value\":\"11\"},{\"label\":\"天津市\",\"value\":\"12\"},{\"label\":\"河北省\",\"value\":\"13\"},{\"label\":\"山西省\",\"value\":\"14\"},{\"label\":\"内蒙古自治区\",\"value\":\"15\"},{\"label\":\"辽宁省\",\"value\":\"21\"},{\"label\":\"吉林省\",\"value\":\"22\"},{\"label\":\"黑龙江省\",\"value\":\"23\"},{\"label\":\"上海市\",\"value\":\"31\"},{\"label\":\"江苏省\",\"value\":\"32\"},{\"label\":\"浙江省\",\"value\":\"33\"},{\"label\":\"安徽省\",\"value\":\"34\"},{\"label\":\"福建省\",\"value\":\"35\"},{\"label\":\"江西省\",\"value\":\"36\"},{\"label\":\"山东省\",\"value\":\"37\"},{\"label\":\"河南省\",\"value\":\"41\"},{\"label\":\"湖北省\",\"value\":\"42\"},{\"label\":\"湖南省\",\"value\":\"43\"},{\"label\":\"广东省\",\"value\":\"44\"},{\"label\":\"广西壮族自治区\",\"value\":\"45\"},{\"label\":\"海南省\",\"value\":\"46\"},{\"label\":\"重庆市\",\"value\":\"50\"},{\"label\":\"四川省\",\"value\":\"51\"},{\"label\":\"贵州省\",\"value\":\"52\"},{\"label\":\"云南省\",\"value\":\"53\"},{\"label\":\"西藏自治区\",\"value\":\"54\"},{\"label\":\"陕西省\",\"value\":\"61\"},{\"label\":\"甘肃省\",\"value\":\"62\"},{\"label\":\"青海省\",\"value\":\"63\"},{\"label\":\"宁夏回族自治区\",\"value\":\"64\"},{\"label\":\"新疆维吾尔自治区\",\"value\":\"65\"},{\"label\":\"台湾省\",\"value\":\"71\"},{\"label\":\"香港特别行政区\",\"value\":\"81\"},{\"label\":\"澳门特别行政区\",\"value\":\"91\"}]");
		JSONArray operators = JSON.parseArray("[{\"label\":\"电信\",\"value\":\"CTCC\"}, {\"label\":\"联通\",\"value\":\"CUCC\"}, {\"label\":\"移动\",\"value\":\"CMCC\"},{\"label\":\"广电\",\"value\":\"GD\"},{\"label\":\"长城\",\"value\":\"GWBN\"}]");
		// The first operator whose label contains networkType adds its value as n; with no match,
		// n is left out.
		for(int idx=0; idx<operators.size(); idx++) {
			JSONObject operator = operators.getJSONObject(idx);
			if(operator.getString("label").contains(networkType)) {
				sb.append("&n=");
				sb.append(operator.getString("value"));
				break;
			}
		}
		String provInfo = null;
		// The province must equal a label exactly; with no match, p is sent as "default".
		for(int idx=0; idx<groups.size(); idx++) {
			JSONObject group = groups.getJSONObject(idx);
			if(group.getString("label").equals(province)) {
				provInfo = group.getString("value");
				break;
			}
		}
		sb.append("&p=");
		sb.append(provInfo == null ? "default" : provInfo);
		try {
			String source = SuperHttpUtil.httpGet(sb.toString(), false, false);
			Log.d("IPTVManager", "result:" + source);
			// Only the literal reply "false" counts as no source; any other text is cached before
			// it is parsed, so the cache can hold a reply that then fails to parse.
			if(!"false".equals(source)) {
				SharedPreferences sharedPreferences = context.getSharedPreferences("iptvSourceSave", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("source", source);
				editor.apply();
				parseSource(source);	
			}
			else {
				SharedPreferences sharedPreferences = context.getSharedPreferences("iptvSourceSave", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove("source");
				editor.apply();
				finishLoad(false);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A network failure falls back to the last cached reply, and fails only when none is
			// stored.
			loadCachedSource();
		}
	}	
	
	private void parseSource(String source) {
		String result = Wcc.decryptOrDefault(context, source);
		// A decryption result of "error", or one that fails to parse as a JSON object, ends in a
		// failed load.
		if(result.equals("error")) {
			Log.e("IPTVManager", "Parse Iptv source failed!");
		}
		else {
			Log.i("IPTVManager", "IPTV:" + result);
			try{
				this.source = JSON.parseObject(result);
				finishLoad(true);
				return;
			}catch(JSONException e) {
				e.printStackTrace();
			}
		}
		finishLoad(false);
	}
	
	private void loadCachedSource() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("iptvSourceSave", Context.MODE_PRIVATE);
		String localSource = sharedPreferences.getString("source", null);
		if(localSource != null) {
			parseSource(localSource);
		}
		else {
			finishLoad(false);
		}
	}
	
	private void finishLoad(boolean result){
		Log.e("IPTVManager", "network:" + networkType + " province:" + province);
		// loaded is set only on success and never cleared, so an earlier success stays loaded
		// after a later failure; loadCallback is called without a null check.
		loading = false;
		if(result) {
			Log.d("IPTVManager", "loaded:iptv success time" + (System.currentTimeMillis() - startTime));
			loaded = true;
		}
		else {
			Log.e("IPTVManager", "loaded:iptv failed time" + (System.currentTimeMillis() - startTime));
		}
		loadCallback.onLoadResult(result);
	}
	
	public JSONObject getSource() {
		return source;
	}
	
	public String getNetworkType() {
		return networkType == null ? "unknown" : networkType;
	}
	
	public String getProvince() {
		return province == null ? "unknown" : province;
	}
	
	/**
	 * 运营商代码，与 ChannelManager 请求中的代码相同；无法识别时为 "unknown"
	 */
	public String getCarrier() {
		// Checked in order, so the first matching substring wins; for example a network type
		// containing "联通" gives "CUCC", and the fallback "unknown" gives "unknown".
		String network = getNetworkType();
		return network.contains("电信") ? "CTCC" : network.contains("联通") ? "CUCC" : network.contains("移动") ? "CMCC" : network.contains("广电") ? "GD" : network.contains("长城") ? "GWBN" : "unknown";
	}
	
	/**
	 * Updates the fields and the stored preferences together, so the next load uses these values
	 * instead of detecting again; manual is stored as isUserSet.
	 */
	public void saveNetworkInfo(String province, String networkType, String regionId, String ispId, boolean manual) {
		this.province = province;
		this.networkType = networkType;
		this.regionId = regionId;
		this.ispId = ispId;
		SharedPreferences sharedPreferences = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("NetworkType", this.networkType);
		editor.putString("realProvince", this.province);
		editor.putString("iptvRegionId", this.regionId);
		editor.putString("iptvIspId", this.ispId);
		editor.putBoolean("isUserSet", manual);
		editor.apply();
	}
	
	/**
	 * Unlike load, this does not wait for the location manager to finish loading; it copies
	 * whatever its getters return at the time.
	 */
	public void refreshNetworkInfo() {
		String netType = DataManager.getInstance(context).getLocationManager().getNetworkType();
		String locProvince = DataManager.getInstance(context).getLocationManager().getProvince();
		String regionId = DataManager.getInstance(context).getLocationManager().getRegionId();
		String ispId = DataManager.getInstance(context).getLocationManager().getIspId();
		saveNetworkInfo(locProvince, netType, regionId, ispId, false);
	}
}
