/*
 * Serves as the single entry point a TV player app calls for ads, key handling and viewing
 * statistics. The first call that brings a context does one-time setup: it builds the ad facade,
 * starts the local TV server and the background threads, and starts polling the IP address on a
 * worker thread. Channel switches, pauses and resumes send messages to a main-thread handler. That
 * handler keeps one live-viewing record in preferences under "event_live", extends it on a timer
 * and reports it at the next switch, while a second timer reports elapsed viewing time. Exit
 * events are saved on pause and reported on the next resume.
 */
package com.veldenia;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldenia.ad.AdFacade;
import com.veldenia.ad.VMatchPlayer;
import com.veldenia.adview.AdService;
import com.veldenia.adview.CommonAdView;
import com.veldenia.adview.config.AdConfig;
import com.veldenia.adview.callback.ADEventListener;
import com.veldenia.adview.callback.ViewVisibleListener;
import com.veldenia.adview.view.SplashEvtAdView;
import com.veldenia.adview.view.WebViewManager;
import com.veldenia.base.AppUrl;
import com.veldenia.base.util.AmCommandUtil;
import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.NetUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.bean.ChannelInfo;
import com.veldenia.bean.ExitContent;
import com.veldenia.bean.InputPageEvent;
import com.veldenia.bean.KeyEventListener;
import com.veldenia.bean.SwitchTVContent;
import com.veldenia.config.SdkConfig;
import com.veldenia.config.util.AppUtil;
import com.veldenia.nmagent.PostBoxInfoThread;
import com.veldenia.nmagent.ProxyRunThread;
import com.veldenia.statistics.json.Event;
import com.veldenia.util.StatisticsUtil;
import com.veldenia.webserver.ControlManager;
import com.veldenia.webserver.HeartbeatServer;
import com.veldenia.webserver.TVServer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyEngine {

    private static final String TAG = "ProxyEngine";

    /**
     * Timing values are in seconds and are multiplied by UNIT-free literal 1000 where they become
     * handler delays. They are static, so the setters near the end of the class change them for
     * the single shared instance and accept only values of 60 or more.
     */
    private static int MIN_LIVE_RECORD_TIME = 60;
    /**
     * Period, in seconds, at which the cached live record's duration is extended. With the
     * default, a record stored at 60 seconds later reads 240, then 420.
     */
    private static int LIVE_RECORDE_INTERVAL_TIME = 180;
    /**
     * Period, in seconds, of the repeating on-time report. Each report schedules the next one with
     * this many seconds added: 60, then 360, then 660 with the default.
     */
    private static int intervalOnTime = 300;

    public static Map<String,String> webViewCache = new HashMap<String,String>(10);
    private static final int MSG_SWITCH = 1;
    private static final int MSG_RECORDE = 2;
    private static final int MSG_PAUSE = 3;
    private static final int MSG_REPORTONTIME = 4;
    private static final int UNIT_SECONDS = 1000;

    /**
     * Application context, set by onInit on every call and by setContext. It stays null until one
     * of them runs, so getContext can return null early on.
     */
    private static Context ctx;

    /**
     * Worker thread whose looper backs mWorkHandler. It is started once in the constructor and is
     * only used for the IP polling runnable in the shown code.
     */
    private static HandlerThread mHandlerThread;

    private static HeartbeatServer mHeartbeatServer;
    private static TVServer mTVServer;

    /**
     * Eagerly created singleton. Construction only starts the worker thread; everything else waits
     * until onInit is called with a context.
     */
    private static ProxyEngine ourInstance = new ProxyEngine();

    private PostBoxInfoThread postBoxinfoThread = new PostBoxInfoThread();
    private ProxyRunThread xmppServer = new ProxyRunThread();

    /**
     * Last page name taken from a page event in setAdPageStart. It is stamped into the first live
     * record and into the saved exit event.
     */
    private String lastPageName = "player";
    public static final String TVLIVE_REMOTE_PACKAGENAME = "com.shike.tvliveremote";
    private static final String TVLIVE_REMOTE_SERVICE = "com.shike.tvliveremote.TVLiveService";
    /**
     * Channel and program from the most recent onSwitchTV, passed to saveExit on pause.
     */
    private String lastChannelId = "";
    private String lastProgramName = "";
    private AdFacade mTsAdView;

    public static Context getContext() {
        if (ctx == null) {
        }

        return ctx;
    }

    /**
     * Any exception while starting the worker thread is swallowed, which would leave mWorkHandler
     * null and make the first use of it in listenNetworkChange throw inside init's catch block.
     */
    private ProxyEngine() {
        try {
            mHandlerThread = new HandlerThread("SDK Worker");
            mHandlerThread.start();
            mWorkHandler = new Handler(mHandlerThread.getLooper());
        } catch (Exception ignored) {
        }
    }

    public static ProxyEngine getInstance() {
        return ourInstance;
    }

    /**
     * Uptime in milliseconds at the last onResume. onPause subtracts it to get how long the player
     * was in the foreground.
     */
    private long startTime = 0;
    /**
     * Uptime in milliseconds when the current channel started playing, or 0 when no switch has
     * happened since the last pause. onSwitchTV uses it to work out how long the previous channel
     * was watched.
     */
    private long channelStartTime = 0;
    private ChannelInfo channelInfo;

    /**
     * Runs once, through onInit, which sets mHasInit before calling here, so a failure partway
     * through is logged but never retried. The ad facade is built in its own try, so when it fails
     * the rest of setup still runs and every later mTsAdView check simply skips the facade.
     */
    private void init(Context context) {
        if (context == null) {
            throw new NullPointerException("context can't be null");
        }

        try {
            LogUtil.debug(TAG, "init");
            try {
                mTsAdView = new AdFacade(context);
            }catch (Exception e){
                e.printStackTrace();
            }
            // The IP poll runs on the worker thread, so it does not block the caller.
            listenNetworkChange();
            ctx = context.getApplicationContext();

            startServer();

            AppUrl.init(context);
            LogUtil.debug(TAG, "postBoxThread:" + postBoxinfoThread.isAlive() + "," + postBoxinfoThread.getState());
            // Both threads are fields created with the instance, and start is only called when
            // they are not currently running.
            if (!postBoxinfoThread.isAlive()) {
                postBoxinfoThread.start();
            }

            LogUtil.debug(TAG, "xmppServer.isAlive() " + xmppServer.isAlive());
            if (!xmppServer.isAlive()) {
                xmppServer.start();
            }

            StatisticsUtil.initStatistics(context, "http://iepg.example:8088/iepg");
            StatisticsUtil.triggerReport(context);
            // The channel record starts as paused and is filled in by onSwitchTV. Until init has
            // run it is null.
            channelInfo = new ChannelInfo();
            channelInfo.setStatus("pause");
            // Area info is marked valid one minute after setup, posted on the main-thread handler.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setAreaInfoValidate(true);
                }
            }, 60 * 1000);

            prepare();
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

    private String ipAddr = "0.0.0.0";
    // Checks the local IP address every 30 seconds on the worker thread
    private Runnable checkNetworkRunnable = new Runnable() {
        @Override
        public void run() {
            String ip = NetUtil.getIpAddress();
            if (!TextUtils.isEmpty(ip)) {
                if (!ip.equals("0.0.0.0")) {
                    if (!ip.equals(ipAddr)) {
                        SdkConfig.sdkName = ip;
                    }
                }
            }

            ipAddr = ip;
            // Removing pending copies before reposting keeps exactly one poll queued, 30 seconds
            // apart, even if listenNetworkChange has also posted one.
            mWorkHandler.removeCallbacks(checkNetworkRunnable);
            mWorkHandler.postDelayed(checkNetworkRunnable, 30 * 1000);
        }
    };
    /**
     * Clears any queued poll and runs one at once. From then on the runnable reschedules itself.
     */
    private void listenNetworkChange() {

        mWorkHandler.removeCallbacks(checkNetworkRunnable);
        mWorkHandler.post(checkNetworkRunnable);
    }

    private void prepare() {
    }

    public static void setContext(Context context) {
        ctx = context;
    }

    /**
     * The TV server is created once with the SDK code and started only when it is not already
     * running.
     */
    private static void startServer() {
        if (mTVServer == null) {
            mTVServer = new TVServer(SdkConfig.sdkCode);
        }

        if (!mTVServer.isAlive()) {
            LogUtil.debug(TAG, "start TVServer");
            mTVServer.start();
        }
    }

	/**
	 * Runs on the main looper, so every step that reads or writes the "event_live" preference
	 * happens on one thread in message order. Each case catches its own exceptions. In the first
	 * three cases a failure also deletes the cached record, so a corrupt entry cannot break later
	 * messages.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SWITCH:
                    try {
                        // The record cached by the previous channel's timer, or empty if none was
                        // stored yet.
                        String liveJsonString = PrefsUtil.getString("event_live", "");

                        Event<SwitchTVContent> event = (Event<SwitchTVContent>) msg.obj;
                        if (event != null) {


                            SwitchTVContent timeshiftContent = event.getContent();
                            if (timeshiftContent != null) {
                                // Report the previously cached live record before starting a new one
                                if (!TextUtils.isEmpty(liveJsonString)) {
                                    Type type = new TypeToken<Event<SwitchTVContent>>() {
                                    }.getType();
                                    Event<SwitchTVContent> liveEvent = new Gson().fromJson(liveJsonString, type);

                                    if (liveEvent != null) {
                                        SwitchTVContent liveContent = liveEvent.getContent();
                                        if (liveContent != null) {
                                            // The cached record takes the new duration, and a
                                            // fresh timestamp, only when the previous channel was
                                            // watched at least MIN_LIVE_RECORD_TIME seconds. For
                                            // example, at the default 60, switching after 45
                                            // seconds reports the cached record with its stored
                                            // duration and time, while switching after 300 seconds
                                            // reports it as 300 seconds.
                                            if (timeshiftContent.getDurationTime() >= MIN_LIVE_RECORD_TIME) {
                                                liveContent.setDurationTime(timeshiftContent.getDurationTime());
                                                String currentTime = getStringTime();
                                                if (!TextUtils.isEmpty(currentTime)) {
                                                    liveEvent.setTime(currentTime);
                                                }
                                            }
                                            liveEvent.setContent(liveContent);
                                            StatisticsUtil.reportSwitchTvEvent(liveEvent);
                                            // The cached record is removed once reported, so each
                                            // live record is sent at most once.
                                            PrefsUtil.remove("event_live");
                                        }
                                    }
                                }


                                Message recordMessage = new Message();
                                // The new channel's content is set to the minimum duration before
                                // both delayed messages are built. Both messages carry this same
                                // object, so the first record and the first on-time report each
                                // read 60 at the default.
                                timeshiftContent.setDurationTime(MIN_LIVE_RECORD_TIME);
                                event.setContent(timeshiftContent);
                                recordMessage.what = MSG_RECORDE;
                                recordMessage.obj = event;
                                // Replacing pending messages of the same kind means only the
                                // latest channel's timers survive rapid switching.
                                handler.removeMessages(MSG_RECORDE);
                                handler.sendMessageDelayed(recordMessage, MIN_LIVE_RECORD_TIME * 1000);


                                Message reportONTimeMsg = new Message();
                                reportONTimeMsg.what = MSG_REPORTONTIME;
                                reportONTimeMsg.obj = timeshiftContent;
                                handler.removeMessages(MSG_REPORTONTIME);
                                handler.sendMessageDelayed(reportONTimeMsg, MIN_LIVE_RECORD_TIME * 1000);

                            }
                        }

                    } catch (Exception e) {
                        PrefsUtil.remove("event_live");
                        LogUtil.error(TAG, e);
                    }

                    break;

                case MSG_RECORDE:
                    try {
                        String liveJsonString = PrefsUtil.getString("event_live", "");

                        // A non-null event marks the first firing after a switch, which stores the
                        // record with the current page name. Null marks a repeat firing from
                        // sendEmptyMessageDelayed, which reloads the stored record and adds
                        // LIVE_RECORDE_INTERVAL_TIME to its duration.
                        Event<SwitchTVContent> event = (Event<SwitchTVContent>) msg.obj;
                        if (event == null) {
                            Type type = new TypeToken<Event<SwitchTVContent>>() {
                            }.getType();
                            Event<SwitchTVContent> liveEvent = new Gson().fromJson(liveJsonString, type);

                            if (liveEvent != null) {
                                SwitchTVContent liveContent = liveEvent.getContent();
                                if (liveContent != null) {
                                    liveContent.setDurationTime(liveContent.getDurationTime() + LIVE_RECORDE_INTERVAL_TIME);
                                    String currentTime = getStringTime();
                                    // When getStringTime returns an empty string because the clock
                                    // is not valid, the record is left unchanged, but the timer
                                    // still repeats below.
                                    if (!TextUtils.isEmpty(currentTime)) {
                                        liveEvent.setTime(currentTime);
                                        liveEvent.setContent(liveContent);
                                        PrefsUtil.putString("event_live", new Gson().toJson(liveEvent));
                                    }
                                }
                            }
                        } else {
                            String currentTime = getStringTime();
                            event.getContent().setPage(lastPageName);
                            if (!TextUtils.isEmpty(currentTime)) {
                                event.setTime(currentTime);
                                PrefsUtil.putString("event_live", new Gson().toJson(event));
                            }
                        }
                        handler.removeMessages(MSG_RECORDE);
                        // The repeating firing carries no object, which is what sends later runs
                        // into the reload branch above.
                        handler.sendEmptyMessageDelayed(MSG_RECORDE, LIVE_RECORDE_INTERVAL_TIME * 1000);
                    } catch (Exception e) {
                        PrefsUtil.remove("event_live");
                        LogUtil.error(TAG, e);
                    }

                    break;

                case MSG_PAUSE:
                    try {
                        // Pausing cancels all three timers, so nothing more is recorded or
                        // reported until the next switch.
                        handler.removeMessages(MSG_SWITCH);
                        handler.removeMessages(MSG_RECORDE);
                        handler.removeMessages(MSG_REPORTONTIME);
                        String liveJsonString = PrefsUtil.getString("event_live", "");

                        SwitchTVContent switchTV = (SwitchTVContent) msg.obj;
                        if (switchTV != null && !TextUtils.isEmpty(liveJsonString)) {
                            Type type = new TypeToken<Event<SwitchTVContent>>() {
                            }.getType();
                            Event<SwitchTVContent> liveEvent = new Gson().fromJson(liveJsonString, type);
                            if (liveEvent != null) {
                                SwitchTVContent liveContent = liveEvent.getContent();
                                if (liveContent != null) {
                                    // The stored duration is only ever raised, never lowered. For
                                    // example, a stored 240 becomes 250 when the pause computes
                                    // 250, and stays 240 when it computes 100.
                                    if (switchTV.getDurationTime() > liveContent.getDurationTime()) {
                                        liveContent.setDurationTime(switchTV.getDurationTime());
                                        liveEvent.setContent(liveContent);
                                        String currentTime = getStringTime();
                                        if (!TextUtils.isEmpty(currentTime)) {
                                            liveEvent.setTime(currentTime);
                                            PrefsUtil.putString("event_live", new Gson().toJson(liveEvent));
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        PrefsUtil.remove("event_live");
                        LogUtil.error(TAG, e);
                    }
                    break;
                case MSG_REPORTONTIME:
                    try {

                        handler.removeMessages(MSG_REPORTONTIME);
                        SwitchTVContent switchTVContent = (SwitchTVContent) msg.obj;
                        if (switchTVContent != null) {
                            // Reports the current elapsed time, then queues a copy with
                            // intervalOnTime seconds added, to fire after that many seconds. A
                            // later switch or pause removes it.
                            StatisticsUtil.reportSwitchTv(switchTVContent);

                            SwitchTVContent nextSwitchTV = new SwitchTVContent();
                            nextSwitchTV.setDurationTime(switchTVContent.getDurationTime() + intervalOnTime);
                            nextSwitchTV.setPage(switchTVContent.getPage());
                            nextSwitchTV.setType(switchTVContent.getType());
                            nextSwitchTV.setChannelCode(switchTVContent.getChannelCode());
                            nextSwitchTV.setChannelName(switchTVContent.getChannelName());
                            nextSwitchTV.setChannelID(switchTVContent.getChannelCode());
                            Message msgContent = new Message();
                            msgContent.what = MSG_REPORTONTIME;
                            msgContent.obj = nextSwitchTV;

                            handler.sendMessageDelayed(msgContent, intervalOnTime * 1000);

                        }

                    } catch (Exception e) {
                        LogUtil.error(TAG, e);
                    }
                default:
                    break;
            }
        }
    };

    public  ChannelInfo getChannelInfo() {
		return channelInfo;
    }

    /**
     * Returns an empty string instead of a timestamp when the device clock reads earlier than
     * StatisticsUtil.minValidDate. Callers treat empty as "do not stamp or save".
     */
    public String getStringTime() {
        Date date = new Date();
        String eventTime = "";
        // A new formatter is made on each call, so concurrent callers share no formatter state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        if (date.before(StatisticsUtil.minValidDate)) {
            LogUtil.debug(TAG, "rtc error");
        } else {
            eventTime = sdf.format(date);

        }

        return eventTime;
    }

    public void hideAdView(Context context) {
        CommonAdView.getInstance(context, AdConfig.getAdUrl()).closeAd();
    }

    /**
     * False when the ad facade could not be built.
     */
    public boolean isTVBuyShow() {
        return mTsAdView!=null?mTsAdView.isBuyShowing():false;
    }

    /**
     * True from the moment onInit starts setup, even if parts of init then failed.
     */
    public boolean ismHasInit(){
        return mHasInit;
    }

    /**
     * Splash views preloaded by loadAdEvent, keyed by ad id. A second load for the same id
     * replaces the earlier view. showAdView looks views up here.
     */
    private HashMap<String, SplashEvtAdView> mLoadAdViewList = new HashMap<String, SplashEvtAdView>();
	private Handler mWorkHandler;
    private boolean mHasInit = false;

    /**
     * When the ad facade exists and its splash flag is "on", the facade alone handles the splash
     * and no fallback view is prepared. Otherwise a fallback SplashEvtAdView is built once the ad
     * URL is ready and cached under adId.
     */
    public void loadAdEvent(final Context context, final String adId, final ADEventListener listener) {
        onInit(context);
        try {
            if(mTsAdView!=null) {
                mTsAdView.loadSplash(context, listener);
                if("on".equals(mTsAdView.getSplashFlag())){
                    LogUtil.debug(TAG, "loadAdEvent getTsSplashFlag: " + "on" + " and return");
                    return;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        Observer<String> observer = new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String s) {
                onSuccess(s);
            }

            @Override
            public void onError(Throwable e) {
                listener.onAdFailed();
            }

            @Override
            public void onComplete() {
            }

            // Runs on the main thread. A trailing slash is added when missing, so a base ending in
            // "/ads" becomes "/ads/" before the view appends its paths.
            protected void onSuccess(String baseurl){
                LogUtil.debug(TAG, "observer onSuccess base url : " + baseurl);
                if (!baseurl.endsWith("/")) {
                    baseurl += "/";
                }
                SplashEvtAdView adView = new SplashEvtAdView(context, baseurl);
                adView.loadAdEvent(adId, listener);
                mLoadAdViewList.put(adId, adView);
            }
        };

        // Waits in the background until the ad base URL is available
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                // Polls every 100 milliseconds on an io thread until the ad URL is ready, with no
                // upper limit on waiting. Only one value is emitted and the stream is never
                // completed.
                while (!AdConfig.isAdUrlReady(context)){
                    try {
                        LogUtil.debug(TAG, " ad url is null, sleep 100 ms");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                emitter.onNext(AdConfig.getAdUrl());
            }
        })
		.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(observer);
    }

    /**
     * Attaches both the ad facade, when present, and AdService to the same root view. An exception
     * from either is caught, so the other may not run.
     */
    public void onAttachToView(Context context, ViewGroup rootView){
        LogUtil.debug(TAG,"onAttachToView:"+context+", rootView:"+rootView);
        try {
            if(mTsAdView!=null) {
                mTsAdView.attachToView(context, rootView);
            }
            AdService.attachToView(context,rootView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tears down only the ad facade. The threads, servers and handler timers started by init are
     * not touched here.
     */
    public void onDestroy(Context context) {
        try {
            if(mTsAdView!=null) {
                mTsAdView.destroy();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Makes sure setup has run, then updates ad page state and lastPageName from the event.
     */
    public void onEvent(Context context, Event event) {
        try {
            onInit(context);
            setAdPageStart(event);
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

	/**
	 * Refreshes ctx on every call with a non-null context. Only the first call runs init, and a
	 * null context on that first call throws NullPointerException to the caller. Most public entry
	 * points call this first, so whichever entry point is called first with a context runs setup.
	 */
	public boolean onInit(Context context){
        if(context!=null){
            ctx = context.getApplicationContext();
        }
		if(!mHasInit){
			if (context == null) {
				throw new NullPointerException("context can't be null");
			}
			mHasInit = true;
			ProxyEngine.this.init(context);
		}
		return mHasInit;
	}

	/**
	 * The ad facade gets the key first. If it does not consume the key and an ad web view is
	 * showing, the web view receives it and the key counts as handled. Any exception leaves the
	 * result false, so the app handles the key itself.
	 */
	public boolean onKeyDown(Context context, int keyCode, KeyEvent event){
        boolean loadResult = false;
        try {
            if (mTsAdView != null) {
                loadResult = mTsAdView.dispatchKeyEvent(context, keyCode, event);
            }
            if(!loadResult && WebViewManager.getInstansce().hasAdWebViewShow()){
                WebViewManager.getInstansce().onKeyDown(keyCode, event);
                loadResult = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return loadResult;
	}

	/**
	 * Only a showing ad web view consumes key-up events. The ad facade is not consulted here.
	 */
	public boolean onKeyUp(Context context, int keyCode, KeyEvent event){
        try{
            if(WebViewManager.getInstansce().hasAdWebViewShow()) {
                WebViewManager.getInstansce().onKeyUp(keyCode, event);
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
	    return false;
	}

	/**
	 * The channel's viewing time is the time since the last switch, capped at the time since the
	 * last resume. For example, resumed 100 seconds ago with a switch 30 seconds ago gives 30.
	 * With channelStartTime at 0, the uncapped value is the whole device uptime, and the cap
	 * brings it down to 100.
	 */
	public void onPause(Context context){
        LogUtil.debug(TAG, "onPause");
		try {
            if (AdConfig.isAdUrlReady(context)) CommonAdView.getInstance(context, AdConfig.getAdUrl()).closeAd();
            SdkConfig.debugEnabled = false;
            AdService.closeAdView();
            AdService.setLiveInTop(false);
            AdService.clearSchedule();
            long playerTime = SystemClock.uptimeMillis() - startTime;
            SwitchTVContent switchTVContent = new SwitchTVContent();
            switchTVContent.setDurationTime((SystemClock.uptimeMillis()-(channelStartTime))/1000);
            if(playerTime/1000<switchTVContent.getDurationTime()){
                switchTVContent.setDurationTime(playerTime/1000);
            }
            handler.removeMessages(MSG_PAUSE);
            Message msgContent = new Message();
            msgContent.what = MSG_PAUSE;
            msgContent.obj = switchTVContent;
            // The pause message is handled on the main thread after this method returns. It
            // cancels the timers and raises the stored record's duration.
            handler.sendMessage(msgContent);

            // The exit event is saved with the full foreground time, and channelStartTime is then
            // cleared, so the next switch after resuming reports a previous-channel duration of 0.
            saveExit(ctx, lastChannelId, lastProgramName, lastPageName, playerTime);
            channelStartTime = 0;
            channelInfo.reset();

        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
	}

	/**
	 * Starts the foreground clock used by onPause and reports the exit event saved by the previous
	 * pause, if there is one.
	 */
	public void onResume(Context context){
		try {
            LogUtil.debug(TAG, "onResume");
            SdkConfig.debugEnabled = true;
            onInit(context);
            AppUrl.init(context);
            AdService.setLiveInTop(true);
            StatisticsUtil.reportStart(ctx);
            startTime = SystemClock.uptimeMillis();
            reportCacheExit();
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
	}

	/**
	 * A start time of 0 is treated as live playback, type "3" and tag "live". Any other value is
	 * treated as timeshift, type "4" and tag "timeshift". The duration sent is how long the
	 * previous channel played, or 0 on the first switch after a pause or launch. The main-thread
	 * handler then reports the old record and starts timers for this channel.
	 */
	public void onSwitchTV(Context context, final String channelId, String programName, long startTime){


		try {
            onInit(context);
            channelInfo.setStatus("play");
            channelInfo.setChannelID(channelId);
            channelInfo.setChannelName(programName);
            channelInfo.setStartTime(startTime);
            AdService.closeAdView();
            Event<SwitchTVContent> switchTV = new Event<SwitchTVContent>();
            SwitchTVContent switchTVContent = new SwitchTVContent();
            switchTVContent.setChannelName(programName);
            switchTVContent.setChannelCode(channelId);
            switchTVContent.setChannelID(channelId);
            // A start time of 0 means live playback, otherwise timeshift
            if(startTime==0) {
                AdService.setLiveInTop(true);
                AdService.startLive(context,true, channelId, programName);
                switchTVContent.setType("3");
                switchTV.setTag("live");
            }else{
                AdService.setLiveInTop(false);
                switchTVContent.setType("4");
                switchTV.setTag("timeshift");
            }

            if(channelStartTime==0){
                switchTVContent.setDurationTime(0);
            }else{
                switchTVContent.setDurationTime((SystemClock.uptimeMillis()-(channelStartTime))/1000);
            }
            switchTV.setContent(switchTVContent);
            handler.removeMessages(MSG_SWITCH);
            Message msgContent = new Message();
            msgContent.what = MSG_SWITCH;
            msgContent.obj = switchTV;
            handler.sendMessage(msgContent);

            // Set after the message is queued, so the duration above always measures the channel
            // being left.
            channelStartTime = SystemClock.uptimeMillis();
            lastChannelId = channelId;
            lastProgramName = programName;
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }

		// The ad facade is told about the switch in a separate try, so it still runs when the
		// statistics part fails.
		try {
            if(mTsAdView!=null) {
                mTsAdView.switchChannel(context, channelId, programName, startTime);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
	}

    public void regKeyEventListener(Context context, KeyEventListener listener) {
        try {
            onInit(context);
            AdService.addKeyListener(context,listener);
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

    public void regViewVisibleListener(Context context, ViewVisibleListener listener) {
        try {
            onInit(context);
            AdService.setVisibleListener(listener);
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

    /**
     * The stored exit event is deleted only after it has been parsed and handed to the reporter.
     * If parsing throws, the entry stays and is tried again on the next resume.
     */
    public void reportCacheExit() {
        try {
            String jsonData = PrefsUtil.getString("event_exit", "");
            if (!TextUtils.isEmpty(jsonData)) {
                StatisticsUtil.reportEvent(new Gson().fromJson(jsonData, Event.class));
                PrefsUtil.remove("event_exit");
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

	/**
	 * Stores one exit event under "event_exit", replacing any earlier one. The duration is
	 * converted from milliseconds to whole seconds, so 125400 becomes 125. Nothing is saved when
	 * the clock is not valid.
	 */
	public void saveExit(Context context, String channelId, String programName, String pageName,
			long stayTime) {

		try {
			String currentTime = getStringTime();
			Event<ExitContent> exitEvent = null;
			if (!TextUtils.isEmpty(currentTime)) {
				exitEvent = new Event<ExitContent>();
				exitEvent.setTime(currentTime);
                exitEvent.setTag("exit");

				ExitContent exitContent = new ExitContent();
                exitContent.setDurationTime(stayTime/1000);
                exitContent.setPageName(pageName);
                exitEvent.setContent(exitContent);
                PrefsUtil.putString("event_exit", new Gson().toJson(exitEvent));
            }

        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

    /**
     * A null payload is sent as an empty message. The same bytes go to every client host known to
     * ControlManager, on the port stored under "server_port", or 10100 when none is stored.
     */
    public void sendDataToPhone(String jsonString) {
        String data = "";
        if (jsonString != null) {
            data = jsonString;
        }
        int socketPort = PrefsUtil.getInt("server_port", 10100);
        List<String> clientHosts = ControlManager.getInstance().getClientHosts();
        for (int i = 0; i < clientHosts.size(); i++) {
            ControlManager.getInstance().sendSocketMessage(clientHosts.get(i),
                    data.getBytes(), socketPort);
            LogUtil.debug(TAG, "send data to phone," + clientHosts.get(i)
                    + ":" + socketPort + ":" + data);
        }
    }

	/**
	 * "pageStart" enables page-started state for ads. "pageEnd" closes any ad view and disables
	 * it. Other tags change neither.
	 */
	private void setAdPageStart(Event event) {
		if (event != null) {
			if ("pageStart".equals(event.getTag())) {
				AdService.setPageStarted(true);
			} else if ("pageEnd".equals(event.getTag())) {
				AdService.closeAdView();
				AdService.setPageStarted(false);
			}


            try {
                Gson gson = new Gson();
                // The content is serialized and parsed back as InputPageEvent, so a page name can
                // be read whatever concrete type the content has. A missing name leaves
                // lastPageName null.
                InputPageEvent pageEvent = gson.fromJson(gson.toJson(event.getContent()), InputPageEvent.class);
                if(pageEvent!=null){
                    lastPageName = pageEvent.getPageName();
                }
            }catch (Exception e){
                LogUtil.error(TAG,"InputPageEvent parese error"+e.getMessage());
            }
		}
		
	}

	public void setAreaInfoValidate(boolean valid) {
		AdService.setAreaValid(valid);
	}

	/**
	 * Values under 60 are ignored. For example, 30 keeps the previous period, while 120 makes
	 * later on-time reports two minutes apart. A report already queued keeps its old delay.
	 */
	public void setIntervalOnTime(int time) {
        if(time>=60) {
            intervalOnTime = time;
        }
	}

	/**
	 * Same 60-second floor. The new period applies from the next repeat of the live-record timer.
	 */
	public void setLiveRecordeIntervalTime(int time) {
        if(time>=60) {
            LIVE_RECORDE_INTERVAL_TIME = time;
        }
	}

    /**
     * Same 60-second floor. The new value affects only switches made after the change.
     */
    public void setMinLiveRecordTime(int time) {
        if(time>=60) {
            MIN_LIVE_RECORD_TIME = time;
        }
    }

	public void setTBBuyTurnOn(boolean on){
        VMatchPlayer.setTbBuyEnabled(on);
	}

	/**
	 * The order of attempts is: the facade's own splash, where success ends the call; a facade
	 * flag of "on", which also ends the call without any callback from here; an empty ad URL,
	 * which reports failure; then the view preloaded for adId, which marks the facade's splash as
	 * showing before displaying it. Anything else reports failure.
	 */
	public void showAdView(Context context, final String adId, int x, int y, int width, int height,
                           ADEventListener listener) {
        try {
            if(mTsAdView!=null) {
                boolean loadResult = mTsAdView.showSplash(x, y, width, height, listener);
                if(loadResult){
                    return;
                }
                if("on".equals(mTsAdView.getSplashFlag())){
                    LogUtil.debug(TAG, "showAdView getTsSplashFlag: " + "on" + " and return");
                    return;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(AdConfig.getAdUrl())){
            listener.onAdFailed();
            return;
        }
        if(mLoadAdViewList.size()>0) {
            SplashEvtAdView view = mLoadAdViewList.get(adId);

            if(view!=null){
                try {
                    if(mTsAdView!=null) {
                        mTsAdView.setSplashShowing(true);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                view.showAdView(adId,x,y,width,height,listener);
                return;
            }
        }
		listener.onAdFailed();
    }

    /**
     * Same order as the coordinate version, but the facade gets the root view's current position
     * and size. This path does not mark the facade's splash as showing before using a preloaded
     * view.
     */
    public void showAdView(Context context, String adId, ViewGroup rootView, ADEventListener listener) {
        try {
            if(mTsAdView!=null) {
                boolean loadResult = mTsAdView.showSplash(
                        rootView.getLeft(),
                        rootView.getTop(),
                        rootView.getWidth(),
                        rootView.getHeight(),
                        listener);
                if(loadResult){
                    return;
                }
                if("on".equals(mTsAdView.getSplashFlag())){
                    LogUtil.debug(TAG, "showAdView ViewGroup getTsSplashFlag: " + "on" + " and return");
                    return;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(AdConfig.getAdUrl())){
            listener.onAdFailed();
            return;
        }
        if(mLoadAdViewList.size()>0) {
            SplashEvtAdView view = mLoadAdViewList.get(adId);
            if(view!=null){
                view.showAdView(adId, rootView, listener);
                return;
            }
        }
        listener.onAdFailed();
    }

    /**
     * Does nothing when the companion package is not installed or its process is already running.
     * Otherwise it starts that package's service through an am shell command.
     */
    public void startTVLiveRemote(){
        if(!AppKeyUtil.isAppInstalled(TVLIVE_REMOTE_PACKAGENAME) || AppUtil.isProcessRunning(ctx,TVLIVE_REMOTE_PACKAGENAME)){
            return;
        }
        LogUtil.debug(TAG,"start tvlive service");
        AmCommandUtil.execCommand(getContext(),"am startservice -n "+TVLIVE_REMOTE_PACKAGENAME+"/"+TVLIVE_REMOTE_SERVICE," ");
    }

    /**
     * Runs setup if needed and then removes the listener from AdService. Errors are logged, not
     * thrown.
     */
    public void unRegViewVisibleListener(Context context, ViewVisibleListener listener) {
        try {
            onInit(context);
            AdService.clearVisibleListener(listener);
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

    /**
     * Runs setup if needed and then removes the key listener from AdService. Errors are logged,
     * not thrown.
     */
    public void unregKeyEventListener(Context context, KeyEventListener listener) {
        try {
            onInit(context);
            AdService.removeKeyListener(context,listener);
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
    }

}
