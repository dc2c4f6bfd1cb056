/*
 * Runs a background ad scheduler for live channel playback and shows packaged HTML ads over the
 * player. Callers use the static setters and startLive, and each start command records the
 * channel; after a short delay, a live-start message on the background handler restarts the cycle
 * of fetching config, fetching that channel's schedule, and running repeated viability checks that
 * pick the event whose time window covers now. A chosen event is downloaded and unzipped into the
 * cache on the background thread, then the main-thread handler adds the ad view either into the
 * attached player layout or as a full-screen window. Close broadcasts and preference changes feed
 * back into the next check and into event reporting, and much of the scheduling state sits in
 * static fields shared with the static setters.
 */
package com.veldenia.adview;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.veldenia.ProxyEngine;
import com.veldenia.adview.config.AdConfig;
import com.veldenia.adview.util.AdCache;
import com.veldenia.adview.util.AdDownloader;
import com.veldenia.adview.util.AdEventReporter;
import com.veldenia.adview.util.CommonUtils;
import com.veldenia.adview.util.ConfigParser;
import com.veldenia.adview.callback.ViewVisibleListener;
import com.veldenia.adview.model.AdEvent;
import com.veldenia.adview.model.Channel;
import com.veldenia.adview.model.ConfigResult;
import com.veldenia.adview.model.ErrorBody;
import com.veldenia.adview.model.ScheduleResult;
import com.veldenia.adview.view.AdWebView;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.bean.KeyEventListener;
import com.veldenia.idcsdk.R;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class AdService extends Service {

    /**
     * Set just before an ad view is built and cleared by a close broadcast or a failed add; while
     * it is true, a viability check only moves on to the next event boundary.
     */
    private boolean adShowing;
    /**
     * True for the length of prepareAd on the background thread; a check that sees it retries
     * after 10 s instead of queuing a second prepare.
     */
    private boolean preparing;
    private Gson gson = new Gson();
    private ShowAdHandler mainHandler;
    private WindowManager windowManager;

    /**
     * Wall-clock millis of the latest live start, set by recordStart; openTime is counted from
     * this moment.
     */
    private long curStart;
    /**
     * The interval fields are in seconds and are multiplied by 1000 wherever they are scheduled,
     * e.g. 600 here becomes a 600000 ms delay. An applied config replaces them.
     */
    private int requestInterval = 10 * 60;
    /**
     * Seconds after curStart before an ad may open. The initial -1 makes the schedule request wait
     * 5000 ms instead, and makes isOpenTimeReached true as soon as curStart is set, since now
     * exceeds curStart minus 1000.
     */
    private int openTime = -1;
    /**
     * Seconds to wait after an ad closes before the next viability check.
     */
    private int reOpenTime = 300;
    /**
     * Passed to every ad view as its close time.
     */
    private int closeTime = 30;
    private int configInterval = 600;
    /**
     * Exclusive upper bound, in seconds, of the random delay before an ad is prepared; it must
     * stay positive because Random.nextInt rejects a bound of zero or below.
     */
    private int randomRange = 10;

    /**
     * Channel of the latest full-screen start. It is never null because onStartCommand maps a
     * missing channel to "", and it feeds the triggered-event key and each ad's Channel.
     */
    private String lastChannelId = "";
    /**
     * Taken from a close broadcast, falling back to lastChannelId, and cleared on a channel
     * switch.
     */
    private String timeOutEventId = "";

    /**
     * Seeded in onCreate from CommonUtils.getMacValue, so the sequence of random delays repeats
     * for the same seed.
     */
    private Random random;
    /**
     * Resource URL from the last applied config; getResUrl returns it only when it starts with
     * "http:".
     */
    private static String resUrl = "";
    private String scheduleUrl;
    private WindowManager.LayoutParams layoutParams;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private AdCache cache;
    /**
     * Replaced in onCreate by the app cache directory; requestConfig and requestSchedule look for
     * their local JSON files under it.
     */
    private static String cacheRoot = "/sdcard/";
    /**
     * Kept statically so closeAdView can broadcast without an instance; it stays null until
     * onCreate passes its guard.
     */
    private static Context appContext;
    /**
     * Static so that clearSchedule and closeAdView can cancel its messages; it is bound to
     * bgThread's looper.
     */
    private static ServiceHandler serviceHandler;
    /**
     * One background thread shared by every service instance; all network, file and scheduling
     * work runs on it.
     */
    private static HandlerThread bgThread = new HandlerThread("ServiceBGHandler");
    /**
     * Set from outside through setPageStarted; until it is true, schedule requests retry every 3 s
     * and viability checks every 10 s.
     */
    private static boolean pageStarted = false;
    /**
     * Set through setAreaValid; without it, schedule requests retry every 10 s.
     */
    private static boolean areaValid = false;
    private boolean configLoaded;
    private boolean scheduleLoaded;
    /**
     * Keys of the "ad" preferences. An event counts as already shown when its key is in this set,
     * and initPrefs rebuilds it.
     */
    private Set<String> eventIds;
    /**
     * Set through setLiveInTop; when false, an ad is neither queued nor shown.
     */
    private static boolean liveInTop;
    private static ViewVisibleListener visibleListener;

    /**
     * Events from the last accepted schedule response; null after clearSchedule or a
     * non-full-screen start.
     */
    private static List<AdEvent> scheduleEvents;
    /**
     * Raw JSON of the last config response, read and written only through the synchronized static
     * accessors.
     */
    private static String configJson;
    private static String scheduleJson;
    /**
     * Created lazily by addKeyListener and not synchronized.
     */
    private static List<KeyEventListener> keyListeners;

    /**
     * The parent given to attachToView; the previous liveView is removed from it before a new one
     * is added.
     */
    private static ViewGroup parentView;
    /**
     * When set, ad views are added into this layout instead of as a system window.
     */
    private static ViewGroup playerView;
    private static ViewGroup liveView;


    /**
     * handles request and local process
     */
    private class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.debug(TAG, "handleMessage what start : " + msg.what);
            // Runs on bgThread, so the downloads and unzips it triggers never block the main
            // thread. The removeMessages call placed before each resend keeps a single queued copy
            // of that message.
            switch (msg.what) {
                case MSG_REQUEST_SCHEDULE: {
                    if (pageStarted) {
                        if (areaValid && AdConfig.isReady(AdService.this)) {
                            // The delay is openTime seconds when positive, e.g. 5 gives 5000 ms,
                            // and 5000 ms otherwise.
                            LogUtil.debug(TAG, "request schedule delay:" + (openTime > 0 ? openTime * 1000 : 5000));
                            // The request runs from a posted Runnable rather than a message. On
                            // success the next request is queued after requestInterval; on failure
                            // requestSchedule has already queued its own retry, so the viability
                            // check is sent in both cases.
                            this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int res = requestSchedule();
                                    sendCheckAdViabilityMsg();
                                    if (res == 0) {
                                        ServiceHandler.this.removeMessages(MSG_REQUEST_SCHEDULE);
                                        ServiceHandler.this.sendEmptyMessageDelayed(MSG_REQUEST_SCHEDULE, requestInterval * 1000);
                                    }
                                }
                            }, openTime > 0 ? openTime * 1000 : 5000);
                        } else {
                            // Area info or server parameters are not ready yet, so it polls again
                            // in 10 s.
                            LogUtil.debug(TAG, "request schedule delay 10s");
                            removeMessages(MSG_REQUEST_SCHEDULE);
                            sendEmptyMessageDelayed(MSG_REQUEST_SCHEDULE, 10 * 1000);
                        }
                    } else {//page not ready for now,delay 3s and test again
                        LogUtil.debug(TAG, "page not start, schedule delay 3s");
                        removeMessages(MSG_REQUEST_SCHEDULE);
                        sendEmptyMessageDelayed(MSG_REQUEST_SCHEDULE, 3000);
                    }

                    break;
                }

                case MSG_REQUEST_CONFIG: {
                    // On failure requestConfig has already queued a retry after configInterval, so
                    // only the success path reschedules here. A check follows either way because
                    // new config values change open and close times.
                    if (AdConfig.isReady(AdService.this)) {
                        int res = requestConfig();
                        if (res == 0) {
                            LogUtil.debug(TAG, "request config success");
                            removeMessages(MSG_REQUEST_CONFIG);
                            sendEmptyMessageDelayed(MSG_REQUEST_CONFIG, configInterval * 1000);
                        } else {
                            LogUtil.error(TAG, "request config faile");
                        }
                        sendCheckAdViabilityMsg();
                    } else {//parameters not ready, delay and retry
                        removeMessages(MSG_REQUEST_CONFIG);
                        sendEmptyMessageDelayed(MSG_REQUEST_CONFIG, 10000);
                    }
                    break;
                }

                case MSG_REPORT_EVENT: {
                    // Afterwards the key set is rebuilt from what the preferences hold now.
                    AdEventReporter.report(AdService.this);
                    //reload the recorded event keys
                    initPrefs();
                    break;
                }

                case MSG_CHECK_AD_VIABILITY: {
                    LogUtil.debug(TAG, "checkAdViability");
                    checkAdViability();
                    break;
                }

                case MSG_PREPARE_AD: {
                    // A newer prepare replaces any pending one, and a show already queued on the
                    // main handler is dropped so that only this event can appear.
                    removeMessages(MSG_PREPARE_AD);
                    removeMessages(7);
                    mainHandler.removeMessages(MSG_SHOW_AD);
                    AdEvent adEvent = (AdEvent) msg.obj;
                    // An event with a package path, or with no index page, goes through download
                    // and unzip; an event with only an index page is shown directly.
                    if (!TextUtils.isEmpty(adEvent.getPath()) || TextUtils.isEmpty(adEvent.getIndexPage())) {
                        // lastChannelId is captured now so that prepareAd can tell whether the
                        // channel changed during its download.
                        prepareAd(adEvent, lastChannelId);

                    } else {
                        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SHOW_AD, adEvent));
                    }
                    break;
                }

                case MSG_LIVE_START: {
                    LogUtil.debug(TAG, "live start");
                    // Pending work from the previous channel is cancelled; recordStart then resets
                    // curStart and rebuilds scheduleUrl before the schedule request reads it.
                    removeMessages(MSG_PREPARE_AD);
                    removeMessages(MSG_SHOW_AD);
                    removeMessages(MSG_REQUEST_SCHEDULE);
                    removeMessages(MSG_CHECK_AD_VIABILITY);

                    //每次进入直播频道都重新记录开始时间，并再次请求schedule
                    recordStart();
                    sendCheckAdViabilityMsg();
                    sendEmptyMessage(MSG_REQUEST_SCHEDULE);
                    break;
                }
                default: {
                    LogUtil.error(TAG, "unknown msg");
                    break;
                }
            }

            LogUtil.debug(TAG, "handleMessage what end : " + msg.what);
        }
    }


    /**
     * handles view process
     */
    private final class ShowAdHandler extends Handler {
        /**
         * Bound to the main looper, because views and windows must be added on the UI thread.
         */
        ShowAdHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_AD: {
                    // Any other queued show is dropped, so only this event's view is added.
                    removeMessages(MSG_SHOW_AD);
                    addAdView((AdEvent) msg.obj);
                    break;
                }

                default: {
                    LogUtil.error(TAG, "unknown msg");
                    break;
                }
            }
        }
    }

    private static final String TAG = "AdService";

    /**
     * Message codes for the two handlers: show messages go to mainHandler and all the others go to
     * serviceHandler.
     */
    private static final int MSG_REQUEST_SCHEDULE = 0x2;
    private static final int MSG_REQUEST_CONFIG = 0x1;
    private static final int MSG_CHECK_AD_VIABILITY = 0x3;
    private static final int MSG_SHOW_AD = 0x6;
    private static final int MSG_PREPARE_AD = 0x8;
    private static final int MSG_LIVE_START = 0x0;

    private static final int MSG_REPORT_EVENT = 0x4;

    static {
        // Started when the class loads so that initHandlers can take its looper;
        // HandlerThread.getLooper waits until the looper exists.
        bgThread.start();
    }

    /**
     * Close广播
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug(TAG, "close action:" + action);
            // A close from the ad view re-arms the checks after reOpenTime, e.g. 180 s gives a
            // 180000 ms delay.
            if ("com.shike.ad.close".equals(action)) {
                adShowing = false;

                timeOutEventId = intent.getStringExtra("eventId");
                LogUtil.debug(TAG, "close mTimeOutEventId:" + timeOutEventId);

                if (!TextUtils.isEmpty(timeOutEventId)) {
                    sendCheckViabilityDelayed(reOpenTime * 1000);
                } else {
                    LogUtil.debug(TAG, "close ad id:" + lastChannelId);
                    // When the broadcast carries no event id, the channel id is recorded instead.
                    timeOutEventId = lastChannelId;
                    sendCheckViabilityDelayed(reOpenTime * 1000);
                }

                // On an error close, the pending check is replaced by a full live restart after
                // requestInterval, which also fetches the schedule again.
                if(intent.getBooleanExtra("isError", false)){
                    serviceHandler.removeMessages(MSG_CHECK_AD_VIABILITY);
                    serviceHandler.removeMessages(MSG_LIVE_START);
                    serviceHandler.sendEmptyMessageDelayed(MSG_LIVE_START, requestInterval * 1000);
                    ErrorBody body = intent.getParcelableExtra("errorBody");
                    if(body != null) {
                           LogUtil.error(TAG, "ad error:" + body.errorCode + "," + body.description + "," + body.failingUrl);
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // If the engine context is missing, nothing is initialised and mainHandler stays null;
        // onStartCommand then calls onCreate again on the next start.
        super.onCreate();
        //SDK general parameter not ready,do not start service
        if(ProxyEngine.getContext() == null){
            return;
        }

        appContext = getApplicationContext();
        random = new Random(CommonUtils.getMacValue(this));
        cacheRoot = getCacheDir().getAbsolutePath();
        // Ad packages are cached under the "ad" folder of the cache directory.
        cache = new AdCache(new File(cacheRoot, "ad/"),
                5242880L, 150, 2592000L);

        LogUtil.debug(TAG, "onCreate,file root:" + cacheRoot);
        String windowService = Context.WINDOW_SERVICE;
        windowManager = (WindowManager) getApplicationContext().getSystemService(windowService);
        layoutParams = new WindowManager.LayoutParams();
        // Full-screen, translucent parameters that are reused both for a system-alert window and
        // for adding into playerView.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The receiver and the preference keys are set up before the handlers, because the first
        // config request queued in initHandlers can lead to checks that read eventIds.
        registerCloseReceiver();
        initPrefListener();
        initHandlers();
    }

    /**
     * 初始化HANDLER
     */
    private void initHandlers() {
        mainHandler = new ShowAdHandler(getMainLooper());
        serviceHandler = new ServiceHandler(bgThread.getLooper());
        // Starts the config loop; schedule requests and ad display wait for start commands.
        serviceHandler.sendEmptyMessage(MSG_REQUEST_CONFIG);
    }

    private void initPrefListener() {
        initPrefs();
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only event keys are added here, but the count also includes every key that
                // initPrefs loaded. Once the set holds more than 100 entries, each further change
                // queues a report, which rebuilds the set.
                if (key.startsWith("event_")) {
                    eventIds.add(key);
                }
                if (eventIds.size() > 100) {
                    serviceHandler.sendEmptyMessage(MSG_REPORT_EVENT);
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    private void initPrefs() {
        // Replaces eventIds with a fresh set holding every key in the "ad" preferences.
        prefs = getSharedPreferences("ad", MODE_PRIVATE);
        eventIds = new HashSet<>();
        eventIds.addAll(prefs.getAll().keySet());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped, but bgThread keeps running because it is static and
        // shared.
        unregisterReceiver(closeReceiver);
        if (prefs != null && prefListener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        }
        if (serviceHandler != null) {
            serviceHandler.removeCallbacksAndMessages(null);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    private void registerCloseReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.shike.ad.close");
        registerReceiver(closeReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //SDK general parameter not ready,do not start service
        if(ProxyEngine.getContext() == null){
            return START_NOT_STICKY;
        }
        if (mainHandler == null) {
            // Covers a service whose onCreate returned early at the guard.
            onCreate();
        }

        boolean isFullScreen = true;
        String channelId = "";
        if (intent == null) {
            LogUtil.error(TAG, "null intent");
        } else {
            // Defaults to full screen when the extra is absent.
            isFullScreen = intent.getBooleanExtra("fullScreen",true);
            channelId = intent.getStringExtra("channelId");
            String programName = intent.getStringExtra("programName");

            if (channelId == null) {
                channelId = "";
            }
            LogUtil.debug(TAG, "onStartCommand,channelId:" + channelId + "; isFullScreen : " + isFullScreen);
            handleAdAction(isFullScreen, channelId, programName);
        }
        return START_NOT_STICKY;
    }


    /**
     * Replaces any pending or delayed check with one that runs next.
     */
    private void sendCheckAdViabilityMsg() {
        LogUtil.debug(TAG, "sendCheckAdViabilityMsg");
        serviceHandler.removeMessages(MSG_CHECK_AD_VIABILITY);
        serviceHandler.sendEmptyMessage(MSG_CHECK_AD_VIABILITY);
    }

    private void sendCheckViabilityDelayed(long delay) {
        // send MSG_CHECK_AD_VIABILITY
        serviceHandler.removeMessages(MSG_CHECK_AD_VIABILITY);
        boolean res = serviceHandler.sendEmptyMessageDelayed(MSG_CHECK_AD_VIABILITY, delay);
        LogUtil.debug(TAG, "sendCheckAdViabilityDelayedMsg:" + delay + "; status : " + res);
    }

    private void sendCheckViabilityAtTime(long time) {
        // send MSG_CHECK_AD_VIABILITY
        LogUtil.debug(TAG, "sendCheckAdViabilityAtTimeMsg:" + time + "," + (time - System.currentTimeMillis()) / 1000);
        serviceHandler.removeMessages(MSG_CHECK_AD_VIABILITY);
        // A time already past gives a negative delay, which Handler treats as zero, so the check
        // runs at once.
        serviceHandler.sendEmptyMessageDelayed(MSG_CHECK_AD_VIABILITY, time - System.currentTimeMillis());
    }


    public static void attachToView(Context context, ViewGroup parent) {
        try{
            LogUtil.debug(TAG, "attachToView ");
            // Only one live view is kept: the previous one is detached before a new layout is
            // inflated. Any error in attaching is logged and swallowed.
            if (parentView != null && liveView != null) {
                try {
                    parentView.removeView(liveView);
                } catch (Exception e) {
                }
            }

            RelativeLayout rootViewLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.jdplive_layout, null);
            liveView = (ViewGroup) rootViewLayout.findViewById(R.id.jdpliveView);
            playerView = (ViewGroup) rootViewLayout.findViewById(R.id.playerView);
            parent.addView(liveView);
            parentView = parent;
            LogUtil.debug(TAG, "attachToView rootViewLayout: " + liveView);
        }catch(Exception e){
            Log.e(TAG, "addview:"+e.getMessage());
        }
    }

    public static void addKeyListener(Context context, KeyEventListener l){
        if(keyListeners == null){
            keyListeners = new ArrayList<>();
        }
        keyListeners.add(l);
    }



    public static synchronized String getConfigJson() {
        return configJson;
    }

    /**
     * 开始直播，也是广告服务的启动入口
     *
     * @param context 上下文应是全局实例
     * @param isFullScreen
     * @param channelId
     */
    public static void startLive(Context context, boolean isFullScreen, String channelId, String programName) {
        // Extras read back by onStartCommand; when the service is already running, a start only
        // delivers another command.
        Intent intent = new Intent(context, AdService.class);
        intent.putExtra("fullScreen", isFullScreen);
        intent.putExtra("channelId", channelId);
        intent.putExtra("programName", programName);
        context.startService(intent);
    }

    public static void setVisibleListener(ViewVisibleListener l) {
        visibleListener = l;
    }

    private void addAdView(AdEvent ad) {
        // Re-checked on the main thread, because page and top state may have changed since the
        // prepare was queued.
        if(!pageStarted || !isLiveInTop() || ad == null){
            LogUtil.debug(TAG, "pageStart:" + pageStarted + ",liveInTop:" + isLiveInTop());
            return;
        }

        AdWebView adView = null;

        try {
            // The listener hears onShow only for events whose notice is 0.
            if(getVisibleListener() != null && ad.getNotice() == 0) {
                getVisibleListener().onShow();
            }

            // Set before the view exists, so checks running in the meantime do not queue another
            // ad.
            adShowing = true;
            LogUtil.debug(TAG, "addAdView path : " + ad.getPath() + "; mCloseTime : " + closeTime + "; mLastChannelId : " + lastChannelId);
            adView = new AdWebView(getApplicationContext(), ad, closeTime, new Channel(lastChannelId));

            // Third-party cookies are turned on only from Lollipop, where that CookieManager
            // method exists.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                CookieManager.getInstance().setAcceptThirdPartyCookies(adView ,  true) ;
                CookieManager.getInstance().acceptThirdPartyCookies(adView);
            }

            adView.setup();
            // The view goes inside the player layout when attachToView has run, and otherwise into
            // a full-screen system window.
            if (playerView != null) {
                playerView.addView(adView, layoutParams);
                adView.setParentLayout((RelativeLayout)playerView);
            } else {
                windowManager.addView(adView, layoutParams);
            }
            adView.load();
        } catch (Exception e) {
            LogUtil.error(TAG, "addAdView :" + e.getMessage());
            // A failure after the view was created also broadcasts a forced close, the same
            // broadcast that a channel switch sends.
            adShowing = false;
            if(adView != null){
                Intent i = new Intent("com.shike.ad.closed");
                i.putExtra("force_close_ad",true);
                appContext.sendBroadcast(i);
            }
        }
    }


    private void prepareAd(final AdEvent ad, final String channelId) {
        preparing = true;
        final File rootDir = cache.getDirectory();
        String path = ad.getPath();
        LogUtil.debug(TAG, "event path : " + path);
        // Cache names come from the path's hash, e.g. a hash of -42 gives the folder "page_42" and
        // the file "42.zip". Math.abs leaves Integer.MIN_VALUE negative, so that single hash keeps
        // its minus sign.
        final File indexFile = new File(rootDir.getPath(), "page" + "_" + Math.abs(path.hashCode()));

        // A package already unzipped for this path is reused without a download.
        if (indexFile.exists()) {
            LogUtil.debug(TAG, "destFile exists");
            // The rebuilt event points at the local index.html and has an empty index page.
            AdEvent indexAd = new AdEvent(ad.getEventID(), ad.getTitle(),
                    ad.getStartTime(), ad.getEndTime(), "file:///" + indexFile.getPath() + "/index.html",
                    ad.getParamsInfo(), ad.getPosition(), ad.getLeft(), ad.getTop(), ad.getWidth(), ad.getHeight(), "", ad.getNotice());

            // Shown only if the channel captured at dispatch is still current and live is on top.
            if (isCurrentChannel(channelId) && isLiveInTop()) {
                mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SHOW_AD, indexAd));
            } else {
                LogUtil.error(TAG, "channel change,ad cancel");
            }
        } else {
            final File destFile = new File(rootDir.getPath(), Math.abs(path.hashCode()) + ".zip");
            if (!rootDir.exists()) {
                // When the folder cannot be created, both flags are reset before returning,
                // because the reset at the end is skipped.
                if (rootDir.mkdirs()) {
                    LogUtil.debug(TAG, "mkdir");
                } else {
                    LogUtil.error(TAG, "mkdir failure");
                    adShowing = false;
                    preparing = false;
                    return;
                }
            }

            if (AdDownloader.getInstance().download(ad.getPath(), destFile.getPath())) {

                // Extracted into the same folder that the exists check tests, so the next request
                // for this path skips the download.
                boolean unzipRes = CommonUtils.unzip(destFile, indexFile.getPath() + "/");
                LogUtil.debug(TAG, "unzip result " + unzipRes);
                if (unzipRes) {
                    AdEvent indexAd = new AdEvent(ad.getEventID(), ad.getTitle(),
                            ad.getStartTime(), ad.getEndTime(), "file:///" + indexFile.getPath() + "/index.html",
                            ad.getParamsInfo(), ad.getPosition(), ad.getLeft(), ad.getTop(), ad.getWidth(), ad.getHeight(), "", ad.getNotice());

                    if (isCurrentChannel(channelId) && isLiveInTop()) {
                        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SHOW_AD, indexAd));
                    } else {
                        LogUtil.error(TAG, "channel change,ad cancel");
                    }
                    cache.setWorking(false);
                } else {
                    LogUtil.error(TAG, "zipDecompressing error");
                    // A failed unzip waits a full requestInterval before the next check.
                    sendCheckViabilityDelayed(requestInterval * 1000);
                }
            } else {
                LogUtil.error(TAG, "download error");
                // A failed download also waits a full requestInterval before the next check.
                sendCheckViabilityDelayed(requestInterval * 1000);
            }
        }
        // Reached on every path except the mkdirs failure, which resets the flag itself.
        preparing = false;
    }

    public static synchronized void setConfigJson(String configJson) {
        AdService.configJson = configJson;
    }

    public static void setPageStarted(boolean started) {
        LogUtil.debug(TAG, "pageStart:" + started);
        pageStarted = started;
    }


    /**
     * Runs for each start command, on the main thread where onStartCommand is called.
     */
    private void handleAdAction(boolean isFullScreen, String channelId, String programName) {
        // A new command cancels any ad that is on its way to the screen.
        serviceHandler.removeMessages(MSG_PREPARE_AD);
        mainHandler.removeMessages(7);
        mainHandler.removeMessages(MSG_SHOW_AD);

        // Queues a config request only when none is already waiting in the loop.
        if (!serviceHandler.hasMessages(MSG_REQUEST_CONFIG)) {
            serviceHandler.sendEmptyMessage(MSG_REQUEST_CONFIG);
        }

        // Compared before lastChannelId is updated below, so switching to another channel
        // force-closes a showing ad.
        if (!isCurrentChannel(channelId)) {
            timeOutEventId = "";
            if (adShowing) {
                LogUtil.debug(TAG, "close adView");
                Intent i = new Intent("com.shike.ad.closed");
                i.putExtra("force_close_ad",true);
                this.sendBroadcast(i);
            }
        }
        LogUtil.debug(TAG, "handleAdAction isFullScreen : " + isFullScreen);
        if (isFullScreen) {
            lastChannelId = channelId;
            serviceHandler.removeMessages(MSG_LIVE_START);
            // Starts that come within 500 ms of each other replace one another, so only the last
            // one begins a live cycle.
            boolean res = serviceHandler.sendEmptyMessageDelayed(MSG_LIVE_START, 500);
            LogUtil.debug(TAG, "send MSG_LIVE_START message : " + res + "; mServiceHandler : " + serviceHandler);
        } else {
            // A non-full-screen start stops checks and schedule requests and drops the events;
            // isScheduleReady then stays false until a new schedule is accepted.
            serviceHandler.removeMessages(MSG_CHECK_AD_VIABILITY);
            serviceHandler.removeMessages(MSG_LIVE_START);
            serviceHandler.removeMessages(MSG_REQUEST_SCHEDULE);
            scheduleEvents = null;
            setScheduleLoaded(false);
        }
    }


    private boolean isCurrentChannel(String channelId) {
        return lastChannelId.equals(channelId);
    }

    private boolean isEventTriggered(@NonNull AdEvent ad, Channel channel) {
        // The key is "event_" followed by the event id, the start-time text and channel.get()
        // concatenated, e.g. id 12 and start text T give "event_12T" plus the channel value.
        return eventIds.contains("event_" + ad.getEventID() + ad.getStartTime() + channel.get());
    }

    public static synchronized String getScheduleJson() {
        return scheduleJson;
    }

    public static void removeKeyListener(Context context, KeyEventListener l){
        if(keyListeners != null){
            keyListeners.remove(l);
        }
    }

    public static void clearVisibleListener(ViewVisibleListener l) {
        // Clears whatever listener is set; the argument is not compared.
        visibleListener = null;
    }

    public static synchronized void setScheduleJson(String json) {
        scheduleJson = json;
    }

    public static void setAreaValid(boolean areaValid) {
        LogUtil.debug(TAG, "isAreainfoValidate:" + areaValid);
        AdService.areaValid = areaValid;
    }

    public static List<KeyEventListener> getKeyListeners() {
        return keyListeners;
    }

    public static ViewVisibleListener getVisibleListener() {
        return visibleListener;
    }

    public static void setLiveInTop(boolean inTop) {
        liveInTop = inTop;
    }

    public static void clearSchedule() {
        // Guarded because the handler exists only after a service instance has initialised.
        if(serviceHandler != null) {
            serviceHandler.removeMessages(MSG_CHECK_AD_VIABILITY);
            serviceHandler.removeMessages(MSG_LIVE_START);
        }
        if(scheduleEvents != null && scheduleEvents.size() >0){
            scheduleEvents.clear();
        }
        // scheduleLoaded is left unchanged, so with no events computeNextCheckTime falls back to
        // now plus requestInterval.
        scheduleEvents = null;
    }

    public static void closeAdView(){
        // Does nothing before the first successful onCreate.
        if (appContext != null){
            try {
                LogUtil.debug(TAG, "close adView");
                if(serviceHandler != null){
                    serviceHandler.removeMessages(MSG_REQUEST_SCHEDULE);
                }
                Intent i = new Intent("com.shike.ad.closed");
                i.putExtra("force_close_ad",true);
                appContext.sendBroadcast(i);
            }catch(Exception e){
                LogUtil.error(TAG, e.getMessage());
            }

        }
    }

    public static boolean isLiveInTop() {
        return liveInTop;
    }

    public static String getResUrl() {
        // Only a value beginning with "http:" is used; null, empty or "https:" values fall back to
        // the stored "mis_url".
        if(resUrl != null && resUrl.startsWith("http:")) {
            return resUrl;
        }else{
            //如果通过广告系统获取的地址为空或者不符合要求，则取原地址
            return PrefsUtil.getString("mis_url", "");
        }
    }

    /**
     * 获取配置
     *
     * @return 0成功，-1失败
     */
    private int requestConfig() {
        LogUtil.debug(TAG, "requestConfig");

        // A non-empty system property switches to a local adConfig.json under cacheRoot. Any read
        // or parse failure, or a ret other than "0", falls through to the network request.
        if(!TextUtils.isEmpty(CommonUtils.getSystemProperty("persist.sys.shike.sdk.PASS", ""))) {
            try{
                File cfgFile = new File(cacheRoot, "adConfig.json");
                FileReader reader = new FileReader(cfgFile);
                ConfigResult result;
                try {
                    result = JsonUtil.getInstance().fromJson(reader, ConfigResult.class);
                } finally {
                    reader.close();
                }
                if (result != null && "0".equals(result.getRet())) {
                    requestInterval = ConfigParser.parseInt(result.getConfigValue("requestInterval"), 600);
                    configInterval = ConfigParser.parseInt(result.getConfigValue("configInterval"), 3600);
                    openTime = ConfigParser.parseInt(result.getConfigValue("openTime"), 5);
                    reOpenTime = ConfigParser.parseInt(result.getConfigValue("reOpenTime"), 180);
                    closeTime = ConfigParser.parseInt(result.getConfigValue("closeTime"), 30);
                    randomRange = ConfigParser.parseInt(result.getConfigValue("randomRange"), 10);
                    resUrl = result.getConfigValue("RES_URL");
                    setConfigLoaded(true);
                    return 0;
                }
            } catch (Exception e){
                LogUtil.error(TAG, e);
            }
        }

        String json = AdDownloader.getInstance().download(AdConfig.getServerUrl());
        ConfigResult result = null;
        if(!TextUtils.isEmpty(json)){
            try {
                result = gson.fromJson(json, ConfigResult.class);
            }catch(JsonSyntaxException e){
                LogUtil.error(TAG, "requestConfig JsonSyntaxException: "+e.getMessage());
            }
        }
        // A failed fetch reschedules itself after configInterval, e.g. 600 s before any config is
        // applied gives 600000 ms; the caller only logs the -1.
        if (result == null || TextUtils.isEmpty(json)) {
            LogUtil.error(TAG, "config result error");
            //retry after the config interval
            serviceHandler.removeMessages(MSG_REQUEST_CONFIG);
            LogUtil.debug(TAG, "MSG_REQUEST_CONFIG_DELAYED " + configInterval * 1000);
            serviceHandler.sendEmptyMessageDelayed(MSG_REQUEST_CONFIG, configInterval * 1000);
            return -1;
        }

        // The raw JSON is stored even when ret is not "0"; settings are applied only for "0", yet
        // 0 is returned either way, so the caller schedules the next request.
        setConfigJson(json);
        if (result != null) {
            if ("0".equals(result.getRet())) {
                requestInterval = ConfigParser.parseInt(result.getConfigValue("requestInterval"), 600);
                configInterval = ConfigParser.parseInt(result.getConfigValue("configInterval"), 3600);
                openTime = ConfigParser.parseInt(result.getConfigValue("openTime"), 5);
                reOpenTime = ConfigParser.parseInt(result.getConfigValue("reOpenTime"), 180);
                closeTime = ConfigParser.parseInt(result.getConfigValue("closeTime"), 30);
                randomRange = ConfigParser.parseInt(result.getConfigValue("randomRange"), 10);
                resUrl = result.getConfigValue("RES_URL");
                setConfigLoaded(true);
            }
        }
        return 0;
    }

    /**
     * 获取schedule
     *
     * @return 0成功，-1失败
     */
    private int requestSchedule() {

        // Same local override using adEventList.json; here a parsed file returns 0 even when its
        // ret is not "0", which keeps the previous events.
        if(!TextUtils.isEmpty(CommonUtils.getSystemProperty("persist.sys.shike.sdk.PASS", ""))) {
            try{
                File cfgFile = new File(cacheRoot, "adEventList.json");
                FileReader reader = new FileReader(cfgFile);
                ScheduleResult result;
                try {
                    result = gson.fromJson(reader, ScheduleResult.class);
                } finally {
                    reader.close();
                }
                if ("0".equals(result.getRet())) {
                    scheduleEvents = result.getResult();
                    setScheduleLoaded(true);
                }
                return 0;
            } catch (Exception e){
                LogUtil.error(TAG, e);
            }
        }

        // scheduleUrl is set by recordStart, so a network request relies on a live start having
        // run first.
        String json = AdDownloader.getInstance().download(scheduleUrl);
        LogUtil.debug(TAG, "getScheduleUrl:" + scheduleUrl);
        ScheduleResult result = null;
        if(!TextUtils.isEmpty(json)){
            try {
                result = gson.fromJson(json, ScheduleResult.class);
            }catch(JsonSyntaxException e){
                LogUtil.error(TAG, "JsonSyntaxException:"+e.getMessage());
            }
        }
        if (result == null) {
            LogUtil.error(TAG, "schedule result error");
            //retry after the request interval
            serviceHandler.removeMessages(MSG_REQUEST_SCHEDULE);
            LogUtil.debug(TAG, "MSG_REQUEST_SCHEDULE_DELAYED " + requestInterval * 1000);
            serviceHandler.sendEmptyMessageDelayed(MSG_REQUEST_SCHEDULE, requestInterval * 1000);
            return -1;
        }
        setScheduleJson(json);
        // A ret other than "0" keeps the old events and loaded flag but still returns 0, so the
        // caller queues the next request after requestInterval.
        if ("0".equals(result.getRet())) {
            scheduleEvents = result.getResult();
            setScheduleLoaded(true);
        } else {
            LogUtil.error(TAG, "ret is not 0");
        }
        return 0;
    }


    /**
     * 依次判断当前配置、展示可行性
     * 若事件可进行，且轮到可进行事件，且可行，则发送MSG_PREPARE_AD
     * 若当前事件已触发、或、不可打开，则计算下个开始事件，否则直接进行下一次检测
     * 设定检测频率不超过配置请求时间间隔
     */
    private void checkAdViability() {

        //此时处于BOOT期间
        if (!pageStarted) {
            // Each failed precondition retries after its own delay, and only one check is ever
            // pending because every send replaces the last.
            LogUtil.debug(TAG, "page is not start");
            //delay 10s
            sendCheckViabilityDelayed(10 * 1000);
        } else if (!AdConfig.isReady(this)) {//check parameters
            LogUtil.debug(TAG, "server url do not get");
            //delay 10s
            sendCheckViabilityDelayed(10 * 1000);
        } else if (!isConfigReady()) { //not yet get config
            LogUtil.debug(TAG, "config  do not get");
            //check ad viability after a delay of 1 min
            sendCheckViabilityDelayed(1 * 60 * 1000);
        } else if (!isScheduleReady()) {
            LogUtil.debug(TAG, "not get schedule");
            //delay 10s
            sendCheckViabilityDelayed(10 * 1000);
        } else {
            //get proper event
            AdEvent curEvent = getCurScheduleEvent();
            LogUtil.debug(TAG, "Event" + curEvent);
            // With no event covering now, the next check is set for the nearest upcoming start.
            if (curEvent == null) {
                LogUtil.debug(TAG, "not has proper event");
                //send MSG_CHECK_AD_VIABILITY at next ad item
                //指定下次check时间
                scheduleNextCheck();
            } else {
                if (adShowing) {
                    LogUtil.debug(TAG, "adView is already show");
                    scheduleNextCheck();
                } else if (preparing) {
                    LogUtil.debug(TAG, "ad zip is in ready");
                    //check again in 10 seconds
                    sendCheckViabilityDelayed(10 * 1000);
                } else if (!isOpenTimeReached()) {
                    // Before the open time, the check waits exactly until curStart plus openTime.
                    LogUtil.debug(TAG, "opentime not in");
                    //send MSG_CHECK_AD_VIABILITY after a delay period
                    sendCheckDelayed();
                } else {
                    boolean curEventTriggered = isEventTriggered(curEvent, new Channel(lastChannelId));
                    LogUtil.debug(TAG, "curEventTriggered:" + curEventTriggered);
                    if (curEventTriggered) {
                        LogUtil.debug(TAG, "curEvent already Triggered");
                        // Already shown on this channel, so the check waits for the next event
                        // start.
                        scheduleNextCheck();
                    } else {
                        if (!isLiveInTop()) {
                            // Returns without queuing another check; checking resumes when a live
                            // start, a close broadcast, or a config or schedule request sends one.
                            LogUtil.debug(TAG, "live is not the top view");
                            return;
                        }
                        //send open adview msg
                        LogUtil.debug(TAG, "startAdView");
                        // randomRange 10 gives a delay of 0 to 9 whole seconds, i.e. 0 to 9000 ms.
                        int delay = random.nextInt(randomRange) * 1000;
                        LogUtil.debug(TAG, "delayTime:" + delay);
                        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(MSG_PREPARE_AD, curEvent), delay);
                        // The next check waits for the next event start, or for requestInterval
                        // when there is none.
                        scheduleNextCheck();
                    }
                }
            }
        }
    }

    private void sendCheckDelayed() {
        long now = System.currentTimeMillis();
        LogUtil.debug(TAG, "check delay :" + ((curStart - now) + (openTime * 1000)));
        // For example, with curStart 2 s ago and openTime 5, the delay is 3000 ms.
        sendCheckViabilityDelayed((curStart - now) + (openTime * 1000));
    }


    private void scheduleNextCheck() {
        long nextTime = computeNextCheckTime();
        sendCheckViabilityAtTime(nextTime);
    }

    private long computeNextCheckTime() {
        // Returns the earliest start at or after now, with ties keeping list order; starts at
        // now+30 s and now+90 s give now+30 s. With no upcoming or parseable start, the result is
        // now plus requestInterval.
        long now = System.currentTimeMillis();
        long tmp = Long.MAX_VALUE;
        long resultTime = now + requestInterval * 1000;
        Date nowDate = new Date(now);
        Date startDate;
        if (scheduleEvents != null) {
            for (AdEvent event : scheduleEvents) {
                startDate = ConfigParser.parseDate(event.getStartTime());
                if (startDate != null && !nowDate.after(startDate)) {
                    long temp = startDate.getTime() - nowDate.getTime();
                    if (tmp - temp > 0) {
                        tmp = temp;
                        resultTime = startDate.getTime();
                    }
                }
            }
        }
        return resultTime;
    }

    /**
     * find proper event for now show
     *
     * @return event
     */
    private AdEvent getCurScheduleEvent() {
        // Returns the first event in list order whose window strictly contains now. An event
        // starting exactly now is skipped here, but computeNextCheckTime returns that start, so
        // the next check runs at once.
        Date nowDate = new Date(System.currentTimeMillis());
        LogUtil.debug(TAG, "getCurScheduleEvent:" + nowDate);
        Date end;
        Date start;
        if (scheduleEvents != null) {
            for (AdEvent event : scheduleEvents) {
                LogUtil.debug(TAG, "event:" + new Gson().toJson(event));
                start = ConfigParser.parseDate(event.getStartTime());
                end = ConfigParser.parseDate(event.getEndTime());
                LogUtil.debug(TAG, "getCurScheduleEvent s:" + start);
                LogUtil.debug(TAG, "getCurScheduleEvent e:" + end);
                if (start != null && end != null &&
                        nowDate.after(start) && nowDate.before(end)) {
                    return event;
                }
            }
        }
        return null;
    }


    /**
     * 判断打开时间到了没有
     *
     * @return 是否到了打开时间
     */
    private boolean isOpenTimeReached() {
        long now = System.currentTimeMillis();
        // True once now is past curStart plus openTime seconds; for example, openTime 5 needs more
        // than 5000 ms since the live start.
        return (now - (curStart + (openTime * 1000))) > 0;
    }

    private void recordStart() {
        curStart = System.currentTimeMillis();
        LogUtil.debug(TAG, "curStart:" + curStart);
        // Built from lastChannelId, which handleAdAction updates before it queues the live start.
        scheduleUrl = AdConfig.buildScheduleUrl(this, lastChannelId);
    }


    public void setConfigLoaded(boolean b) {
        configLoaded = b;
    }

    public void setScheduleLoaded(boolean b) {
        scheduleLoaded = b;
    }

    public boolean isConfigReady() {
        // The same property that enables the local JSON files makes both readiness checks pass.
        if(!TextUtils.isEmpty(CommonUtils.getSystemProperty("persist.sys.shike.sdk.PASS", ""))) {
            return true;
        }
        return configLoaded;
    }

    public boolean isScheduleReady() {
        if(!TextUtils.isEmpty(CommonUtils.getSystemProperty("persist.sys.shike.sdk.PASS", ""))) {
            return true;
        }
        return scheduleLoaded;
    }



}
