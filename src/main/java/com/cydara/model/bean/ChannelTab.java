/*
 * Wraps one tab's JSON object, with its name, picture and "list" of channels, and edits it in
 * place. Its ChannelList is created lazily on the same object and then reused, which stays correct
 * because ChannelList looks up "list" on every call.
 */
package com.cydara.model.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ChannelTab {
    private JSONObject tabObject;
    private ChannelList channelList;

    public ChannelTab(JSONObject tabObject) {
        this.tabObject = tabObject;
    }

    public void setChannels(JSONArray channels) {
        tabObject.remove("list");
        tabObject.put("list", channels);
    }

    /**
     * Returns the text "null", not a null reference, when reading fails.
     */
    public String getTagName() {
        String tagName = "null";
        try {
            tagName = tabObject.getString("tagName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tagName;
    }

    public void setTagName(String tagName) {
        try {
            tabObject.remove("tagName");
            tabObject.put("tagName", tagName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getChannelCount() {
        return getChannelList().getChannelCount();
    }

    public ChannelList getChannelList() {
        if(channelList == null){
            channelList = new ChannelList(tabObject);
        }
        return channelList;
    }

    /**
     * A missing or empty "pic", or any failure while reading it, gives null.
     */
    public String getPic() {
        String pic = null;
        try {
            String p = tabObject.getString("pic");
            if(!TextUtils.isEmpty(p)){
                pic = p;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pic;
    }
}
