package com.veldenia;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.veldenia.adview.callback.ADEventListener;
import com.veldenia.adview.callback.ViewVisibleListener;
import com.veldenia.bean.KeyEventListener;
import com.veldenia.splash.SplashFlags;
import com.veldenia.statistics.json.Event;

/**
 * Static facade that logs each call and forwards its arguments unchanged to the ProxyEngine
 * singleton.
 */
public class VIDCAgent {

	private static final String TAG = "VIDCAgent";

	public static void onInit(Context context) {
		Log.d(TAG, "onInit:" + context);
		
		ProxyEngine.getInstance().onInit(context);
		Log.d(TAG, "onInit end");
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause:" + context);
		ProxyEngine.getInstance().onPause(context);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume:" + context);
		ProxyEngine.getInstance().onResume(context);
	}

	public static void onDestroy(Context context) {
		Log.d(TAG, "onDestroy:" + context);
		ProxyEngine.getInstance().onDestroy(context);
	}

	public static void setTBBuyTurnOn(boolean isCanShow) {
		Log.d(TAG, "setTBBuyTurnOn:" + isCanShow);
		ProxyEngine.getInstance().setTBBuyTurnOn(isCanShow);
	}
	
	public static boolean isTVBuyShow() {
		return ProxyEngine.getInstance().isTVBuyShow();
	}
	
	/**
	 * Places the ad at an explicit position and size; the other overload attaches it under the
	 * given parent view.
	 */
	public static void showAdView(Context context, String mediaId, int x, int y, int width, int height, ADEventListener listener) {
		Log.d(TAG, "showAdView mediaId:" + mediaId);
		ProxyEngine.getInstance().showAdView(context, mediaId, x, y, width, height, listener);
	}
	
	public static void showAdView(Context context, String mediaId, ViewGroup root, ADEventListener listener) {
		Log.d(TAG, "showAdView by parentView mediaId:" + mediaId);
		ProxyEngine.getInstance().showAdView(context, mediaId, root, listener);
	}
	

	public static void hideAdView(Context context) {
		Log.d(TAG, "hideAdView");
		ProxyEngine.getInstance().hideAdView(context);
	}
	
	public static void loadAdEvent(Context context, String mediaId, ADEventListener listener) {
		Log.d(TAG, "loadAdEvent mediaId:" + mediaId);
		ProxyEngine.getInstance().loadAdEvent(context, mediaId, listener);
	}
	
	/**
	 * Registration and unregistration take the same context and listener pair, passed to the
	 * engine as given.
	 */
	public static void regKeyEventListener(Context context, KeyEventListener l) {
		Log.d(TAG, "regkeyEventListener:"+ context + "," +l);
		ProxyEngine.getInstance().regKeyEventListener(context, l);
	}
	
	public static void unRegKeyEventListener(Context context,KeyEventListener l) {
		Log.d(TAG, "unregKeyEventListener:"+ context + "," + l);
		ProxyEngine.getInstance().unregKeyEventListener(context, l);
	}
	
	/**
	 * The engine's boolean result is returned unchanged, for both key down and key up.
	 */
	public static boolean onKeyDown(Context context, int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown,context:" + context + ",Event:" +  event);
        return ProxyEngine.getInstance().onKeyDown(context, keyCode, event);
    }
	
	public static boolean onKeyUp(Context context, int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp,context:" + context + ",Event:" + event);
        return ProxyEngine.getInstance().onKeyUp(context, keyCode, event);
    }
	
	public static void onSwitchTV(Context context, String channelCode, String channelName, long channelId) {
		Log.d(TAG, "onSwitchTV:" + context +", channelId:" + channelCode + ", channelName:"+channelName + ", startTime:" + channelId);
		ProxyEngine.getInstance().onSwitchTV(context,channelCode, channelName, channelId);
		
	}
	
	public static void regViewVisibleListener(Context context, ViewVisibleListener l) {
		Log.d(TAG, "regViewVisibleListener:"+ context + "," +l);
		ProxyEngine.getInstance().regViewVisibleListener(context, l);
		
	}
	
	public static void unRegViewVisibleListener(Context context,ViewVisibleListener l) {
		Log.d(TAG, "unRegViewVisibleListener:"+ context + "," + l);
		ProxyEngine.getInstance().unRegViewVisibleListener(context, l);
	}
	
	public static void onAttachToView(Context context, ViewGroup rootView) {
		Log.d(TAG, "onAttachToView:"+ context + ", rootView:" + rootView);
		ProxyEngine.getInstance().onAttachToView(context, rootView);
	}
	
	public static void onEvent(Context context, Event event) {
        Log.d(TAG, "onEvent,context:" + context + ",Event:" +  event);
        ProxyEngine.getInstance().onEvent(context, event);
    }
	
	/**
	 * Only for TEST
	 */
	public static void setTestSplashTSFlag(int priority){
		SplashFlags.setDefaultSplashFlag(priority);
	}
	
}
