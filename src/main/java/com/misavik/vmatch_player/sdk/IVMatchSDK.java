package com.misavik.vmatch_player.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.misavik.vmatch_player.sdk.callback.FollowCallBack;
import com.misavik.vmatch_player.sdk.callback.PauseCallBack;
import com.misavik.vmatch_player.sdk.callback.PrevCallBack;

public interface IVMatchSDK extends DontObfuscateInterface {
    void destroyResources();

    void onConfigurationChanged(Configuration newConfig);

    void resizeAd();

    void setShowNewAd(boolean mShowNewAd);

    boolean isShowingAd();

    String getChannelId();
    void actionReported(Context context, String pid, String cpid, String urlPath);
    @NonNull
    IVMatchSDK setCPid(@NonNull final String cpid);
    @NonNull
    IVMatchSDK setPid(@NonNull final String pid);
    boolean onKeyDown(int keyCode, KeyEvent event);


    JsonObject getCrashReportParams(Context context, int productId, String pid);
    JsonObject getSDKUpatdeParams(Context context, int productId);
    @NonNull
    void init(@NonNull Context context, @NonNull String productId, @NonNull String signkey);
    String getSignKey();


    int getSDKVersionCode();
    String getSDKVersion();
    String getProductId();

    void follow(Context context, View mFollowView, View mLayout, Object mFollowHandle, Boolean intentEnabled, @NonNull Long timeStart, @NonNull FollowCallBack iFollowCallBack);

    void prev(Context context, View mFollowView, View mLayout, @NonNull PrevCallBack iPrevCallBack);

    void pause(Context context, View mFollowView, View mLayout, @NonNull PauseCallBack iPauseCallBack);
}
