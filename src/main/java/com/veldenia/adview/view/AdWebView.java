/*
 * Shows an ad page in a WebView and gives that page a JavaScript bridge named Android. Through the
 * bridge the page reads the current event, schedule and config JSON, caches key/value pairs and
 * images, drives video playback, sends broadcasts and closes itself. A constructor stores the
 * event, registers a receiver for system-dialog-close and ad-closed broadcasts, builds an image
 * cache and adds the view to WebViewManager; setup() must then run before load(). Every close path
 * posts MSG_CLOSE to a handler bound to the constructing thread, which stops the player and calls
 * close() to unregister, broadcast and detach the view. Key presses reach the page as javascript:
 * URLs calling the function name the page registered.
 */
package com.veldenia.adview.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.veldenia.ProxyEngine;
import com.veldenia.adview.AdService;
import com.veldenia.adview.config.AdConfig;
import com.veldenia.adview.CommonAdView;
import com.veldenia.adview.util.AdCache;
import com.veldenia.adview.util.AdDownloader;
import com.veldenia.adview.util.AdEventReporter;
import com.veldenia.adview.util.CommonUtils;
import com.veldenia.adview.callback.ADEventListener;
import com.veldenia.adview.model.AdEvent;
import com.veldenia.adview.model.Channel;
import com.veldenia.adview.model.CloseInfo;
import com.veldenia.adview.model.ErrorBody;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.bean.KeyEventListener;
import com.veldenia.nmagent.util.DeviceUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdWebView extends WebView {

    private static final String TAG = "AdView";
    /**
     * The only message code AdWebViewHandler acts on; its obj is always a CloseInfo whose event
     * id, error flag and error body are passed to close().
     */
    private static final int MSG_CLOSE = 0;
    /**
     * Source of the event id, position, size, margins, end time and index page; every reader
     * null-checks it, and a null event yields an empty event id on close.
     */
    private AdEvent mEvent;
    /**
     * Static, so each constructor overwrites it with its context's cache directory and every
     * instance shares the latest value.
     */
    private static String AD_ROOT = "/sdcard/";

    private Context mContext;
    /**
     * Set only by the four-argument constructor; with the other constructor it stays 0, and
     * getCloseTime then returns "0".
     */
    private int mCloseTime;
    private SurfaceView mSurfaceView;
    /**
     * Copied from the event in setup(); getCurScheduleEndTime returns it only when mEvent is null.
     */
    private String mEndTime;
    private Channel mChannel;
    /**
     * Name of a page function that receives key events; while empty, onKey and execKeyEvent
     * forward nothing and return false.
     */
    private String keyEventListener = "";
    /**
     * Filled in setup() from the event or a default; load() opens it, and shouldOverrideUrlLoading
     * compares links against its scheme and authority.
     */
    private String mIndexUrl;
    /**
     * False until the first onPageFinished; a key arriving while it is false posts a close, and
     * close() sets it back to false.
     */
    private boolean isIndexLoaded;
    private AdCache fileManager;
    private ADEventListener mADEventListener;
    /**
     * When set through setParentLayout, close() removes this layout from the WindowManager instead
     * of removing the WebView itself.
     */
    private RelativeLayout mWebLayout;
    /**
     * When non-null, getJson(TYPE_SCHEDULE) returns this string instead of asking AdService.
     */
    private String mSchedule;
    /**
     * Bound to the main looper; bridge methods run off the UI thread, so layout changes and key
     * listener callbacks are posted here.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One instance is registered under the name Android in setup(); as an inner class it reads and
     * writes the outer view's fields directly.
     */
    private class WebAppInterface {

        /**
         * Accepted values of getJson's what argument; any other value returns an empty string.
         */
        private static final int TYPE_EVENT = 2001;
        private static final int TYPE_CONFIG = 2002;
        private static final int TYPE_SCHEDULE = 2003;

        private static final int KEY_PREV = 1001;
        private static final int KEY_NEXT = 1002;
        private static final int KEY_VOLUME_UP = 1003;
        private static final int KEY_VOLUME_DOWN = 1004;

        /**
         * 获取浏览器端页面配置信息
         *
         * @param what 获取 event | 配置 | 排期 json 字符串
         */
        @JavascriptInterface
        public String getJson(int what) {
            LogUtil.debug(TAG, "js call getJson " + what);
            String result = "";

            switch (what) {
                case TYPE_EVENT:
                    // Gson turns a null mEvent into the text "null" rather than an empty string.
                    Gson gson = new Gson();
                    result = gson.toJson(mEvent);

                    break;

                case TYPE_SCHEDULE:
                    // A schedule set by setSchedule takes precedence; the break inside the if
                    // skips the AdService fallback.
                    if (mSchedule != null) {
                        result = mSchedule;
                        break;
                    }

                    result = AdService.getScheduleJson();

                    break;

                case TYPE_CONFIG:
                    result = AdService.getConfigJson();

                    break;
                default:
                    break;
            }
            LogUtil.debug(TAG, "js call result " + result);
            return result;
        }

        /**
         * 设置临时缓存中数据，使其可以在同一页面中不同请求中获取
         *
         * @param key   键
         * @param value 值
         */
        @JavascriptInterface
        public void put(String key, String value) {
            LogUtil.debug(TAG, "js call  put " + key + ":" + value);
            try {
                // The cache is a static field on ProxyEngine, so values put by one page are
                // visible to later pages and other views; exceptions are logged, never thrown into
                // JavaScript.
                if (ProxyEngine.webViewCache != null) {
                    ProxyEngine.webViewCache.put(key, value);
                }
            } catch (Exception e) {
                LogUtil.error(TAG, e);
            }
        }

        /**
         * 获取 put()方法中存入的值
         *
         * @param key 键
         * @return 缓存为空时返回空字符串
         */
        @JavascriptInterface
        public String get(String key) {
            String result = "";
            try {
                // Returns "" when the cache is missing or empty; otherwise the value is whatever
                // the cache's get gives for the key.
                if (ProxyEngine.webViewCache != null && ProxyEngine.webViewCache.size() > 0) {
                    result = ProxyEngine.webViewCache.get(key);
                }
            } catch (Exception e) {
                LogUtil.error(TAG, e);
            }
            LogUtil.debug(TAG, "js call  get " + key + " : " + result);
            return result;
        }

        /**
         * 移除指定值
         */
        @JavascriptInterface
        public void remove(String key) {
            LogUtil.debug(TAG, "js call  remove " + key);
            try {
                if (ProxyEngine.webViewCache != null && ProxyEngine.webViewCache.size() > 0) {
                    ProxyEngine.webViewCache.remove(key);
                }
            } catch (Exception e) {
                LogUtil.error(TAG, e);
            }
        }

        /**
         * 从本地配置中读取广告平台地址
         *
         * @return 平台URL
         */
        @JavascriptInterface
        public String getAdUrl() {
            String result = "";
            try {
                // Reads the "mis_url" preference; a missing key or a failed read both give "".
                result = PrefsUtil.getString("mis_url", "");
            } catch (Exception e) {
                LogUtil.error(TAG, e);
            }
            LogUtil.debug(TAG, "js call  getAdUrl: " + result);
            return result;
        }

        /**
         * 广告发送消息到应用服务(广播)
         */
        @JavascriptInterface
        public void sendMessage(String msg) {
            LogUtil.debug(TAG, "js call  sendMessage:" + msg);
            // Forwards the page's text unchanged as the adInfo extra of an ad message broadcast.
            sendAdMsgBroadcast(msg);
        }

        /**
         * 锁定数字按键（应用服务）
         */
        @JavascriptInterface
        public void lockNumKeyBoard() {
            LogUtil.debug(TAG, "js call lockNumKeyBoard");
            // Lock and release send the same action and differ only in the allow extra: true here,
            // false in releaseNumKeyBoard.
            final Intent intent = new Intent("com.coship.logicnum.ad.allow");
            intent.putExtra("allow", true);
            getContext().sendBroadcast(intent);
        }

        /**
         * 解锁数字按键（应用服务）
         */
        @JavascriptInterface
        public void releaseNumKeyBoard() {
            LogUtil.debug(TAG, "js call  releaseNumKeyBoard");
            final Intent intent = new Intent("com.coship.logicnum.ad.allow");
            intent.putExtra("allow", false);
            getContext().sendBroadcast(intent);
        }

        /**
         * 广告结束时，调用该方法关闭广告
         */
        @JavascriptInterface
        public void finish() {
            LogUtil.debug(TAG, "js call finish");

            if (mEvent != null) {
                // The event is reported before closing, and the close is delayed 200 ms with an
                // empty event id and no error.
                AdEventReporter.reportEvent(getContext(), mEvent, mChannel);
            }
            LogUtil.debug(TAG, "call finish ");
            mAdWebViewHandler.sendMessageDelayed(mAdWebViewHandler.obtainMessage(MSG_CLOSE, new CloseInfo("", false, null)), 200);
        }

        /**
         * 广告关闭时，回到底层EPG
         */
        @JavascriptInterface
        public void callEPG() {
            LogUtil.debug(TAG, "js call callEPG");
            // Broadcasts an OK key action for the layer underneath, then closes through
            // timeoutFinish so CommonAdView is notified too.
            Intent epgIntent = new Intent("android.intent.action.OK_KEY");
            getContext().sendBroadcast(epgIntent);
            //关闭广告
            timeoutFinish();
        }

        /**
         * 停止视频播放
         */
        @JavascriptInterface
        public void stopVideo() {
            PlayerManager.getInstance().stop();
        }

        /**
         * 播放视频，视频尺寸变化时按给定位置和大小布局
         */
        @JavascriptInterface
        public void playVideo(final String playUrl, final int left, final int top, final int width, final int height) {

            LogUtil.debug(TAG, " play video url : " + playUrl);
            // Playback starts before the listener is attached; onCompletion plays the same URL
            // again, so the video loops until stopVideo or a close stops the player.
            PlayerManager.getInstance().play(playUrl);
            PlayerManager.getInstance().addListener(new PlayerManager.PlayerListener() {
                @Override
                public void onVideoSizeChanged() {
                    // Runs on the main thread because it changes view layout. For playVideo(url,
                    // 100, 50, 640, 360) the surface becomes 640 by 360 with left margin 100 and
                    // top margin 50, overriding the FILL_PARENT defaults.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.debug(TAG, "onVideoSizeChanged ");
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                            params.width = width;
                            params.height = height;
                            params.setMargins(left, top, 0, 0);
                            if (mSurfaceView != null) {
                                mSurfaceView.setLayoutParams(params);
                            }
                        }
                    });
                }

                @Override
                public void onCompletion() {
                    PlayerManager.getInstance().play(playUrl);
                }
            });

        }

        /**
         * 获取区域编码
         *
         * @return 区域编码
         */
        @JavascriptInterface
        public String getAreaCode() {

            LogUtil.debug(TAG, "js call getAreaCode");
            String result = CommonUtils.getDefaultValue();
            LogUtil.debug(TAG, "js call  areaCode:" + result);
            return result;
        }

        /**
         * 获取设备信息
         */
        @JavascriptInterface
        public String getDeviceInfo() {

            LogUtil.debug(TAG, "js call  getDeviceInfo");

            // Without a ProxyEngine context the page gets "" instead of device JSON.
            if (ProxyEngine.getContext() == null) {
                return "";
            }
            return JsonUtil.getInstance().toJson(DeviceUtil.getDeviceInfo(ProxyEngine.getContext()));
        }

        /**
         * 启动第三方应用
         *
         * @param packageName 包名
         * @param className   类名
         * @param extras      附加参数
         */
        @JavascriptInterface
        public void startThirdApp(String packageName, String className, String extras) {
            LogUtil.debug(TAG, "js call startThirdApp " + packageName + " -- " + className + " -- " + extras);

            // Package name, class name and extras are passed through unchanged; no check here that
            // the app exists, for which the page can call checkAppInstalled first.
            CommonUtils.startApp(packageName, className, extras);
        }

        /**
         * 校验第三方应用是否安装
         *
         * @param packageName 包名
         */
        @JavascriptInterface
        public boolean checkAppInstalled(String packageName) {
            LogUtil.debug(TAG, "js call checkAppInstalled " + packageName);
            return CommonUtils.isAppInstalled(packageName);
        }

        /**
         * 设置接收按键事件的 js 回调
         *
         * @param functionName Js 接收输入事件回调函数名
         */
        @JavascriptInterface
        public void setKeyEventListener(String functionName) {
            LogUtil.debug(TAG, "js call setKeyEventListener:" + functionName);
            // Empty or null names are ignored, so once a function is registered the page can
            // replace it but not clear it.
            if (!TextUtils.isEmpty(functionName)) {
                keyEventListener = functionName;
            }
        }

        /**
         * 获取当前广告播放结束时间
         */
        @JavascriptInterface
        public String getCurScheduleEndTime() {
            LogUtil.debug(TAG, "js call getCurScheduleEndTime");
            // Prefers the event's end time and falls back to the value stored in setup().
            if (mEvent != null) {
                return mEvent.getEndTime();
            }
            return mEndTime;
        }

        /**
         * 获取广告事件ID
         */
        @JavascriptInterface
        public String getCurEventId() {
            LogUtil.debug(TAG, "js call getCurEventId");
            if (mEvent != null) {
                return mEvent.getEventID();
            }
            return "";
        }

        /**
         * 输出日志
         */
        @JavascriptInterface
        public void log(String content) {
            LogUtil.debug("jsLog", content);
        }

        /**
         * 关闭广告
         */
        @JavascriptInterface
        public void timeoutFinish() {
            LogUtil.debug(TAG, "js call timeoutFinish");
            String eventID = "";
            // The event id is sent with the close so the close broadcast names the ad; without an
            // event it is "".
            if (mEvent != null) {
                eventID = mEvent.getEventID();
            }
            LogUtil.debug(TAG, "timeoutFinish eventId:" + eventID);
            // Unlike finish(), the close is posted without delay and nothing is reported;
            // CommonAdView is also told the ad closed.
            mAdWebViewHandler.sendMessage(mAdWebViewHandler.obtainMessage(MSG_CLOSE, new CloseInfo(eventID, false, null)));
            CommonAdView.getInstance(mContext, AdConfig.getAdUrl()).notifyAdClosed();

        }

        /**
         * 获取接口地址
         */
        @JavascriptInterface
        public String getInterfaceHost() {
            LogUtil.debug(TAG, "js call getInterfaceHost");
            return AdConfig.interfaceHost;
        }

        /**
         * 下载图片到本地缓存
         *
         * @param url 图片地址
         */
        @JavascriptInterface
        public void putImg(String url) {
            LogUtil.debug(TAG, "js call putImg " + url);

            // Empty or null URLs are ignored; otherwise the image is fetched into the cache
            // directory unless already present.
            if (!TextUtils.isEmpty(url)) {
                downloadImg(url);
            }
        }

        /**
         * 清除图片
         *
         * @param url 图片地址
         */
        @JavascriptInterface
        public void removeImg(String url) {
            LogUtil.debug(TAG, "js call  removeImg " + url);
            if (fileManager != null && !TextUtils.isEmpty(url)) {
                try {
                    fileManager.removeImage(url);
                } catch (Exception e) {
                    LogUtil.error(TAG, e);
                }
            }
        }

        @JavascriptInterface
        public String getImg(String url) {
            String result = "";

            try {
                if (fileManager != null && !TextUtils.isEmpty(url)) {
                    File file = fileManager.getImageFile(url);
                    if (file.exists() && file.length() > 0) {
                        result = file.getAbsolutePath();
                    }
                }
            } catch (Exception e) {
                LogUtil.error(TAG, e);
            }
            LogUtil.debug(TAG, "js call  getImg " + url + "; path : " + result);
            return result;
        }

        /**
         * next channel request, only logged
         */
        @JavascriptInterface
        public void turnNextChannel() {
            LogUtil.debug(TAG, "js call turnNextchannel");
        }

        /**
         * previous channel request, only logged
         */
        @JavascriptInterface
        public void turnPreChannel() {
            LogUtil.debug(TAG, "js call turnPrechannel");
        }

        /**
         * volume up request, only logged
         */
        @JavascriptInterface
        public void turnVolumeUp() {
            LogUtil.debug(TAG, "js call turnVolumeUp");
        }

        /**
         * volume down request, only logged
         */
        @JavascriptInterface
        public void turnVolumeDown() {
            LogUtil.debug(TAG, "js call turnVolumeDown");
        }


        /**
         * hasKeyHandled
         */
        @JavascriptInterface
        public void hasKeyHandled(int keyCode, boolean handled) {
            LogUtil.debug(TAG, "js call hasKeyHandled: " + keyCode + ",handled:" + handled);
            // Only handled keys are passed to the visible listener's onKeyGrap; unhandled keys and
            // a missing listener do nothing.
            if (handled) {
                try {
                    if (AdService.getVisibleListener() != null) {
                        AdService.getVisibleListener().onKeyGrap(keyCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 获取当前频道信息
         */
        @JavascriptInterface
        public String getChannel() {
            LogUtil.debug(TAG, "js call getChannel");
            // Returns the channel's JSON, or "" when the view was built without a channel.
            return mChannel != null ? mChannel.toJson() : "";
        }

        /**
         * 获取当前关闭时间
         */
        @JavascriptInterface
        public String getCloseTime() {
            LogUtil.debug(TAG, "js call getCloseTime:" + mCloseTime);
            return mCloseTime + "";
        }

        /**
         * 获取当前位置信息
         */
        @JavascriptInterface
        public String getPosition() {

            LogUtil.debug(TAG, "js call getPosition");
            String position = "";
            if (mEvent != null) {
                LogUtil.debug(TAG, "js call getPosition:" + mEvent.getPosition());
                position = mEvent.getPosition();
            }
            return position;
        }

        /**
         * 获取当前尺寸
         */
        @JavascriptInterface
        public String getSize() {
            LogUtil.debug(TAG, "js call getSize");
            // Builds JSON from the event's width and height strings, for example "1280" and "720"
            // give {"width":"1280","height":"720"}; without an event it returns "".
            if (mEvent != null) {
                String width = mEvent.getWidth();
                String height = mEvent.getHeight();
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("width", width);
                    jsonObj.put("height", height);
                    return jsonObj.toString();
                } catch (JSONException e) {
                    LogUtil.error(TAG, e);
                }
            }

            return "";
        }

        /**
         * 获取当前边距信息
         */
        @JavascriptInterface
        public String getMargin() {
            LogUtil.debug(TAG, "js call getMargin");
            // Same shape as getSize but with left and top, for example {"left":"40","top":"20"};
            // "" when there is no event.
            if (mEvent != null) {
                String left = mEvent.getLeft();
                String top = mEvent.getTop();
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("left", left);
                    jsonObj.put("top", top);
                    return jsonObj.toString();
                } catch (JSONException e) {
                    LogUtil.error(TAG, e);
                }
            }

            return "";
        }

        /**
         * 获取MAC地址
         */
        @JavascriptInterface
        public String getMacAddress() {
            LogUtil.debug(TAG, "js call getMacAddress");
            String macaddress = CommonUtils.getMacAddress(getContext());
            LogUtil.debug(TAG, "js call getMacAddress:" + macaddress);
            return macaddress;
        }

        /**
         * 获取智能卡号
         */
        @JavascriptInterface
        public String getSmartCardId() {
            LogUtil.debug(TAG, "js call getSmartCardId");
            String scid = CommonUtils.getSmartCardId();
            LogUtil.debug(TAG, "js call  smartCardId:" + scid);
            return scid;
        }

        /**
         * 响应业务按键，转发给已注册的按键监听
         */
        @JavascriptInterface
        public void handleBusinessKey(int keyCode, int action) {
            LogUtil.debug(TAG, "js call handleBusinessKey " + action + "," + keyCode);

            final List<KeyEventListener> keyEventListenerList = AdService.getKeyListeners();
            // The page passes keyCode then action, while KeyEvent's constructor takes action
            // first, hence the swapped order here.
            final KeyEvent keyEvent = new KeyEvent(action, keyCode);
            if (keyEventListenerList == null || keyEventListenerList.isEmpty()) {
                return;
            }

            // Each non-null listener gets its own main-thread post, so listeners run in list order
            // after this method returns.
            for (final KeyEventListener listener : keyEventListenerList) {
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onKeyEvent(keyEvent);
                        }
                    });
                }
            }
        }

        /**
         * 弹出Toast
         */
        @JavascriptInterface
        public void showToast(String msg) {
            LogUtil.debug(TAG, "js call showToast");
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        private void sendAdMsgBroadcast(String msg) {
            // Carries the page's text in the adInfo extra; sendMessage is its only caller.
            final Intent mIntent = new Intent("com.shike.ad.msg");
            mIntent.putExtra("adInfo", msg);
            getContext().sendBroadcast(mIntent);
        }

    }

    /**
     * Takes a surface for video layout but no close time or channel. The home receiver is
     * registered immediately, so every instance needs close() to unregister it.
     */
    public AdWebView(Context context, SurfaceView viewSurfaceView, AdEvent evnet) {
        super(context);

        mContext = context;
        mSurfaceView = viewSurfaceView;
        mEvent = evnet;
        registerHomeReceiver(mContext);
        if (context != null) {
            AD_ROOT = context.getCacheDir().getAbsolutePath();
        }
        // The image cache lives in an adImage folder under the context's cache directory, with
        // fixed limits passed to AdCache.
        fileManager = new AdCache(new File(AD_ROOT, "adImage/"),
                1024 * 1024 * 5, 150, 2592000 * 1L);

        // close() removes the view from this manager again, so the two calls must stay paired.
        WebViewManager.getInstansce().addView(this);
    }

    /**
     * Used when no video surface is needed; stores close time and channel for getCloseTime and
     * getChannel.
     */
    public AdWebView(Context context, AdEvent evnet, int closeTime, Channel channel) {
        super(context);

        mContext = context;
        mCloseTime = closeTime;
        mEvent = evnet;
        mChannel = channel;
        registerHomeReceiver(mContext);
        if (context != null) {
            AD_ROOT = context.getCacheDir().getAbsolutePath();
        }
        fileManager = new AdCache(new File(AD_ROOT, "adImage/"),
                1024 * 1024 * 5, 150, 2592000 * 1L);
        WebViewManager.getInstansce().addView(AdWebView.this);
    }

    /**
     * Skips the download when the file already exists and creates the cache directory if needed,
     * giving up when mkdirs fails. Any exception is logged, so putImg never throws to the page.
     */
    private void downloadImg(String url) {
        try {
            File dir = fileManager.getDirectory();
            File imgFile = fileManager.getImageFile(url);
            LogUtil.debug(TAG, "imgFileName: " + imgFile.getPath());
            if (imgFile.exists()) {
                LogUtil.debug(TAG, "imgFile exists");
            } else {
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        LogUtil.error(TAG, "mkdir failure");
                        return;
                    }
                    LogUtil.debug(TAG, "mkdir");
                }
                // Only a successful download calls setWorking(false) on the cache; a failed one is
                // just logged.
                boolean download = AdDownloader.getInstance().download(url, imgFile.getPath());
                if (download) {
                    if (fileManager != null) {
                        fileManager.setWorking(false);
                    }
                } else {
                    LogUtil.error(TAG, "download img error");
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

    /**
     * Holds the view weakly so queued close messages do not keep it alive; if the view was
     * collected, the message is dropped.
     */
    private static class AdWebViewHandler extends Handler {
        private WeakReference<AdWebView> mQueue;

        public AdWebViewHandler(AdWebView activity) {
            mQueue = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AdWebView activity = mQueue.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CLOSE:
                    CloseInfo closeInfo = (CloseInfo) msg.obj;
                    // The player is stopped before close() so video halts even if a later close
                    // step throws.
                    PlayerManager.getInstance().stop();
                    LogUtil.debug(TAG, "handleMessage close msg activity: " + activity);
                    activity.close(closeInfo.getEventId(), closeInfo.iserror(), closeInfo.getErrorBody());
                    // onHide is called only when an event exists and its notice value is 0; a null
                    // event or any other notice value skips it.
                    if (AdService.getVisibleListener() != null && activity.mEvent != null && activity.mEvent.getNotice() == 0) {
                        AdService.getVisibleListener().onHide();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Closes the ad on a system-dialog-close broadcast, sent for example when Home is pressed,
     * after asking the player to leave full screen. It also closes on the ad-closed action.
     */
    private final BroadcastReceiver mHomeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LogUtil.debug(TAG, "close action:" + action);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {

                Intent fullIntent = new Intent("com.coship.ottdvb.action.fullScreen");
                fullIntent.putExtra("fullScreen", false);
                getContext().sendBroadcast(fullIntent);
                mAdWebViewHandler.sendMessage(mAdWebViewHandler.obtainMessage(MSG_CLOSE, new CloseInfo(mEvent != null ? mEvent.getEventID() : "", false, null)));
            } else if ("com.shike.ad.closed".equals(action)) {
                // A forced close sends an empty event id, so the close broadcast does not name the
                // ad.
                boolean isForce = intent.getBooleanExtra("force_close_ad",
                        false);
                String eventId = "";
                if (mEvent != null && !isForce) {
                    eventId = mEvent.getEventID();
                }
                mAdWebViewHandler.sendMessage(mAdWebViewHandler.obtainMessage(MSG_CLOSE, new CloseInfo(eventId, false, null)));
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so this handler exists before
     * registerHomeReceiver lets the receiver fire.
     */
    private AdWebViewHandler mAdWebViewHandler = new AdWebViewHandler(AdWebView.this);

    /**
     * Enables cookies, and on API 12 and later also cookies for file: URLs, matching the file
     * access turned on in setup().
     */
    private void initCookie() {

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        if (Build.VERSION.SDK_INT >= 12) {
            CookieManager.setAcceptFileSchemeCookies(true);
            CookieManager.allowFileSchemeCookies();
        }

    }

    private void registerHomeReceiver(Context context) {
        // One filter covers both actions handled by mHomeReceiver.
        final IntentFilter mFilter = new IntentFilter(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mFilter.addAction("com.shike.ad.closed");
        context.registerReceiver(mHomeReceiver, mFilter);
    }

    private void unregisterHomeReceiver(Context context) {
        try {
            context.unregisterReceiver(mHomeReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.error(TAG, "unregister error " + e.getMessage());
        }
    }

    /**
     * The error body is attached only for error closes, such as those from onReceivedError.
     */
    private void sendCloseAdBroadcast(String eventID, boolean iserror, ErrorBody errorBody) {
        Intent mIntent = new Intent(
                "com.shike.ad.close");
        mIntent.putExtra("eventId", eventID);
        mIntent.putExtra("isError", iserror);
        if (iserror) {
            mIntent.putExtra("errorBody", errorBody);
        }
        getContext().sendBroadcast(mIntent);
    }

    /**
     * Steps run in order: unregister, release number keys, broadcast the close, leave
     * WebViewManager, reset the loaded flag, notify the listener, detach from the window. An
     * exception in any step is logged and skips the rest, except the layout removal, which has its
     * own try so mWebLayout is still cleared.
     */
    void close(String eventID, boolean iserror, ErrorBody errorBody) {
        LogUtil.debug(TAG, "close eventId: " + eventID);
        try {
            LogUtil.debug(TAG, "handleMessage close 1");
            unregisterHomeReceiver(getContext());
            releaseNumKeyBoard();
            sendCloseAdBroadcast(eventID, iserror, errorBody);
            WebViewManager.getInstansce().removeView(this);
            isIndexLoaded = false;
            LogUtil.debug(TAG, "close removeView this: " + this);
            if (mADEventListener != null) {
                mADEventListener.onAdClosed();
            }
            if (mWebLayout != null) {
                mWebLayout.removeAllViews();
                try {
                    ((WindowManager) (getContext()
                            .getSystemService(Context.WINDOW_SERVICE)))
                            .removeView(mWebLayout);
                } catch (Exception e) {
                    LogUtil.error(TAG, e.getMessage());
                }
                mWebLayout = null;
            } else {
                ((WindowManager) (getContext()
                        .getSystemService(Context.WINDOW_SERVICE)))
                        .removeView(AdWebView.this);
            }
            LogUtil.debug(TAG, "handleMessage close....");

        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    public void setup() {
        setVisibility(View.VISIBLE);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        clearCache(true);
        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 17) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(true);
        }
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 11) {
            settings.setAllowContentAccess(true);
        }

        // webcache
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDatabaseEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                LogUtil.debug(TAG, "load onLoadResource:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                LogUtil.debug(TAG, "load onPageFinished");
                // Only the first finished page makes the view visible and marks it loaded; later
                // navigations leave the flag alone.
                if (!isIndexLoaded) {
                    isIndexLoaded = true;
                    setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                LogUtil.debug(TAG, "load onPageStarted");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                LogUtil.error(TAG, "load onReceivedError: errorCode" + errorCode
                        + " description:" + description + " failingUrl:"
                        + failingUrl);
                // A failed load closes the ad as an error, carrying the error code, description
                // and failing URL into the close broadcast.
                String eventID = "";
                if (mEvent != null) {
                    eventID = mEvent.getEventID();
                }
                mAdWebViewHandler.sendMessage(mAdWebViewHandler.obtainMessage(MSG_CLOSE,
                        new CloseInfo(eventID, true, new ErrorBody(errorCode, description, failingUrl))));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The "Android" bridge is for the ad's own pages: a link to another origin is not followed.
                Uri link = Uri.parse(url);
                Uri index = Uri.parse(mIndexUrl);
                if (TextUtils.equals(link.getScheme(), index.getScheme())
                        && TextUtils.equals(link.getAuthority(), index.getAuthority())) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                LogUtil.debug(TAG, "shouldOverrideKeyEvent,listener:" + keyEventListener + ","
                        + event.getKeyCode() + "," + event.getAction());
                // Returning true keeps WebView from handling keys itself, so they reach the
                // OnKeyListener below and are forwarded to the page from there.
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                LogUtil.debug(TAG, "load progress:" + newProgress);
            }

        });

        // Page scripts reach the bridge as window.Android.
        addJavascriptInterface(new WebAppInterface(), "Android");

        // A fully transparent background lets whatever lies under the window show around the ad
        // content.
        setBackgroundColor(0x00000000);

        if (mEvent != null) {
            mEndTime = mEvent.getEndTime();
            mIndexUrl = mEvent.getIndexPage();
        }
        // Used when there is no event or the event has no index page.
        if (TextUtils.isEmpty(mIndexUrl)) {
            mIndexUrl = "http://203.0.113.47:7878/ad/";
        }

        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Fires for both key down and key up, so the page sees each press twice with
                // different actions.
                LogUtil.debug(TAG, "onKey:" + event.getKeyCode() + "isIndexLoaded:" + isIndexLoaded);

                // A key before the first page finishes closes the ad, yet the key is still
                // forwarded below.
                if (!isIndexLoaded) {
                    String eventID = "";
                    if (mEvent != null) {
                        eventID = mEvent.getEventID();
                    }
                    mAdWebViewHandler.sendMessage(mAdWebViewHandler.obtainMessage(MSG_CLOSE,
                            new CloseInfo(eventID, false, null)));
                }

                boolean consumed = false;
                if (!TextUtils.isEmpty(keyEventListener)) {
                    // With listener onKey and key down of code 21 this loads
                    // javascript:onKey(0,21), since ACTION_DOWN is 0.
                    String keyEvent = "javascript:" + keyEventListener + "("
                            + event.getAction() + "," + event.getKeyCode()
                            + ")";
                    LogUtil.debug(TAG, "webView keyEvent:" + keyEvent);
                    loadUrl(keyEvent);
                    consumed = true;
                }
                return consumed;
            }
        });

        initCookie();
    }

    /**
     * Opens the URL chosen in setup(); before setup() mIndexUrl is null.
     */
    public void load() {
        LogUtil.debug(TAG, "will load:" + mIndexUrl);
        loadUrl(mIndexUrl);
    }

    /**
     * Same rules as the OnKeyListener for keys delivered by a caller: close if not yet loaded, and
     * forward using keyEvent's own action and key code.
     */
    public boolean execKeyEvent(int keyCode, KeyEvent keyEvent) {
        if (!isIndexLoaded) {
            String eventID = "";
            if (mEvent != null) {
                eventID = mEvent.getEventID();
            }
            mAdWebViewHandler.sendMessage(mAdWebViewHandler.obtainMessage(MSG_CLOSE,
                    new CloseInfo(eventID, false, null)));
        }

        boolean consumed = false;
        if (!TextUtils.isEmpty(keyEventListener)) {
            String event = "javascript:" + keyEventListener + "("
                    + keyEvent.getAction() + "," + keyEvent.getKeyCode() + ")";
            LogUtil.debug(TAG, "webView execKeyEvent keyEvent:" + event);
            loadUrl(event);
            consumed = true;
        }
        return consumed;
    }

    /**
     * True from the first finished page until close().
     */
    public boolean isWebViewLoaded() {
        return isIndexLoaded;
    }

    /**
     * The listener's onAdClosed is called from close().
     */
    public void registerADEventListener(ADEventListener ADEventListener) {
        mADEventListener = ADEventListener;
    }

    /**
     * Used by close() to undo lockNumKeyBoard; sends the same broadcast as the bridge method of
     * the same name.
     */
    public void releaseNumKeyBoard() {
        LogUtil.debug(TAG, "releaseNumKeyBoard");
        Intent intent = new Intent("com.coship.logicnum.ad.allow");
        intent.putExtra("allow", false);
        getContext().sendBroadcast(intent);
    }

    /**
     * Must be the layout actually added to the WindowManager, because close() removes this layout
     * instead of the WebView.
     */
    public void setParentLayout(RelativeLayout layout) {
        mWebLayout = layout;
    }

    /**
     * Overrides AdService's schedule for getJson; passing null restores the fallback.
     */
    public void setSchedule(String schedule) {
        mSchedule = schedule;
    }
}
