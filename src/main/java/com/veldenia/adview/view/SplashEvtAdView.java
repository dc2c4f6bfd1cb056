/*
 * Shows a five-second splash ad for a media id, chosen from a schedule stored in preferences under
 * that id, and keeps that schedule current in the background. loadAdEvent answers at once from the
 * stored schedule. It then calls requestSchedule, which fetches a new schedule over Retrofit,
 * picks the event whose time window contains now, downloads that event's image into the cache
 * directory and only then stores the schedule JSON. showAdView reads the stored schedule again and
 * needs either the cached image or a web page. It adds the splash layout to a view group or the
 * window manager, and when the countdown ends it removes the layout, reports the show and calls
 * the listener.
 */
package com.veldenia.adview.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.veldenia.ProxyEngine;
import com.veldenia.adview.AdService;
import com.veldenia.adview.CommonAdView;
import com.veldenia.adview.api.AdApi;
import com.veldenia.adview.util.AdCache;
import com.veldenia.adview.util.AdDownloader;
import com.veldenia.adview.config.AdConfig;
import com.veldenia.adview.callback.ADEventListener;
import com.veldenia.adview.model.AdEvent;
import com.veldenia.adview.model.ScheduleResult;
import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.bean.nms.request.DeviceInfo;
import com.veldenia.idcsdk.R;
import com.veldenia.nmagent.util.DeviceUtil;
import com.veldenia.nmagent.bean.nms.request.AreaInfo;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class SplashEvtAdView {

    private static final String TAG = "SplashEvtAdView";
    private RelativeLayout mSplashLayout;
    private RelativeLayout mWebLayout;
    private Context mContext;
    private RelativeLayout mSplashFullLayout;
    private RelativeLayout mAdLayout;
    private WindowManager mWindowManager;
    private ChronometerView mSplashChronometer;
    private AdCache fileManager;
    /**
     * Set by loadAdEvent and showAdView; each notify method clears it after its callback runs, so
     * one assignment yields at most one callback.
     */
    private ADEventListener mEventListener;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs
     * this view; notifications raised on the io thread in requestSchedule still arrive on that
     * looper.
     */
    private Handler mHandler = new Handler();

    /**
     * Also the preferences key for the schedule JSON; loadAdEvent sets it before it calls
     * requestSchedule, which later reaches scheduleLoaded.
     */
    private String mMediaId;

    private Retrofit mRetrofit;
    private AdApi mNetApiService;
    private WindowManager.LayoutParams mParams;

    /**
     * Read only by scheduleLoaded, where true together with an unchanged schedule skips the write.
     */
    private boolean isShow = false;

    public SplashEvtAdView(Context context, String baseUrl) {
        mContext = context;
        LogUtil.debug(TAG, " SplashEvtAdView  baseUrl:" + baseUrl);
        try {


            //显示日志
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // BODY level logs the full request and response bodies of every call made through this
            // client.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient okHttpClient = new
                    OkHttpClient.Builder().addInterceptor(loggingInterceptor)
                    .build();

            // Retrofit rejects a base URL that does not end in a slash, so one is appended. An
            // empty or null value makes the builder throw, which skips the rest of this block and
            // leaves the API service, the cache and the window manager null.
            if(!TextUtils.isEmpty(baseUrl) && !baseUrl.endsWith("/")){
                baseUrl = baseUrl + "/";
            }
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create()) //增加返回值为字符串的支持(以实体类返回)
                    .addConverterFactory(GsonConverterFactory.create()) //增加返回值为Gson的支持(以实体类返回)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())   //增加返回值为Oservable<T>的支持
                    .client(okHttpClient) //设置客户端,有了这句话上面才可以使用Log
                    .build();

            mNetApiService = mRetrofit.create(AdApi.class);

            // Shares the cache owned by CommonAdView; its directory holds the downloaded splash
            // images.
            fileManager = CommonAdView.getInstance(mContext, AdConfig.getAdUrl()).getCache();
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            mParams = new WindowManager.LayoutParams();
            /**
             * 以下都是WindowManager.LayoutParams的相关属性
             * 具体用途可参考SDK文档
             */
            mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            mParams.format = 1;
            // The overlay never takes key focus and lets touches pass to the window below, and it
            // keeps the screen on while shown.
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            /**
             * 将悬浮窗口设置为左上角显示
             */
            mParams.gravity = Gravity.LEFT | Gravity.TOP;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first event, in list order, whose start and end strictly enclose the current
     * time; both are parsed as yyyyMMddHHmmss in the device time zone, so an event that starts or
     * ends exactly now is not chosen. Events whose times fail to parse are skipped. A null list or
     * no match gives null.
     */
    private AdEvent getCurScheduleEvent(List<AdEvent> list) {

        AdEvent scheduleEvent = null;

        if (list != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);


            long curTime = System.currentTimeMillis();
            LogUtil.debug(TAG, " getCurScheduleEvent cur time : " + curTime);
            for (AdEvent event : list
                    ) {

                try {
                    long start = sdf.parse(event.getStartTime()).getTime();
                    long end =  sdf.parse(event.getEndTime()).getTime();
                    LogUtil.debug(TAG, "event start : " + start + "; end : " + end);
                    if (curTime > start && curTime < end) {

                        scheduleEvent = event;

                        return scheduleEvent;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

        } else {
            LogUtil.debug(TAG, "ad event list is null, return");
        }


        return scheduleEvent;
    }

    /**
     * 获取展示的图片的路径
     *
     * @param event 广告事件
     * @param isPage true 返回本地缓存文件路径，false 返回图片地址
     * @return 路径，解析不到图片地址时为空字符串
     */
    private String getImagePath(AdEvent event, boolean isPage) {
        String path = "";
        // Any exception, such as a null paramsInfo or a null cache, is swallowed and the empty
        // path is returned.
        try {
            File directory = fileManager.getDirectory();
            String paramInfo = event.getParamsInfo();
            LogUtil.debug(TAG, "getImagePath event paramInfo : " + paramInfo);
            // 解析paramsInfo里的img地址
            String[] params = paramInfo.split("&");
            String url = "";
            if (params.length > 0) {
                for (int j = 0; j < params.length; j++) {
                    String[] keyValues = params[j].split("=");
                    if (keyValues.length > 1 && keyValues[0].equals("img")) {
                        url = keyValues[1];
                        break;
                    }
                }
            }

            if (!url.isEmpty()) {
                if (isPage) {
                    // The name depends only on the URL, so this lookup and startDownloadAdZip
                    // agree on the file: both build page_ plus the absolute hash inside the cache
                    // directory.
                    path = directory.getPath() + "/page_"
                            + Math.abs(url.hashCode());
                } else {
                    path = url;
                }
            }

            LogUtil.debug(TAG, "getImagePath path:" + path);
        } catch (Exception e) {

        }

        return path;
    }

    /**
     * Parses the schedule stored for mediaId and returns its current event only if it can be
     * shown. A web-page event (no path, an index page) passes as it is; any other event needs its
     * cached image on disk. Returns null when nothing is stored, no event is current or the image
     * is absent.
     */
    private AdEvent getShowEvent(String mediaId) {

        AdEvent adEvent = null;
        String scheduleStr = PrefsUtil.getString(mediaId, "");
        LogUtil.debug(TAG," getShowEvent mediaId : " + mediaId + "; scheduleJson : " + scheduleStr);

        if (!TextUtils.isEmpty(scheduleStr)) {
            Gson gson = new Gson();
            ScheduleResult scheduleResult = gson.fromJson(scheduleStr, ScheduleResult.class);

            if(scheduleResult != null){
                List<AdEvent> event = scheduleResult.getResult();
                adEvent = getCurScheduleEvent(event);

                if(adEvent != null){

                    if(TextUtils.isEmpty(adEvent.getPath()) && !TextUtils.isEmpty(adEvent.getIndexPage())){
                        //地址为网页继续显示
                    }else{

                        String url = getImagePath(adEvent, true);
                        if (!url.isEmpty()) {
                            File destFile = new File(url);

                            LogUtil.debug(TAG, " destFile path: " + destFile.getPath() + ", isexist:" + destFile.exists());
                            if (destFile.exists()) {
                                //文件存在，继续执行
                            } else {
                                adEvent = null;
                            }
                        } else {
                            adEvent = null;
                        }
                    }

                }
            }



        }

        return adEvent;
    }

    /**
     * Posts onAdFailed to the handler and clears the listener there, so further notifications do
     * nothing until a new listener is set; an exception from the listener is only logged.
     */
    private void notifyAdFailed() {

        LogUtil.debug(TAG, " notifyAdFailed ");
        if (mEventListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mEventListener.onAdFailed();
                        mEventListener = null;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

    }

    /*
     * 请求排期
     * 1 获取当前的广告投放省市区信息，查询参数信息
     * 2 请求网络接口，查询排期信息
     * 3 对当前排期的广告进行下载，下载成功对排期结果进行保存
     * */
    private void requestSchedule() {

        // Does nothing when the constructor failed to build the API service.
        if (mNetApiService != null) {

            String appKey = AppKeyUtil.getAppKey();
            // area_info holds AreaInfo JSON; when it is absent, region and city are sent as empty
            // strings.
            String area = PrefsUtil.getString("area_info", "");
            String regionId = "";
            String cityId = "";
            if(!TextUtils.isEmpty(area)){
                AreaInfo areaInfo = JsonUtil.getInstance().fromJson(area,AreaInfo.class);
                if(areaInfo != null){
                    regionId = areaInfo.getData().getRegion_id();
                    cityId = areaInfo.getData().getCity_id();
                }
            }

            LogUtil.debug(TAG, "requestSchedule mediaId : " + mMediaId + "; regionId : " + regionId + "; cityId : " + cityId + "; appKey : " + appKey);

            // Subscription and observation both use the io scheduler, so onNext runs off the main
            // thread, and so does the blocking image download in startDownloadAdZip.
            mNetApiService.getSchedule(mMediaId, regionId, cityId,
                    appKey)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<ScheduleResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ScheduleResult scheduleResult) {
                            LogUtil.debug(TAG, "requestSchedule onSuccess . ");
                            if (scheduleResult != null) {
                                try {
                                    // Only ret "0" is acted on. The result is serialised back to
                                    // JSON so that getShowEvent can later parse the stored copy
                                    // into the same model.
                                    if ("0".equals(scheduleResult.getRet())) {

                                        Gson gson = new Gson();
                                        String scheduleJson = gson.toJson(scheduleResult);
                                        AdEvent adEvent = getCurScheduleEvent(scheduleResult.getResult());
                                        // With no current event nothing is downloaded or stored,
                                        // so the previously stored schedule stays in use.
                                        if (adEvent != null) {

                                            //开启广告素材下载
                                            startDownloadAdZip(adEvent, scheduleJson);
                                        } else {
                                            LogUtil.debug(TAG, "cur schedule is null.");
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Request and parse errors end here with no log and no listener call, and
                        // the stored schedule stays unchanged.
                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Writes the new JSON under mMediaId unless a stored copy exists, equals it and isShow is
     * true. The write is what makes the new event visible to the next getShowEvent.
     */
    private void scheduleLoaded(String scheduleJson) {

        //确定当前的排期信息，看是否有变化
        String oldJson = PrefsUtil.getString(mMediaId, "");

        //如果当前没有存储、排期有变化或广告未显示
        if (TextUtils.isEmpty(oldJson) || !oldJson.equals(scheduleJson) || !isShow) {
            //存储当前的排期结果
            PrefsUtil.putString(mMediaId, scheduleJson);

        } else {
            LogUtil.debug(TAG, "ad is show and schedule is not update, return");
        }
    }

    /**
     * Finds the showable event, inflates the splash layout with the cached image as background and
     * starts a five-second countdown before adding the layout. viewGroup takes precedence over
     * windowManager; if both are null nothing is added, but the countdown still runs. Any
     * exception ends in the outer catch, which reports failure.
     */
    private void showAdView(String mediaId, ViewGroup viewGroup,
                            WindowManager windowManager, ADEventListener listener) {
        LogUtil.debug(TAG, " showAdView ");

        try {
             // Stored first so that a failure found below reaches this caller's listener.
             mEventListener = listener;

            AdEvent event = getShowEvent(mediaId);

            if (event == null) {
                LogUtil.debug(TAG, "show ad view ad event is null");
                //没有当前有效广告，则不显示。回调结果
                notifyAdFailed();
            } else {
                String path = getImagePath(event, true);

                //显示广告
                LogUtil.debug(TAG, " path: " + path);

                mAdLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.splash_layout, null);
                mSplashFullLayout = mAdLayout.findViewById(R.id.splashFullLayout);
                mSplashLayout = mAdLayout.findViewById(R.id.splashLayout);
                // createFromPath gives null when the file is missing or cannot be decoded, which
                // leaves the layout with no background.
                mSplashLayout.setBackgroundDrawable(Drawable.createFromPath(path));

                mSplashChronometer = mAdLayout.findViewById(R.id.splashChronometer);
                // The tick listener acts only once the remaining seconds reach zero or below.
                mSplashChronometer.setBaseSeconds(5);
                mSplashChronometer.setOnTickChangeListener(new ChronometerView.OnTickChangeListener() {
                    @Override
                    public void onTickChanged(ChronometerView chronometer, long remainSeconds) {
                        LogUtil.debug(TAG, " remainSeconds: " + remainSeconds);
                        if (remainSeconds <= 0) {

                            //关闭视图
                            try {
                                // Removes the layout from the same container it was added to, with
                                // the same viewGroup-first order. Each step below has its own
                                // catch, so a failed removal or report still lets the close
                                // notification and onHide run.
                                if (viewGroup != null) {
                                    viewGroup.removeView(mSplashFullLayout);
                                } else if (windowManager != null) {
                                    windowManager.removeView(mSplashFullLayout);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //广告展示上报
                            try {
                                String resUrl = AdService.getResUrl();
                                LogUtil.debug(TAG, "report splash ad show, resUrl:" + resUrl);
                                // The report is sent only when the resource URL begins with http.
                                // adReport is joined with exactly one slash, and the query carries
                                // the event id, type 1, terminal 1, the device's location fields
                                // and the media id.
                                if (resUrl.startsWith("http")) {
                                    DeviceInfo deviceInfo = DeviceUtil.getDeviceInfo(ProxyEngine.getContext());
                                    String params = "id=" + event.getEventID() + "&type=1"
                                            + "&terminal=" + 1
                                            + "&deviceId=" + deviceInfo.getDeviceID()
                                            + "&cityId=" + deviceInfo.getCity_id()
                                            + "&city=" + deviceInfo.getCity()
                                            + "&regionId=" + deviceInfo.getRegion_id()
                                            + "&region=" + deviceInfo.getRegion()
                                            + "&countyId=" + deviceInfo.getCounty_id()
                                            + "&county=" + deviceInfo.getCounty()
                                            + "&areaId=" + deviceInfo.getArea_id()
                                            + "&area=" + deviceInfo.getArea()
                                            + "&mediaId=" + mediaId;
                                    if (resUrl.endsWith("/")) {
                                        resUrl += "adReport?" + params;
                                    } else {
                                        resUrl += "/adReport?" + params;
                                    }
                                    LogUtil.debug(TAG, "report splash ad show, all resUrl:" + resUrl);
                                    // Sent asynchronously, and its success or failure is only
                                    // logged; notifyAdClosed below runs without waiting for it.
                                    OkHttpUtils.get()
                                            .url(resUrl)
                                            .build()
                                            .execute(new StringCallback() {
                                                @Override
                                                public void onError(Call call, Exception e, int id) {
                                                    LogUtil.debug(TAG, "report splash ad show fail:" + e.getMessage());
                                                }

                                                @Override
                                                public void onResponse(String response, int id) {
                                                    LogUtil.debug(TAG, "report splash ad show sucess");

                                                }
                                            });

                                }

                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }

                            notifyAdClosed();
                            //通知序列隐藏
                            try {
                                if (AdService.getVisibleListener() != null) {
                                    AdService.getVisibleListener().onHide();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "onHide call err:" + e.getMessage());
                            }

                        }

                    }
                });
                mSplashChronometer.start();
                // mParams is a WindowManager.LayoutParams, which extends ViewGroup.LayoutParams,
                // so both containers accept it.
                if (viewGroup != null) {
                    viewGroup.addView(mSplashFullLayout, mParams);
                } else if (windowManager != null) {
                    windowManager.addView(mSplashFullLayout, mParams);
                }

                //通知序列显示
                try {
                    // Tells AdService's visibility listener that the splash is on screen; the
                    // matching onHide runs when the countdown ends.
                    if (AdService.getVisibleListener() != null) {
                        AdService.getVisibleListener().onShow();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onShow call err:" + e.getMessage());
                }
            }


        } catch (Exception e) {
            // The listener was already stored at the start, so this failure callback reaches the
            // caller.
            Log.e(TAG, e.getMessage());

            //回调失败
            notifyAdFailed();
        }
    }

    /*
     *
     * 1 线程下载广告图片
     * 2 图片下载完成后更新排期json
     * */
    private void startDownloadAdZip(AdEvent adEvent, String scheduleJson) {

        // Runs on the io thread and blocks on the download. The schedule is stored only after the
        // image is cached, so the event that is current at save time already has its file when
        // getShowEvent looks. For example, an img URL whose hashCode is -42 is saved as page_42,
        // the same name getImagePath builds.
        File directory = fileManager.getDirectory();
        String splashImgPath = getImagePath(adEvent, false);
        LogUtil.debug(TAG, "startDownloadAdZip splashImgPath:" + splashImgPath);
        // An event with no img value has nothing to fetch, and its schedule is not stored.
        if (splashImgPath.isEmpty()) {
            return;
        }

        File destFile = new File(directory.getPath(), "page_"
                + Math.abs(splashImgPath.hashCode()));
        LogUtil.debug(TAG, "startDownloadAdZip destFile.getPath():" + destFile.getPath());
        // An image that is already cached skips the download but still stores the schedule, since
        // the JSON may have changed.
        if (destFile.exists()) {
            //文件已存在
            LogUtil.debug(TAG, "destFile exists");
            scheduleLoaded(scheduleJson);
        } else {
            File zipFile = new File(directory.getPath(), "page_"
                    + Math.abs(splashImgPath.hashCode()));
            // The cache directory is created on first use; if that fails, nothing is stored.
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Log.e(TAG, "mkdir failure");
                    return;
                } else {
                    LogUtil.debug(TAG, "mkdir");
                }
            }
            LogUtil.debug(TAG, "zipFile.getPath():" + zipFile.getPath());
            boolean ok = AdDownloader.getInstance()
                    .download(splashImgPath, zipFile.getPath());
            // A failed download leaves the old schedule in place until a later requestSchedule
            // succeeds.
            if (ok) {
                LogUtil.debug(TAG, "download splashImgPath sucess ");
                scheduleLoaded(scheduleJson);
            } else {
                Log.e(TAG, "download error");
            }
        }
    }


    /*
     * 外部调用接口
     * */
    public void loadAdEvent(String mediaId, ADEventListener listener) {
        // Answers from the schedule stored by an earlier refresh: onAdLoaded if an event can be
        // shown now, onAdFailed otherwise. It then starts a background refresh that only affects
        // later calls, so with nothing stored yet it reports failure and only fills the store.
        LogUtil.debug(TAG, " loadAdEvent  mediaId:" + mediaId);

        try {

            mMediaId = mediaId;
            mEventListener = listener;

            //查找当前显示的广告
            AdEvent event = getShowEvent(mediaId);

            //没有可显示的广告则回调失败
            if (event == null) {
                notifyAdFailed();
            } else {
                //回调广告加载成功
                notifyAdLoaded();
            }

            //请求更新排期广告
            requestSchedule();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            //加载失败
            if (listener != null) {
                // Called directly instead of posted, so on this path onAdFailed runs on the
                // calling thread.
                listener.onAdFailed();
                mEventListener = null;
            }
        }

    }

    /**
     * Posts and clears the listener in the same way as notifyAdFailed.
     */
    public void notifyAdClosed() {
        LogUtil.debug(TAG, " notifyAdClosed ");
        if (mEventListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        mEventListener.onAdClosed();
                        mEventListener = null;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

    }

    /**
     * Posts and clears the listener in the same way as notifyAdFailed.
     */
    public void notifyAdLoaded() {

        LogUtil.debug(TAG, " notifyAdLoaded ");
        if (mEventListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        mEventListener.onAdLoaded();
                        mEventListener = null;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

    }

    /**
     * Shows the splash as a window-manager overlay using the layout parameters built in the
     * constructor.
     */
    public void showAdView(String mediaId, int ad_width, int ad_height, int showTime, int ad_type, ADEventListener listener) {
        LogUtil.debug(TAG, " showAdView by WindowManager");
        try {
            //屏幕提示广告
            showAdView(mediaId, null, mWindowManager, listener);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            mEventListener = listener;
            notifyAdFailed();
        }

    }

    /**
     * Shows the splash inside the given view group; a null group leaves nothing to add it to,
     * because no window manager is passed.
     */
    public void showAdView(String mediaId, ViewGroup adLayout, ADEventListener listener) {
        try {
            showAdView(mediaId, adLayout, null, listener);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            mEventListener = listener;
            notifyAdFailed();
        }

    }
}
