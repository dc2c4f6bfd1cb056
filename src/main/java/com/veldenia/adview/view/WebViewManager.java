/*
 * Tracks the most recently added AdWebView through a weak reference and forwards key events to it
 * while it is still reachable. This lets callers route keys to an ad page without keeping that
 * page from being garbage-collected.
 */
package com.veldenia.adview.view;

import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WebViewManager {

    private static WebViewManager mWebViewManager;
    ArrayList<AdWebView> mWebViweList = new ArrayList<AdWebView>();
    private WeakReference<AdWebView> mQueue;

    WebViewManager() {
    }

    public static WebViewManager getInstansce() {
        if (mWebViewManager == null) {
            mWebViewManager = new WebViewManager();
        }
        return mWebViewManager;
    }

    public void addView(AdWebView webview) {
        try {
            // Replaces any earlier view, since only one is tracked at a time.
            mQueue = new WeakReference<AdWebView>(webview);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while the tracked view has been neither collected nor cleared.
     */
    public boolean hasAdWebViewShow() {
        if (mQueue == null || mQueue.get() == null) {
            return false;
        } else {
            return true;
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (mQueue == null) {
            return false;
        } else {
            AdWebView webView = mQueue.get();
            if (webView == null) {
                return false;
            } else {
                // Key-down and key-up both go to execKeyEvent, so any difference between them
                // rests on the KeyEvent's action.
                return webView.execKeyEvent(keyCode, keyEvent);
            }
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (mQueue == null) {
            return false;
        } else {
            AdWebView webView = mQueue.get();
            if (webView == null) {
                return false;
            } else {
                return webView.execKeyEvent(keyCode, keyEvent);
            }
        }
    }

    public void removeView(AdWebView webview) {

        try {
            // Emptying the reference makes hasAdWebViewShow return false and stops key forwarding.
            this.mQueue.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
