/*
 * Builds the channel tabs from the server's channel JSON. Each entry of the "result" array becomes
 * one ChannelTab. Three synthetic tabs (favorites, province, HD) are inserted at positions 0, 3
 * and 4 with empty lists, and the fill methods later fill them from the parsed data, the local
 * collection database and an area name. processIptvSources merges extra play sources into channels
 * by code. The constructor also picks a player configuration for the device and keeps the "ips"
 * map and the "dcs" time-window list, which getActiveDcCode and getActiveDcType query.
 */
package com.cydara.model.bean;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.seldanix.live_utils.SeldanixLetvTime;
import cn.seldanix.sql.CollectionDao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.util.Utils;

import java.util.ArrayList;

public class AllChannels {
    private Context context;
    /**
     * Raw tab objects from "result". The HD, province and IPTV methods search this array, not
     * tabs, so the synthetic tabs are never searched there.
     */
    private JSONArray results;
    private JSONObject playerConfig;
    private JSONObject ipMap;
    private JSONArray dcList;
    /**
     * After construction the order is favorites, result[0], result[1], province, HD, then
     * result[2] onward; the fill methods rely on indices 0, 3 and 4.
     */
    private ArrayList<ChannelTab> tabs;

    public AllChannels(Context context, String info) {
        this.context = context;
        JSONObject allChannelJson = JSON.parseObject(info);
        this.results = allChannelJson.getJSONArray("result");
        if (allChannelJson.containsKey("players")) {
            /**播放器设置**/
            JSONObject playersConfigs = allChannelJson.getJSONObject("players");

            Log.d("AllChannels", "players!:" + playersConfigs);
            // The brand picks the config. "Allwinner" prefers "H2_203" over "H2" and "rockchip"
            // uses "RK"; either branch leaves playerConfig null when its key is absent.
            String systemProperty = Utils.getSystemProperty("ro.product.brand");
            Log.d("AllChannels", "systemProperty:" + systemProperty);
            if (systemProperty.equals("Allwinner")) {
                Log.d("AllChannels", "is h2");
                // 所有版本h2
                if (playersConfigs.containsKey("H2_203"))
                    playerConfig = playersConfigs.getJSONObject("H2_203");
                else if (playersConfigs.containsKey("H2"))
                    playerConfig = playersConfigs.getJSONObject("H2");
            } else if (systemProperty.equals("rockchip")) {
                Log.d("AllChannels", "is rk");
                // 所有版本rk
                if (playersConfigs.containsKey("RK"))
                    playerConfig = playersConfigs.getJSONObject("RK");
            } else {
                Log.d("AllChannels", "is not rk or h2");
                String allSystemProperty = Utils.getDeviceFingerprint();
                Log.d("AllChannels", "allSystemProperty:" + allSystemProperty);
                JSONObject pc = null;
                // Otherwise the first key, in the map's iteration order, whose lowercased form
                // occurs in the device fingerprint wins; the fingerprint itself is not lowercased.
                // With no match, the "default" entry is used.
                for (String key : playersConfigs.keySet()) {
                    if (allSystemProperty.contains(key.toLowerCase())) {
                        pc = playersConfigs.getJSONObject(key);
                        break;
                    }
                }
                if (pc == null) {
                    Log.d("AllChannels", "use default player config");
                    pc = playersConfigs.getJSONObject("default");
                }
                playerConfig = pc;
            }
            allChannelJson.remove("players");
        } else {
            Log.e("AllChannels", "no players");
        }
        if (allChannelJson.containsKey("ips")) {
            // ipMap and dcList stay null unless their values have the expected JSON types.
            Object obj = allChannelJson.get("ips");
            if (obj instanceof JSONObject) {
                ipMap = (JSONObject) obj;
            }
        }
        if (allChannelJson.containsKey("dcs")) {
            Object obj = allChannelJson.get("dcs");
            if (obj instanceof JSONArray) {
                dcList = (JSONArray) obj;
            }
        }
        tabs = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            tabs.add(new ChannelTab(results.getJSONObject(i)));
        }
        // Insertion order matters: with results [A, B, C] the list becomes [Fav, A, B, C], then
        // [Fav, A, B, Prov, C], then [Fav, A, B, Prov, HD, C]. add at index 3 needs at least two
        // result tabs, or it throws.
        tabs.add(0, createFavoriteTab());
        tabs.add(3, createProvinceTab());
        tabs.add(4, createHdTab());
    }

    /**
     * The three tab factories differ only in tagID and name. Each tab starts with state 1 and an
     * empty list that the matching fill method replaces.
     */
    private ChannelTab createHdTab() {
        JSONObject tabObj = new JSONObject();
        JSONArray channels = new JSONArray();
        tabObj.put("list", channels);
        tabObj.put("state", 1);
        tabObj.put("tagID", 4);
        tabObj.put("tagName", "高清频道");
        return new ChannelTab(tabObj);
    }

    private ChannelTab createProvinceTab() {
        JSONObject tabObj = new JSONObject();
        JSONArray channels = new JSONArray();
        tabObj.put("list", channels);
        tabObj.put("state", 1);
        tabObj.put("tagID", 3);
        tabObj.put("tagName", "省内频道");
        return new ChannelTab(tabObj);
    }

    private ChannelTab createFavoriteTab() {
        JSONObject tabObj = new JSONObject();
        JSONArray channels = new JSONArray();
        tabObj.put("list", channels);
        tabObj.put("state", 1);
        tabObj.put("tagID", 0);
        tabObj.put("tagName", "收藏频道");
        return new ChannelTab(tabObj);
    }

    /**
     * A JSONException while collecting is logged and leaves the tab's current list.
     */
    public void fillHdTab() {
        try {
            JSONArray hdChannels = collectHdChannels();
            ChannelTab hdTab = tabs.get(4);
            hdTab.setChannels(hdChannels);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fillFavoriteTab() {
        try {
            JSONArray favoriteChannels = collectFavoriteChannels();
            ChannelTab favoriteTab = tabs.get(0);
            favoriteTab.setChannels(favoriteChannels);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The tab gets the list of the matching result tab, which is empty for a null or unmatched
     * name. Its title is then shortened: "广东省" becomes "广东频道", and a region ending in "区" that
     * names one of the five listed areas is cut to that area, e.g. "广西壮族自治区" becomes "广西频道". Other
     * names ending in "区" keep their full text, and a null name leaves the title unchanged.
     */
    public void fillProvinceTab(String areaName) {
        try {
            JSONArray provinceChannels = getChannelsByProvince(areaName);
            ChannelTab provinceTab = tabs.get(3);
            provinceTab.setChannels(provinceChannels);
            if (areaName != null) {
                if (areaName.endsWith("省") || areaName.endsWith("市")) {
                    areaName = areaName.substring(0, areaName.length() - 1);
                } else if (areaName.endsWith("区")) {
                    if (areaName.contains("新疆")) {
                        areaName = "新疆";
                    } else if (areaName.contains("广西")) {
                        areaName = "广西";
                    } else if (areaName.contains("内蒙古")) {
                        areaName = "内蒙古";
                    } else if (areaName.contains("宁夏")) {
                        areaName = "宁夏";
                    } else if (areaName.contains("西藏")) {
                        areaName = "西藏";
                    }
                }
                provinceTab.setTagName(areaName + "频道");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 收藏频道
     */
    private JSONArray collectFavoriteChannels() {
        // Walks every tab in order, including the favorites tab itself, so on a repeat call the
        // channels already there are matched first. Each saved code is removed from the list once
        // matched, so it adds at most one channel, the first one found. The scan of a tab stops
        // early once all codes are found.
        JSONArray favoriteChannels = new JSONArray();
        CollectionDao collectionDao = new CollectionDao(context);
        ArrayList<String> collectionCodes = collectionDao.getChannelCodes();
        if (collectionCodes.size() > 0) {
            for (int i = 0; i < tabs.size(); i++) {
                ChannelList channelList = tabs.get(i).getChannelList();
                for (int j = 0; j < channelList.getChannelCount() && collectionCodes.size() != 0; j++) {
                    String channelCode = channelList.getChannel(j).getString("code");
                    for (int k = 0; k < collectionCodes.size(); k++) {
                        if (collectionCodes.get(k).equals(channelCode)) {
                            favoriteChannels.add(channelList.getChannel(j));
                            collectionCodes.remove(k);
                            break;
                        }
                    }
                }
            }
            if (collectionCodes.size() > 0) {
                //本地有收藏，但是最新频道列表没有对应的频道，删除本地收藏
                collectionDao = new CollectionDao(context);
                for (int i = 0; i < collectionCodes.size(); i++) {
                    collectionDao.deleteChannel(collectionCodes.get(i));
                }
            }
        }
        return favoriteChannels;
    }

    /**
     * 根据省份获取频道列表
     */
    private JSONArray getChannelsByProvince(String areaName) {
        // Returns the list of the first result tab whose name, with any trailing "频道" removed,
        // occurs within areaName. For example, tag "广东频道" becomes "广东", which "广东省" contains.
        if (areaName != null) {
            Log.i("AllChannels", "getChannelListByProvince:" + areaName);
            for (int i = 0; i < results.size(); i++) {
                JSONObject tabObj = results.getJSONObject(i);
                String tagName = tabObj.getString("tagName");
                if (tagName.endsWith("频道")) {
                    tagName = tagName.substring(0, tagName.length() - 2); //e.g: aaa频道
                }
                if (areaName.contains(tagName)) {
                    return tabObj.getJSONArray("list");
                }
            }
        }
        return new JSONArray();
    }


    /**
     * 高清频道
     */
    private JSONArray collectHdChannels() {
        // Only tabs whose name contains "央视" or "卫视" are scanned. Each channel with at least one
        // play item whose source contains "XD" yields one HD copy holding just those items, in
        // their original order; channels without such items are left out.
        JSONArray hdChannels = new JSONArray();
        for (int i = 0; i < results.size(); i++) {
            JSONObject tabObj = results.getJSONObject(i);
            JSONArray channels = tabObj.getJSONArray("list");
            String tagName = tabObj.getString("tagName");
            if (tagName.contains("央视") || tagName.contains("卫视")) {
                for (int i1 = 0; i1 < channels.size(); i1++) {
                    JSONObject channelObj = channels.getJSONObject(i1);
                    JSONArray playList = channelObj.getJSONArray("playList");
                    JSONObject hdChannel = null;
                    boolean hasHd = false;
                    for (int j = 0; j < playList.size(); j++) {
                        JSONObject playItem = playList.getJSONObject(j);
                        String source = playItem.getString("source");
                        if (source.contains("XD")) {
                            // The copy is made at the first XD item only, so later XD items go
                            // into the same copy.
                            if (!hasHd) {
                                hasHd = true;
                                hdChannel = cloneAsHdChannel(channelObj);
                            }
                            hdChannel.getJSONArray("playList").add(playItem);
                        }
                    }
                    if (hdChannel != null) {
                        hdChannels.add(hdChannel);
                    }
                }
            }
        }
        return hdChannels;
    }

    /**
     * 化为高清频道
     */
    private JSONObject cloneAsHdChannel(JSONObject src) {
        // The playList is replaced with a new array, so items added to the copy don't go into the
        // source channel's list. Code and name get an "HD" suffix and chid is offset by 8000: code
        // "CCTV1" with chid 12 becomes "CCTV1HD" with chid 8012, which keeps copies distinct from
        // originals when codes are matched.
        JSONObject hdChannel = src.clone();
        hdChannel.remove("playList");
        hdChannel.put("playList", new JSONArray());
        hdChannel.remove("code");
        hdChannel.put("code", src.getString("code") + "HD");
        hdChannel.remove("name");
        hdChannel.put("name", src.getString("name") + "HD");
        hdChannel.remove("chid");
        hdChannel.put("chid", src.getIntValue("chid") + 8000);
        return hdChannel;
    }

    public ArrayList<ChannelTab> getTabs() {
        return tabs;
    }

    /**
     * Each key of "data" is a channel code. In every result tab, the first channel with that code
     * gets all of that key's sources merged into its playList in srcid order. Any JSONException
     * stops the whole merge and leaves the sources added so far in place.
     */
    public void processIptvSources(JSONObject iptvJsonObject) {
        try {
            JSONObject sourcesObj = iptvJsonObject.getJSONObject("data");
            for (String key : sourcesObj.keySet()) {
                Log.i("AllChannels", "iptv key:" + key);
                JSONArray iptvSources = sourcesObj.getJSONArray(key);
                for (int i = 0; i < results.size(); i++) {
                    JSONArray channels = results.getJSONObject(i).getJSONArray("list");
                    for (int j = 0; j < channels.size(); j++) {
                        JSONObject channel = channels.getJSONObject(j);
                        String code = channel.getString("code");
                        if (code.equals(key)) {
                            for (int k = 0; k < iptvSources.size(); k++) {
                                JSONObject iptvSource = iptvSources.getJSONObject(k);
                                JSONArray playList = insertSourceSorted(channel.getJSONArray("playList"), iptvSource);
                                // insertSourceSorted changes and returns the same array, so this
                                // remove and put store it back under the same key.
                                channel.remove("playList");
                                channel.put("playList", playList);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("IPTV", "iptvSourceProcess error");
            e.printStackTrace();
        }
    }

    /**根据source的srcid大小排序*/
    private JSONArray insertSourceSorted(JSONArray sourcesJsonArray, JSONObject item) {
        // Inserts before the first source with a larger srcid, so an equal srcid lands after the
        // existing ones: srcids [1, 3, 5] plus 3 gives [1, 3, 3, 5]. When no srcid is larger, the
        // item is appended at the end.
        try {
            for(int i=0; i<sourcesJsonArray.size(); i++){
                JSONObject sourceItem = sourcesJsonArray.getJSONObject(i);
                if(sourceItem.getIntValue("srcid") > item.getIntValue("srcid")){
                    sourcesJsonArray.add(i, item);
                    return sourcesJsonArray;
                }
            }
            sourcesJsonArray.add(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sourcesJsonArray;
    }

    public JSONObject getPlayerConfig() {
        return playerConfig;
    }

    public JSONObject getIpMap() {
        return ipMap;
    }

    /**
     * Returns the "c" of the first entry whose window holds the current time, or null when dcList
     * is null, nothing matches or reading fails.
     */
    @Nullable
    public String getActiveDcCode() {
        try {
            if (dcList != null) {
                // Unlike the start ad schedule, both ends are excluded here. Time comes from
                // SeldanixLetvTime, not the device clock.
                long timeStampSeconds = SeldanixLetvTime.getInstance().getCurrentTimeMillis() / 1000;  //单位-秒
                for (int i = 0; i < dcList.size(); i++) {
                    JSONObject dcObj = dcList.getJSONObject(i);
                    long start = dcObj.getLongValue("s");
                    long end = dcObj.getLongValue("e");
                    if (timeStampSeconds > start && timeStampSeconds < end) {
                        return dcObj.getString("c");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getActiveDcType() {
        // Uses the same scan and exclusive window test as getActiveDcCode and returns the entry's
        // "t", or 0. Each call reads the time separately, so near a window boundary the two calls
        // can see different entries.
        try {
            if (dcList != null) {
                long timeStampSeconds = SeldanixLetvTime.getInstance().getCurrentTimeMillis() / 1000;  //单位-秒
                for (int i = 0; i < dcList.size(); i++) {
                    JSONObject dcObj = dcList.getJSONObject(i);
                    long start = dcObj.getLongValue("s");
                    long end = dcObj.getLongValue("e");
                    if (timeStampSeconds > start && timeStampSeconds < end) {
                        return dcObj.getIntValue("t");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
