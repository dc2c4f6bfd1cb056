/*
 * Receives follow events: coded events with JSON data, a shown ad's click URL, and a new ad's
 * duration.
 */
package com.misavik.vmatch_player.sdk.callback;

import com.google.gson.JsonObject;

/**
 * follow 回调接口
 */

public interface FollowCallBack {
    int ADSHOW = 10000;
    int ADCLOSE = 20000;

    void onVMatchEvent(int code, JsonObject jsonObject);

    void onAdShow(String clickUrl);

    //新广告返回 时长
    void onNewAdDuration(String appID, int mAdDuration);
}
