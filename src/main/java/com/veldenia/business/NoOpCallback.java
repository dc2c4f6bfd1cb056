/*
 * ICallback stub whose four methods ignore their arguments, usable wherever a callback is required
 * but no notifications are wanted.
 */
package com.veldenia.business;

public class NoOpCallback extends ICallback.CallbackStub {

    @Override
    public void onFinished() {

    }

    @Override
    public void onProgress(float percent, long downloaded, int status) {

    }

    @Override
    public void onMessage(String msg) {

    }

    @Override
    public void onDetail(String tag, String msg) {

    }
}
