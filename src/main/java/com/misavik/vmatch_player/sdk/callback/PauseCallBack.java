/*
 * Reports how a pause request ended, with code and message.
 */
package com.misavik.vmatch_player.sdk.callback;

/**
 * desc:暂停回调函数
 */

public interface PauseCallBack {
    void onSuccess(int code, String message);
    void onFailure(int code, String message);
}
