/*
 * Gives indexed access to one tab's channels by looking up the tab object's "list" array on every
 * call. Because of that, it keeps working after ChannelTab.setChannels puts a new array in place.
 * Reads, removals and additions act on that array directly. A JSONException is logged and yields 0
 * channels or a null channel instead.
 */
package com.cydara.model.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ChannelList {
    private JSONObject tabObject;

    public ChannelList(JSONObject tabObject) {
        this.tabObject = tabObject;
    }

    public int getChannelCount() {
        int count = 0;
        try {
            JSONArray list = tabObject.getJSONArray("list");
            count = list.size();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }

    public JSONObject getChannel(int i) {
        JSONObject channelObj = null;
        try {
            channelObj = tabObject.getJSONArray("list").getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channelObj;
    }

    public void removeChannel(int i) {
        try {
            tabObject.getJSONArray("list").remove(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addChannel(JSONObject channel) {
        try {
            tabObject.getJSONArray("list").add(channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
