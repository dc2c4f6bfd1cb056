/*
 * Loads the recommendation strategy config and answers whether the exit, replay and pop-up
 * features apply to a channel. hasPosition checks the config's "position" array and gates every
 * feature. Pop-up checks match the channel path against "category" prefixes and the classified
 * channel name against "group". shouldShowPopUp also weighs displayCount and dismissed paths
 * against "showTimes". A callback set before loading runs once after onDataLoaded.
 */
package com.cydara.model.recommend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.StringGetter;
import com.cydara.util.Utils;

import java.util.ArrayList;

public class RecommendConfig extends StringGetter {

    /**
     * One-shot: run and cleared at the end of onDataLoaded, whether or not parsing succeeded.
     */
    private Runnable callback;
    private JSONObject config;

    /**
     * Compared with the config's showTimes; it is never reset within this object.
     */
    private int displayCount = 0;
    /**
     * Paths for which shouldShowPopUp returns false; filled by saveCachedData without duplicates.
     */
    private ArrayList<String> dismissedUrls = new ArrayList<>();

    private boolean replay = false;

    private String[] provinces = new String[]{"安徽", "北京", "重庆", "福建", "甘肃", "广东", "广西",
            "贵州", "海南", "河北", "河南", "黑龙江", "湖北", "湖南", "吉林", "江苏", "江西", "辽宁", "内蒙古", "宁夏",
            "青海", "山东", "山西", "陕西", "上海", "四川", "台湾", "天津", "西藏", "新疆", "云南", "浙江", "香港", "澳门"};

    public RecommendConfig(Context context) {
        super(context);
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void incrementDisplayCount() {
        displayCount++;
    }

    public boolean isExitEnabled() {
        return hasPosition("exit");
    }

    /**
     * A "favorite" position returns true for any name or path. Otherwise the first category whose
     * prefix matches decides, and later categories are ignored.
     */
    public boolean isEligibleForPopUp(String name, String path) {
        if (hasPosition("favorite")) {
            return true;
        }
        try {
            if (hasPosition("popUp")) {
                JSONArray categories = config.getJSONArray("category");
                for (int i = 0;i < categories.size();i++) {
                    // A plain prefix test: category "movie" matches path "/movie/12" and also
                    // "/movies/3".
                    if (path.startsWith("/" + categories.getString(i))) {
                        JSONArray groups = config.getJSONArray("group");
                        String group = classifyChannel(name);
                        // "all" in the group array admits every channel class.
                        if (groups.contains("all") || groups.contains(group)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false when the config is not loaded, the position array is absent, or reading it
     * throws.
     */
    private boolean hasPosition(String pos) {
        try {
            if (isConfigLoaded() && config.getJSONArray("position").contains(pos)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isConfigLoaded() {
        return config != null;
    }

    public boolean isReplay() {
        return replay;
    }

    public boolean shouldShowPopUp(String name, String path) {
        try {
            // A dismissed path is refused before any category matching.
            if (hasPosition("popUp") && !dismissedUrls.contains(path)) {
                JSONArray categories = config.getJSONArray("category");
                for (int i = 0;i < categories.size();i++) {
                    if (path.startsWith("/" + categories.getString(i))) {
                        JSONArray groups = config.getJSONArray("group");
                        String group = classifyChannel(name);
                        if (groups.contains("all") || groups.contains(group)) {
                            // With showTimes 3 it allows displays while displayCount is 0, 1 or 2.
                            // A missing showTimes reads as 0, so the pop-up never shows.
                            return displayCount < getMaxShowTimes();
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public int getPopupTiming() {
        // Returns 0 both before loading and when the key is absent, because fastjson's getIntValue
        // defaults to 0.
        return config != null ? config.getIntValue("popupTiming") : 0;
    }

    private int getMaxShowTimes() {
        return config != null ? config.getIntValue("showTimes") : 0;
    }

    public int getShowDuration() {
        return config != null ? config.getIntValue("showDuration") : 0;
    }

    /**
     * Tests run in a fixed order, so a name holding both the "卫视" marker and a province name
     * classifies as "starTv". A name matching no test falls back to "lunbo".
     */
    private String classifyChannel(String name) {
        if (name.contains("央视")) {
            return "cctv";
        } else if (name.contains("卫视")) {
            return "starTv";
        } else {
            for (String s : provinces) {
                if (name.contains(s)) {
                    return "regionalTv";
                }
            }
            if (name.contains("购物")) {
                return "shopping";
            } else {
                return "lunbo";
            }
        }
    }

    @Override
    protected void onDataLoaded(String response) {
        try {
            // A parse exception leaves the previous config and replay in place. A response without
            // "data" sets config to null, which then reads as not loaded.
            config = JSON.parseObject(response).getJSONObject("data");
            replay = hasPosition("replay");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (callback != null) {
            callback.run();
            callback = null;
        }
    }

    @Override
    protected long getCacheDuration() {
        // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
        return 60 * 60 * 1000;
    }

    @Override
    protected SharedPreferences openPreferences(Context context) {
        return context.getSharedPreferences("RecommendConfig", Context.MODE_PRIVATE);
    }

    @Override
    protected String getUrl() {
        Uri.Builder builder = Uri.parse(DomainDeclare.API_HOST + "live/strategy")
                .buildUpon();
        builder.appendQueryParameter("vendor", "toclive");
        builder.appendQueryParameter("mac", SystemInfo.getMacAddressFromLocalFile());
        builder.appendQueryParameter("rom", Utils.getRomVersion());

        return builder.build().toString();
    }

    @Override
    protected String getTag() {
        return "RecommendConfig";
    }

    /**
     * Adds the path once, so a later shouldShowPopUp for that path returns false.
     */
    public void saveCachedData(String cachedUrl) {
        if (!dismissedUrls.contains(cachedUrl)) {
            dismissedUrls.add(cachedUrl);
        }
    }
}
