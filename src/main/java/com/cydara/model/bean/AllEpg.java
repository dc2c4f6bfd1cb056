/*
 * Parses EPG JSON once into an object keyed by channel key; getEpgList parses the text of one
 * key's value into a new array on every call.
 */
package com.cydara.model.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class AllEpg {
    private JSONObject epgData;

    public AllEpg(String info) {
        epgData = JSON.parseObject(info);
    }

    public boolean hasEpg(String key) {
        return epgData != null && epgData.containsKey(key);
    }

    public JSONArray getEpgList(String key) {
        return JSON.parseArray(epgData.getString(key));
    }
}
