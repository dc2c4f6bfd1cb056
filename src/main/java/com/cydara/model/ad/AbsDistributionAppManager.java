/*
 * Fetches the recommended-app list for one placement, named by getSourceTag, from the distribution
 * service. load calls requestApps, which GETs fetch.php with the market code and placement; the
 * subclass turns the body into RecomApp items in parseResponse, and parseApps is available for
 * that, and receives them in onAppsLoaded. parseApps picks the ordered key list that applies,
 * decodes each referenced material and carries per-app counters over from the previous apps list
 * via mergeApps. While parsing it also fills addressArray, which matchesLocation later checks
 * against the stored province and city.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.DomainDeclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.Manager;
import com.cydara.model.ManagerLoadCallback;
import com.cydara.model.bean.RecomApp;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public abstract class AbsDistributionAppManager extends Manager implements DistributionApp {

	protected Context context;

	protected List<RecomApp> apps;

	protected ManagerLoadCallback loadCallback;

	/**
	 * Market code read once in the constructor; sent with the request and compared with each
	 * condition's vendor.
	 */
	private int vendorId;

	/**
	 * Address rules of the matching vendor condition; null until findAddresses finds one, and left
	 * as it was when no condition matches.
	 */
	protected JSONArray addressArray;

	/**
	 * Also initialises DistributionLog and InstalledListManager with the context before any load.
	 */
	protected AbsDistributionAppManager(Context context) {
		this.context = context;
		vendorId = CurrentAppVersion.getMarketCode2(context);
		DistributionLog.init(context);
		InstalledListManager.load(context);
	}

	@Override
	public void load(ManagerLoadCallback loadCallback) {
		this.loadCallback = loadCallback;
		loading = true;
		requestApps();
	}

	/**
	 * Keeps the address array of the first entry in data.<tag>.condition whose vendor equals
	 * vendorId. A missing key throws inside the try and is only printed.
	 */
	private void findAddresses(JSONObject object) {
		try {
			JSONObject position = object.getJSONObject("data").getJSONObject(
					getSourceTag());
			JSONArray conditions = position.getJSONArray("condition");
			int length = conditions == null ? 0 : conditions.size();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = conditions.getJSONObject(i);
				int vendor = jsonObject.getIntValue("vendor");
				if (vendorId == vendor) {	//匹配vendor
					addressArray = jsonObject.getJSONArray("address");
					break;
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the merged list on success, the previous apps list if any step throws, and null when
	 * object is null or no apkOrder is found. apkOrder comes from data.<tag>.apkOrder when
	 * present, otherwise from position.<tag>.defaultApkOrder. It picks list.<apkOrder>, an array
	 * of keys into materials whose values are URL-encoded JSON strings, so apkOrder 2 reads
	 * list["2"].
	 */
	protected List<RecomApp> parseApps(JSONObject object) {
		try {
			List<RecomApp> result = new ArrayList<RecomApp>();
			if (object != null) {
				JSONObject position = null;
				try {
					position = object.getJSONObject("data").getJSONObject(
							getSourceTag());
				} catch (Exception e) {
					e.printStackTrace();
				}
				JSONObject materials = object.getJSONObject("materials");

				// -1 marks that no ordering was found.
				int apkOrder = -1;
				if (position != null && position.containsKey("apkOrder")) {
					apkOrder = position.getIntValue("apkOrder");
					findAddresses(object);
				} else {
					JSONObject positionList = object.getJSONObject("position");
					if (positionList != null && positionList.containsKey(getSourceTag())) {
						JSONObject defaultPosition = positionList.getJSONObject(getSourceTag());
						apkOrder = defaultPosition.getIntValue("defaultApkOrder");
					}
				}

				if (apkOrder != -1) {
					JSONObject listJSON = object.getJSONObject("list");
					JSONArray list = listJSON.getJSONArray("" + apkOrder);
					for (String key : (Iterable<String>) (Iterable<?>) list) {
						JSONObject itemJSON = JSON
								.parseObject(URLDecoder.decode(materials.getString(key), "UTF-8"));
						{
							JSONObject content = itemJSON.getJSONObject("content");
							RecomApp recomApp = new RecomApp();
							recomApp.setKey(key);
							recomApp.setUrl(content.getString("url"));
							recomApp.setName(itemJSON.getString("name"));
							recomApp.setPackageName(content.getString("packageName"));
							recomApp.setStartParams(content.getString("params"));
							// detail1 has the form num/cycle, so "3/24" sets num 3 and cycle 24;
							// any other shape leaves both unset.
							if (itemJSON.containsKey("detail1")) {
								String detail1 = itemJSON.getString("detail1");
								if (!TextUtils.isEmpty(detail1)) {
									String[] split = detail1.split("/");
									if (split.length == 2) {
										recomApp.setCycle(Integer.parseInt(split[1]));
										recomApp.setNum(Integer.parseInt(split[0]));
									}
								}
							}

							// Uses the first image whose position equals the tag; size is
							// widthxheight, so "640x360" gives width 640 and height 360.
							JSONArray appHomeImgs = itemJSON.getJSONArray("appHomeImg");
							for (int i = 0; i < appHomeImgs.size(); i++) {
								JSONObject appHomeImg = appHomeImgs.getJSONObject(i);
								if (getSourceTag().equals(appHomeImg.getString("position"))) {
									recomApp.setImgUrl(appHomeImg.getString("imageUrl"));
									String[] split = appHomeImg.getString("size").split("x");
									recomApp.setImgWidth(Integer.parseInt(split[0]));
									recomApp.setImgHeight(Integer.parseInt(split[1]));
									break;
								}
							}
							// The icon is optional; a missing array or entry leaves iconUrl unset
							// without dropping the item.
							try {
								JSONArray iconImgs = itemJSON.getJSONArray("appFavorateImg");
								recomApp.setIconUrl(iconImgs.getJSONObject(0).getString("imageUrl"));
							} catch (Exception e) {}

							result.add(recomApp);
						}
					}
					return mergeApps(apps, result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return apps;
		}

		return null;
	}

	/**
	 * Copies currentNum, nextTime and cycleStartTime from an old entry that is equal and has the
	 * same cycle and num, so an app whose limits changed keeps its new values. The new list is
	 * returned; old is only read.
	 */
	private List<RecomApp> mergeApps(List<RecomApp> old, List<RecomApp> newApps) {
		if (old != null) {
			for (RecomApp newApp : newApps) {
				for (RecomApp oldApp : old) {
					if (newApp.equals(oldApp) && newApp.getCycle() == oldApp.getCycle()
							&& newApp.getNum() == oldApp.getNum()) {
						newApp.setCurrentNum(oldApp.getCurrentNum());
						newApp.setNextTime(oldApp.getNextTime());
						newApp.setCycleStartTime(oldApp.getCycleStartTime());
					}
				}
			}
		}
		Log.d("AbsAdAppManager", getSourceTag() + " new:" + JSON.toJSONString(newApps));
		return newApps;
	}

	protected void requestApps() {
		Log.d("AbsAdAppManager", "update");
		String url = new StringBuilder().append(DomainDeclare.serviceUrl).append("v1/distribution/fetch.php?")
				.append("vendor=").append(vendorId)
				.append("&pos=").append(getSourceTag()).toString();
		// A network error reports failure with a null list.
		OkHttpUtil.getString(url, new ReqCallBack<String>() {

			@Override
			public void onSuccess(String result) {
				List<RecomApp> appItems = parseResponse(result);
				onAppsLoaded(true, appItems);
			}

			@Override
			public void onError(Exception e) {
				onAppsLoaded(false, null);
			}
		});
	}

	/**
	 * A rule with only a city matches when its city contains the stored city, one with only a
	 * province matches on province, and one with both needs both. The rule's text must contain the
	 * stored value, so a stored city "A" matches a rule city "A,B". Returns false when
	 * addressArray is null or nothing is stored.
	 */
	protected boolean matchesLocation() {
		boolean match = false;
		SharedPreferences sp = context.getSharedPreferences("SeldanixLiveSave",Context.MODE_PRIVATE);
		String currentProvince = sp.getString("taobaoProvince", null);
		String currentCity = sp.getString("city", null);
		int length = addressArray == null ? 0 : addressArray.size();
		for (int i = 0; i < length; i++) {
			JSONObject jsonObject = addressArray.getJSONObject(i);
			String province = jsonObject.getString("province");
			String city = jsonObject.getString("city");
			if (province == null && city != null && currentCity != null && city.contains(currentCity)) {
				match = true;
				break;
			} else if (province != null && city == null && currentProvince != null && province.contains(currentProvince)) {
				match = true;
				break;
			} else if (province != null && city != null
					&& currentProvince != null && currentCity != null
					&& province.contains(currentProvince) && city.contains(currentCity)) {
				match = true;
				break;
			}
		}
		return match;
	}

	protected abstract List<RecomApp> parseResponse(String result);

	protected abstract void onAppsLoaded(boolean success, List<RecomApp> apps);
}
