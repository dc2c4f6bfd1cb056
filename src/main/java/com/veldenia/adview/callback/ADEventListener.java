/*
 * Callback contract reporting an ad's load outcome and its closing.
 */
package com.veldenia.adview.callback;

public interface ADEventListener {

    void onAdFailed();

    void onAdLoaded();

    void onAdClosed();
}
