/*
 * Fetches an ad schedule for a media id over HTTP, stores the JSON in preferences keyed by that
 * id, and later shows the event active at the current time in an AdWebView, either inside a
 * caller's ViewGroup or as a floating window. loadAdEvent starts requestSchedule. If the current
 * event points at a zip, startDownloadAdZip unpacks it into a page_<hash> cache folder before
 * notifyAdLoaded saves the JSON. showAdView rereads the saved JSON through getShowEvent, which
 * redirects zip events to the local index.html. Listener callbacks are posted to mHandler;
 * failures and closes reported by AdWebView are forwarded to the current listener.
 */
package com.veldenia.adview.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.veldenia.adview.AdService;
import com.veldenia.adview.CommonAdView;
import com.veldenia.adview.config.AdConfig;
import com.veldenia.adview.api.AdApi;
import com.veldenia.adview.util.AdCache;
import com.veldenia.adview.util.AdDownloader;
import com.veldenia.adview.util.CommonUtils;
import com.veldenia.adview.callback.ADEventListener;
import com.veldenia.adview.model.AdEvent;
import com.veldenia.adview.model.ScheduleResult;
import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.idcsdk.R;
import com.veldenia.nmagent.bean.nms.request.AreaInfo;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 一次load，启动多次反复展示的ad view.
 */
@SuppressWarnings("WeakerAccess, unused")
public class OneLoadEvtAdView implements SurfaceHolder.Callback,ADEventListener {
	private static final String TAG = "OneLoadEvtAdView";
    /**
     * Its directory holds both the downloaded zips and the unpacked page folders that getShowEvent
     * looks for.
     */
    private AdCache fileManager;
    private Context mContext;
    private AdApi mNetApiService;
    /**
     * Replaced by every load and show call; notifyAdFailed clears it after reporting, so at most
     * one failure reaches each listener.
     */
    private ADEventListener mEventListener;
    private RelativeLayout mAdLayout;
    private SurfaceView mSurfaceView;
    private RelativeLayout mWebLayout;
    private WindowManager mWindowManager;
    /**
     * One shared object: the positioned showAdView overwrites x, y, width and height, and those
     * values stay in place for later shows of either kind.
     */
    private WindowManager.LayoutParams mParams;

    private String mMediaId;
    private Retrofit mRetrofit;
    /**
     * Created without a Looper argument, so callbacks run on the thread that constructed this
     * object.
     */
    private Handler mHandler = new Handler();
    /**
     * Set after a successful show and cleared by hideAdView; notifyAdLoaded reads it to skip a
     * reload when the schedule is unchanged.
     */
    private boolean isShow =false;

    public OneLoadEvtAdView(Context context, String baseUrl) {
        mContext = context;
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        // Retrofit rejects a base URL without a trailing slash, so a base ending in .../api
        // becomes .../api/.
        String baseUrl1 = baseUrl;
        if (!TextUtils.isEmpty(baseUrl1) && !baseUrl1.endsWith("/"))
            baseUrl1 = baseUrl1 + "/";
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl1)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build();
        mNetApiService = mRetrofit.create(AdApi.class);
        fileManager = CommonAdView.getInstance(context, AdConfig.getAdUrl()).getCache();
        mWindowManager  =(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams();
        mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mParams.format = PixelFormat.RGBA_8888; //设置图片格式，效果为背景透明
        // Not focusable and not touchable, so keys and touches go to the windows beneath; the
        // screen stays on while the ad is shown.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // With top-left gravity, x and y are offsets from the screen's top-left corner.
        mParams.gravity = Gravity.LEFT | Gravity.TOP; //调整悬浮窗口至左上角，便于调整坐标
    }

    /**
     * Returns the first event whose window strictly contains the current time, or null. Times use
     * yyyyMMddHHmmss in the default time zone, so an event that starts exactly now is skipped.
     */
    private AdEvent getCurScheduleEvent(List<AdEvent> events) {
        AdEvent adEvent = null;
        if (events != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            long curTimeMillis = System.currentTimeMillis();
            LogUtil.debug(TAG, " getCurScheduleEvent cur time : " + curTimeMillis);
            for (AdEvent event : events) {
                try {
                    long startTime = simpleDateFormat.parse(event.getStartTime()).getTime();
                    long endTime = simpleDateFormat.parse(event.getEndTime()).getTime();
                    LogUtil.debug(TAG, "event start : " + startTime + "; end : " + endTime);
                    if (curTimeMillis > startTime && curTimeMillis < endTime) {
                        adEvent = event;
                        break;
                    }
                } catch (ParseException e) {
                    // An event with an unparsable time is logged and skipped; the scan goes on to
                    // the next event.
                    e.printStackTrace();
                }
            }
        } else {
            LogUtil.debug(TAG, "ad event list is null, return");
        }
        return adEvent;
    }

    /**
     * Returns the current event from the stored schedule, or null if there is no stored schedule
     * or no current event.
     */
    private AdEvent getShowEvent(String mediaId) {
        AdEvent showEvent = null;

        String scheduleJson = PrefsUtil.getString(mediaId, "");
        LogUtil.debug(TAG, " getShowEvent mediaId : " + mediaId + "; scheduleJson : " + scheduleJson);
        if (!TextUtils.isEmpty(scheduleJson)) {
            ScheduleResult scheduleResult = new Gson().fromJson(scheduleJson, ScheduleResult.class);
            if (scheduleResult != null) {
                AdEvent curScheduleEvent = getCurScheduleEvent(scheduleResult.getResult());
                if (curScheduleEvent != null) {
                    // Empty path with a non-empty index page means the page is loaded directly, so
                    // the event is used unchanged.
                    if (TextUtils.isEmpty(curScheduleEvent.getPath()) && !TextUtils.isEmpty(curScheduleEvent.getIndexPage())) {
                        showEvent = curScheduleEvent;
                    } else {
                        // Must match the folder name used in startDownloadAdZip.
                        // Math.abs(Integer.MIN_VALUE) stays negative, but both sides compute it
                        // the same way, so the names still match.
                        int fileNameHashCode = Math.abs(curScheduleEvent.getPath().hashCode());
                        File pageFile = new File(fileManager.getDirectory().getPath(), "page_" + fileNameHashCode);
                        // If the zip was never unpacked, showEvent stays null and the show fails.
                        // Otherwise a copy of the event is built that points at the unpacked
                        // index.html.
                        if (pageFile.exists()) {
                            showEvent = new AdEvent(
                                    curScheduleEvent.getEventID(),
                                    curScheduleEvent.getTitle(),
                                    curScheduleEvent.getStartTime(),
                                    curScheduleEvent.getEndTime(),
                                    "file:///" + pageFile.getPath() + "/index.html",
                                    curScheduleEvent.getParamsInfo(),
                                    curScheduleEvent.getPosition(),
                                    curScheduleEvent.getLeft(),
                                    curScheduleEvent.getTop(),
                                    curScheduleEvent.getWidth(),
                                    curScheduleEvent.getHeight(),
                                    "",
                                    curScheduleEvent.getNotice());
                        }
                    }
                }
            }
        }
        return showEvent;
    }

    private void notifyAdFailed() {
        LogUtil.debug(TAG, " notifyAdFailed ");
        if (mEventListener != null) {
            // Posted because requestSchedule reports from an IO thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the listener may have been cleared or replaced between
                    // posting and running.
                    if (mEventListener != null) {
                        mEventListener.onAdFailed();
                        mEventListener = null;
                    }
                }
            });
        }
    }

    private void notifyAdLoaded(String scheduleJson) {
        String spScheduleJson = PrefsUtil.getString(mMediaId, "");
        // While an ad is showing and the freshly fetched JSON equals the stored one, nothing is
        // saved and onAdLoaded is not fired again.
        if (!TextUtils.isEmpty(spScheduleJson) && spScheduleJson.equals(scheduleJson) && isShow) {
            LogUtil.debug(TAG, "ad is show and schedule is not update, return");
        } else {
            // Persisted under the media id so showAdView can rebuild the event later without a
            // network call. Unlike failure, the listener is kept.
            PrefsUtil.putString(mMediaId, scheduleJson);
            AdService.setScheduleJson(scheduleJson);

            LogUtil.debug(TAG, " notifyAdLoaded ");
            if (mEventListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mEventListener.onAdLoaded();
                    }
                });
            }
        }
    }

    private void requestSchedule() {
        if (mNetApiService != null) {
            String appKey = AppKeyUtil.getAppKey();
            // Region and city fall back to empty strings when no area info has been stored.
            String areaInfoJson = PrefsUtil.getString("area_info", "");
            AreaInfo areaInfo;
            String regionId = "";
            String cityId = "";
            if (!TextUtils.isEmpty(areaInfoJson) && (areaInfo = JsonUtil.getInstance().fromJson(areaInfoJson, AreaInfo.class)) != null) {
                regionId = areaInfo.getData().getRegion_id();
                cityId = areaInfo.getData().getCity_id();
            }

            LogUtil.debug(TAG, "requestSchedule mediaId : " + mMediaId + "; regionId : " + regionId + "; cityId : " + cityId + "; appKey : " + appKey);
            // observeOn(io) keeps onNext on an IO thread, so the synchronous download and unzip in
            // startDownloadAdZip run off the main thread.
            mNetApiService.getSchedule(mMediaId, regionId, cityId, appKey).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<ScheduleResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(ScheduleResult scheduleResult) {
                            LogUtil.debug(TAG, "requestSchedule onSuccess . ");
                            // The code treats a ret of "0" as success; any other value, or a null
                            // result, reports failure.
                            if (scheduleResult != null && "0".equals(scheduleResult.getRet())) {
                                // The parsed object is re-serialized, so notifyAdLoaded compares
                                // JSON produced by Gson from the same class on every request.
                                String scheduleJson = new Gson().toJson(scheduleResult);
                                AdEvent showEvent = getCurScheduleEvent(scheduleResult.getResult());
                                if (showEvent != null) {
                                    if (TextUtils.isEmpty(showEvent.getPath()) && !TextUtils.isEmpty(showEvent.getIndexPage())) {
                                        notifyAdLoaded(scheduleJson);
                                    } else {
                                        startDownloadAdZip(showEvent, scheduleJson);
                                    }
                                } else {
                                    notifyAdFailed();
                                    LogUtil.debug(TAG, "cur schedule is null.");
                                }
                            } else {
                                notifyAdFailed();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            notifyAdFailed();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } else {
            notifyAdFailed();
        }
    }

    /**
     * Uses the zip URL's hash as a cache key. If page_<hash> already exists, the zip is not
     * fetched again. Otherwise the zip is downloaded to <hash>.zip in the cache root and unpacked
     * into page_<hash>/. Any failure along the way reports onAdFailed.
     */
    private void startDownloadAdZip(AdEvent showEvent, String scheduleJson) {
        File cacheRootFile = fileManager.getDirectory();
        String zipPath = showEvent.getPath();
        LogUtil.debug(TAG, "event path : " + zipPath);
        File destFile = new File(cacheRootFile.getPath(), "page_" + Math.abs(zipPath.hashCode()));
        if (destFile.exists()) {
            LogUtil.debug(TAG, "destFile exists");
            notifyAdLoaded(scheduleJson);
        } else {
            File zipFile = new File(cacheRootFile.getPath(), Math.abs(zipPath.hashCode()) + ".zip");

            // The cache root is created on first use; if it cannot be created, the load fails
            // before any download.
            if (!cacheRootFile.exists()) {
                if (cacheRootFile.mkdirs()) {
                    LogUtil.debug(TAG, "mkdir");
                } else {
                    LogUtil.error(TAG, "mkdir failure");
                    notifyAdFailed();
                    return;
                }
            }

            if (AdDownloader.getInstance().download(showEvent.getPath(), zipFile.getPath())) {
                boolean unzipResult = CommonUtils.unzip(zipFile, destFile.getPath() + "/");
                LogUtil.debug(TAG, "unzip result " + unzipResult);

                if (unzipResult) {

                    fileManager.setWorking(false);
                    notifyAdLoaded(scheduleJson);
                } else {
                    notifyAdFailed();
                }
            } else {
                LogUtil.error(TAG, "download error");
                notifyAdFailed();
            }
        }
    }

    /**
     * It only resets isShow and broadcasts a forced-close request; it removes no view itself,
     * leaving that to the receivers.
     */
    public void hideAdView() {
        isShow = false;
        try {
            Intent intent = new Intent("com.shike.ad.closed");
            intent.putExtra("force_close_ad", true);
            mContext.sendBroadcast(intent);
        }catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Exceptions thrown while the request is being built are reported directly on the caller's
     * thread, not through the handler.
     */
    public void loadAdEvent(String mediaId, ADEventListener listener) {
        try {
            mMediaId = mediaId;
            mEventListener = listener;
            requestSchedule();
        } catch (Exception e) {
            Log.e("load", String.valueOf(e.getMessage()));
            if (listener != null) {
                listener.onAdFailed();
                mEventListener = null;
            }
        }
    }

    /**
     * Kept in a field so the catch blocks in showAdView can detach this listener from a partly
     * built view.
     */
    AdWebView adWebView ;
    public void notifyAdClosed() {
        LogUtil.debug(TAG, " notifyAdClosed ");
        if (mEventListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onAdClosed();
                }
            });
        }
    }
    @Override
    public void onAdLoaded() {

    }

    /**
     * Failures reported by AdWebView go through notifyAdFailed, so they are posted and then clear
     * the listener.
     */
    @Override
    public void onAdFailed() {
        notifyAdFailed();
    }

    @Override
    public void onAdClosed() {

        notifyAdClosed();
    }

    /**
     * Shows the stored current event inside adLayout. The surface callback hands the surface to
     * PlayerManager once it exists, and isShow is set only after load() is called.
     */
    public void showAdView(String mediaId, ViewGroup adLayout, ADEventListener listener) {
        LogUtil.debug(TAG, " showAdView ");
        try {
            mEventListener = listener;

            AdEvent showEvent = getShowEvent(mediaId);
            if (showEvent == null) {
                LogUtil.debug(TAG, "show ad view ad event is null");
                notifyAdFailed();
            } else {
                adWebView = new AdWebView(mContext, mSurfaceView, showEvent);
                // setAcceptThirdPartyCookies exists from API 21, where third-party cookies are off
                // by default for a WebView.
                if (Build.VERSION.SDK_INT >= 21) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(adWebView, true);
                    CookieManager.getInstance().acceptThirdPartyCookies(adWebView);
                }
                adWebView.registerADEventListener(this);
                adWebView.setup();
                // The raw schedule JSON stored by notifyAdLoaded is passed to the web view as
                // well.
                String scheduleJson = PrefsUtil.getString(mediaId, "");
                adWebView.setSchedule(scheduleJson);
                mAdLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.surface_layout, null);
                mWebLayout = (RelativeLayout) mAdLayout.findViewById(R.id.adFullLayout);
                mSurfaceView = (SurfaceView) mAdLayout.findViewById(R.id.surface);
                SurfaceHolder holder = mSurfaceView.getHolder();
                holder.addCallback(this);
                mWebLayout.addView(adWebView, mParams);
                adLayout.addView(mWebLayout,mParams);
                adWebView.load();
                isShow = true;
            }
        } catch (Exception e) {
            Log.e("load", String.valueOf(e.getMessage()));
            notifyAdFailed();
            if(adWebView!=null){
                adWebView.registerADEventListener(null);
            }
        }
    }

    /**
     * Shows the stored current event as a floating window at (x, y) with the given size. Pixel
     * values are read from the top-left because of the gravity set in the constructor.
     */
    public void showAdView(String mediaId, int x, int y, int width, int height, ADEventListener listener) {
        LogUtil.debug(TAG, " showAdView ");
        try {

            mEventListener = listener;

            AdEvent showEvent = getShowEvent(mediaId);
            // A null cache is treated like a missing event and reported as a failure.
            if (showEvent != null && fileManager != null) {

                adWebView = new AdWebView(mContext, mSurfaceView, showEvent);

                if (Build.VERSION.SDK_INT >= 21) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(adWebView, true);
                    CookieManager.getInstance().acceptThirdPartyCookies(adWebView);
                }
                adWebView.registerADEventListener(this);
                adWebView.setup();
                String scheduleJson = PrefsUtil.getString(mediaId, "");
                adWebView.setSchedule(scheduleJson);
                // The same params size the web view inside its layout and the window itself.
                mParams.x = x;
                mParams.y = y;
                mParams.width = width;
                mParams.height = height;
                mAdLayout =  (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.surface_layout, null);
                mWebLayout = (RelativeLayout) mAdLayout.findViewById(R.id.webLayout);
                mSurfaceView = (SurfaceView) mAdLayout.findViewById(R.id.surface);
                SurfaceHolder holder = mSurfaceView.getHolder();
                holder.addCallback(this);
                mWebLayout.addView(adWebView,mParams);
                RelativeLayout addView;
                // When the web layout has a parent, that parent, not the inner layout alone, is
                // added to the window, and AdWebView is given it as its parent layout.
                if(mWebLayout.getParent()!=null){
                    addView = (RelativeLayout) mWebLayout.getParent();
                }else{
                    addView= mWebLayout;
                }
                mWindowManager.addView(addView,mParams);
                adWebView.setParentLayout(addView);
                adWebView.load();
                isShow = true;
            } else {
                LogUtil.debug(TAG, "show ad view ad event is null");
                notifyAdFailed();
            }
        } catch (Exception e) {
            Log.e("load", String.valueOf(e.getMessage()));
            notifyAdFailed();
            if(adWebView!=null){
                adWebView.registerADEventListener(null);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        PlayerManager.getInstance().setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
}
