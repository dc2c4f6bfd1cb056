/*
 * Wraps the VIDCAgent SDK behind two static flags: every call reaches VIDCAgent only when enabled
 * is true and init has run, otherwise it just logs or returns false. setEnabled(true) must come
 * before init, because init with the flag off does nothing and can simply be called again later.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.veldenia.VIDCAgent;
import com.veldenia.adview.callback.ADEventListener;
import com.veldenia.adview.callback.ViewVisibleListener;
import com.veldenia.statistics.json.Event;

/**
 * 广告SDK控制，启用并初始化后才调用SDK
 */
public class JDPLiveAdControl {
    private static boolean enabled = false;
    /**
     * Set once by init and never cleared, so a second init never calls onInit again, while
     * setEnabled(false) still blocks all later forwarding.
     */
    private static boolean initialized;

    public static void setEnabled(boolean enable){
        enabled = enable;
    }

    public static void init(Context context){
        Log.d("wxxx","onInit");
        if(enabled && !initialized){
            initialized = true;
            Log.d("wxxx","onInit1");
            VIDCAgent.onInit(context);
        }
    }

    /**
     * 销毁
     */
    public static void destroy(Context context){
        Log.d("wxxx","onDestroy");
        // initialized stays true after this call, so later calls still reach VIDCAgent while
        // enabled.
        if(enabled && initialized){
            VIDCAgent.onDestroy(context);
        }
    }

    /**
     * 恢复
     */
    public static void resume(Context context){
        Log.d("wxxx","onResume");
        if(enabled && initialized){
            Log.d("wxxx","onResume1");
            VIDCAgent.onResume(context);
        }
    }

    /**
     * 暂停
     */
    public static void pause(Context context){
        Log.d("wxxx","onPause");
        if(enabled && initialized){
            VIDCAgent.onPause(context);
        }
    }

    public static void attachToView(Context context, ViewGroup viewGroup){
        Log.d("wxxx","onAttachToView");
        if(enabled && initialized){
            VIDCAgent.onAttachToView(context, viewGroup);
        }
    }

    public static void showSplashAd(Context context,ADEventListener adEventListener){
        Log.d("wxxx","showStartUpAdView");
        if(enabled && initialized){
            // Passes the com.cydara.tv_splash identifier with a rectangle from 0,0 that covers the
            // display's full pixel width and height.
            VIDCAgent.showAdView(context, "com.cydara.tv_splash", 0, 0,  context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels,adEventListener);
        }
    }
    public static void hideAd(Context context){
        Log.d("wxxx","hideAdView");
        if(enabled && initialized){
            VIDCAgent.hideAdView(context);
        }
    }

    public static void switchTV(Context context,String id,String video){
        Log.d("wxxx","onSwitchTV");
        if(enabled && initialized){
            VIDCAgent.onSwitchTV(context,id,video,0L);
        }
    }
    public static void pageStart(Context context) {
        Log.d("wxxx","setPageStart");
        if(enabled && initialized){
            // pageStart and pageEnd send the same kind of event, told apart only by the tag
            // string.
            Event event = new Event<>();
            event.setTag("pageStart");
            VIDCAgent.onEvent(context, event);
        }
    }
    public static void pageEnd(Context context){
        Log.d("wxxx","setPageEnd");
        if(enabled && initialized){
            Event event = new Event<>();
            event.setTag("pageEnd");
            VIDCAgent.onEvent(context, event);
        }
    }

    public static boolean dispatchKeyDown(Context context,int keyCode, KeyEvent event){
        // Short-circuits: with either flag off, VIDCAgent is never consulted and the result is
        // false.
        return enabled && initialized && VIDCAgent.onKeyDown(context,keyCode,event);
    }
    public static boolean dispatchKeyUp(Context context,int keyCode,KeyEvent event){
        return enabled && initialized && VIDCAgent.onKeyUp(context,keyCode,event);
    }

    public static boolean isTVBuyShowing(){
        return enabled && initialized && VIDCAgent.isTVBuyShow();
    }

    public static void addViewVisibleListener(Context context,ViewVisibleListener viewVisibleListener){
        Log.d("wxxx","regViewVisibleListener");
        if(enabled && initialized){
            Log.d("wxxx","regViewVisibleListener1");
            VIDCAgent.regViewVisibleListener(context,viewVisibleListener);
        }
    }

}
