/*
 * Reports success or failure of a prev request, then its completion.
 */
package com.misavik.vmatch_player.sdk.callback;

/**
 * desc:前贴回调函数
 */

public interface PrevCallBack {
    void onSuccess(int code, String message);
    void onFailure(int code, String message);

    void onComplete();
}
