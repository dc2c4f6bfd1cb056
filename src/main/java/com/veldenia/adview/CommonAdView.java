/*
 * Polls a remote ad service and decides which ad schedule is current for this device.
 * requestConfig and requestSchedule each run a Retrofit call on the io scheduler and, from
 * completion or error, repost their own Runnable on the handler, so each keeps one pending repeat
 * at its interval. A schedule whose event is live now is downloaded and unzipped into the ad cache
 * if needed, then stored, handed to AdService and reported through the listener. The showing flag,
 * cleared by the close methods, stops an unchanged schedule from being reported twice.
 */
package com.veldenia.adview;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.veldenia.adview.api.AdApi;
import com.veldenia.adview.util.AdCache;
import com.veldenia.adview.util.AdDownloader;
import com.veldenia.adview.util.CommonUtils;
import com.veldenia.adview.util.ConfigParser;
import com.veldenia.adview.callback.ADEventListener;
import com.veldenia.adview.model.AdEvent;
import com.veldenia.adview.model.ConfigResult;
import com.veldenia.adview.model.ScheduleResult;
import com.veldenia.adview.view.PlayerManager;
import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;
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

public class CommonAdView implements SurfaceHolder.Callback{
    private Retrofit retrofit;
    private Context context;
    private String mediaId;
    private ADEventListener listener;
    private AdApi adApi;
    /**
     * Both intervals are in seconds and become milliseconds only when posted; 10 * 60 is 600 s,
     * and a config reply can replace either value.
     */
    private int requestInterval = 10 * 60;
    private int configInterval = 10 * 60;
    /**
     * Bound to the looper of the thread that builds the singleton; network callbacks run on io
     * threads, so listener calls and the next polls are posted through this handler onto that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * True after a schedule was reported as loaded and false again after closeAd or
     * notifyAdClosed; notifyAdLoaded reads it to skip repeats.
     */
    private boolean showing = false;
    private AdCache cache;
    private static CommonAdView instance;

    private Runnable configRunnable = new Runnable() {
        @Override
        public void run() {
            requestConfig();
        }
    };

    private Runnable scheduleRunnable = new Runnable() {
        @Override
        public void run() {
            requestSchedule();
        }
    };

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;


    private CommonAdView(Context context,String url){
        this.context = context;

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient httpClient  = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();

        // Retrofit rejects a base URL without a trailing slash, so a path ending in /ad becomes
        // /ad/; an empty URL is left as it is.
        if(!TextUtils.isEmpty(url)&&!url.endsWith("/")){
            url = url + "/";
        }

        // Retrofit asks converter factories in the order added, so the scalars converter takes
        // String and primitive bodies and Gson takes the rest.
        retrofit = new Retrofit.Builder().baseUrl(url).addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).client(httpClient).build();
        adApi = retrofit.create(AdApi.class);

        cache = new AdCache(new File(context.getCacheDir().getAbsolutePath(),"ad/"),5 * 1024 * 1024,150,30 * 24 * 3600);


        // overlay window parameters: top-left, not focusable or touchable, keeps the screen on
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
    }

    /**
     * Only the first call builds the instance; context and url passed on later calls are ignored,
     * so the base URL cannot change afterwards.
     */
    public static CommonAdView getInstance(Context context,String url){
        if(instance == null){
            synchronized (CommonAdView.class){
                if(instance == null){
                    instance = new CommonAdView(context,url);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the first event whose window strictly contains the current time, or null for a null
     * list, an empty list or no match. Times use the yyyyMMddHHmmss pattern in the device's
     * default time zone; an event whose times fail to parse is logged and skipped, and an event
     * starting or ending at exactly now does not match.
     */
    private AdEvent findCurrentEvent(List<AdEvent> adList){
        if(adList == null){
            LogUtil.debug("CommonAdView","ad event list is null, return");
            return null;
        }
        AdEvent event = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        long curTime = System.currentTimeMillis();
        LogUtil.debug("CommonAdView"," getCurScheduleEvent cur time : " + curTime);
        for(AdEvent e : adList){

            try {
                long startTime = format.parse(e.getStartTime()).getTime();
                long endTime = format.parse(e.getEndTime()).getTime();
                LogUtil.debug("CommonAdView","event start : " + startTime + "; end : " + endTime);
                if(curTime > startTime && curTime < endTime){
                    event = e;
                    break;

                }
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }

        return event;
    }

    private void downloadAndShow(AdEvent event,String scheduleJson){
        File cacheDir = cache.getDirectory();

        String eventPath = event.getPath();
        LogUtil.debug("CommonAdView","event path : " + eventPath);

        // Both names come from the absolute hash of the event path, so one path maps to one zip
        // and one extracted folder; a hash of Integer.MIN_VALUE stays negative under Math.abs and
        // gives a name with a minus sign. An existing folder counts as already downloaded and
        // skips the network.
        File dest = new File(cacheDir.getPath(),"page_" + Math.abs(eventPath.hashCode()));
        if(dest.exists()){
            LogUtil.debug("CommonAdView","destFile exists");
            notifyAdLoaded(scheduleJson);
        }else{
            File destFile = new File(cacheDir.getPath(),Math.abs(eventPath.hashCode()) + ".zip");

            if(!cacheDir.exists()){
                boolean b = cacheDir.mkdirs();
                if(b){
                    LogUtil.debug("CommonAdView","mkdir");
                }else{
                    LogUtil.error("CommonAdView","mkdir failure");
                    notifyAdFailed();
                    return;
                }
            }
            // Runs on the io thread that delivered the schedule, and the returned result is
            // checked at once, so download and unzip end before the listener hears anything.
            boolean res = AdDownloader.getInstance().download(event.getPath(),destFile.getPath());
            if(res){
                boolean unzipRes = CommonUtils.unzip(destFile,dest.getPath()+ "/");
                LogUtil.debug("CommonAdView","unzip result " + unzipRes);

                if(unzipRes){
                    cache.setWorking(false);
                    notifyAdLoaded(scheduleJson);
                }else{
                    notifyAdFailed();
                }
            }else{
                LogUtil.error("CommonAdView","download error");
                notifyAdFailed();

            }
        }

    }


    /**
     * Returns early when the schedule stored under mediaId equals this one and an ad is already
     * showing, so a poll that brings back an unchanged schedule does not reload the ad. Otherwise
     * the JSON is saved, handed to AdService and announced on the handler thread.
     */
    private void notifyAdLoaded(String scheduleJson){
        String localJson = PrefsUtil.getString(mediaId, "");
        if(!TextUtils.isEmpty(localJson)){
            if(localJson.equals(scheduleJson) && showing){
                LogUtil.debug("CommonAdView", "ad is show and schedule is not update, return");
                return;
            }
        }

        PrefsUtil.putString(mediaId, scheduleJson);
        AdService.setScheduleJson(scheduleJson);
        showing = true;
        LogUtil.debug("CommonAdView", " notifyAdLoaded ");
        if(listener != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdLoaded();
                }
            });
        }
    }


    /**
     * Only informs the listener; showing and the stored schedule are left as they are.
     */
    private void notifyAdFailed(){

        LogUtil.debug("CommonAdView", " notifyAdFailed ");

        if(listener != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailed();
                }
            });
        }
    }

    private void requestSchedule(){
        if(adApi != null){
            String appkey = AppKeyUtil.getAppKey();
            // Region and city come from area_info JSON in preferences; when it is empty or parsing
            // gives null, both are sent as empty strings.
            String s = PrefsUtil.getString("area_info","");
            String cityId = "";
            String regionId = "";
            if(!TextUtils.isEmpty(s)){
                AreaInfo areaInfo = JsonUtil.getInstance().fromJson(s,AreaInfo.class);
                if(areaInfo != null){
                    regionId = areaInfo.getData().getRegion_id();
                    cityId = areaInfo.getData().getCity_id();
                }
            }
            LogUtil.debug("CommonAdView", "requestSchedule" +
                    " mediaId : " + mediaId + "; regionId : " + regionId +
                    "; cityId : " + cityId + "; appKey : " + appkey );

            adApi.getSchedule(mediaId,regionId,cityId,appkey)
                    .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    .subscribe(new Observer<ScheduleResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ScheduleResult scheduleResult) {
                            onSuccess(scheduleResult);
                        }

                        @Override
                        public void onError(Throwable e) {
                            notifyAdFailed();
                            handler.removeCallbacks(scheduleRunnable);
                            // The next poll is still scheduled after an error; removing first
                            // keeps at most one pending scheduleRunnable.
                            handler.postDelayed(scheduleRunnable,requestInterval * 1000);
                        }

                        @Override
                        public void onComplete() {
                            // A single Retrofit call emits one result and then completes, so a
                            // successful poll reschedules here, after onNext has run.
                            handler.removeCallbacks(scheduleRunnable);
                            handler.postDelayed(scheduleRunnable,requestInterval * 1000);
                        }

                        public void onSuccess(ScheduleResult scheduleResult) {
                            LogUtil.debug("CommonAdView", "requestSchedule onSuccess . ");
                            // Only a reply with ret "0" counts; the whole result is then turned
                            // back into JSON so notifyAdLoaded can store it and compare it with
                            // the stored copy.
                            if(scheduleResult == null ||!"0".equals(scheduleResult.getRet())){
                                notifyAdFailed();
                                return;
                            }
                            String scheduleJson = new Gson().toJson(scheduleResult);

                            AdEvent event = findCurrentEvent(scheduleResult.getResult());
                            if(event != null){
                                // An event with no package path but an index page needs no
                                // download and is reported at once; every other event goes through
                                // downloadAndShow.
                                if(TextUtils.isEmpty(event.getPath()) && !TextUtils.isEmpty(event.getIndexPage())){
                                    notifyAdLoaded(scheduleJson);
                                }else{
                                    downloadAndShow(event,scheduleJson);
                                }

                            }else{
                                notifyAdFailed();
                                LogUtil.debug("CommonAdView", "cur schedule is null.");

                            }
                        }
                    });
        }
    }




    public AdCache getCache() {
        return cache;
    }

    /**
     * Clears showing and broadcasts a close request with force_close_ad set; the listener is not
     * called here.
     */
    public void closeAd(){
        showing = false;
        Intent intent = new Intent("com.shike.ad.closed");
        intent.putExtra("force_close_ad",true);
        context.sendBroadcast(intent);

    }
    /**
     * Clearing showing lets the next poll report even an unchanged schedule again.
     */
    public void notifyAdClosed(){
        LogUtil.debug("CommonAdView",  " notifyAdClosed ");
        showing = false;
        if(listener != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClosed();
                }
            });
        }
    }
    public void requestConfig(){
        if(adApi != null){
            adApi.getConfig().subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    .subscribe(new Observer<ConfigResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ConfigResult configResult) {
                            onSuccess(configResult);
                        }

                        @Override
                        public void onError(Throwable e) {
                            handler.removeCallbacks(configRunnable);
                            handler.postDelayed(configRunnable,configInterval * 1000);
                        }

                        @Override
                        public void onComplete() {
                            // configInterval was updated in onNext before this runs, so a reply
                            // setting configInterval to 1800 puts the next config request
                            // 1,800,000 ms later.
                            handler.removeCallbacks(configRunnable);
                            handler.postDelayed(configRunnable,configInterval * 1000);
                        }

                        public void onSuccess(ConfigResult configResult) {
                            if(configResult != null && "0".equals(configResult.getRet())){
                                String configJson = new Gson().toJson(configResult);
                                AdService.setConfigJson(configJson);

                                // The second argument is the default given to
                                // ConfigParser.parseInt: 3600 for configInterval, which differs
                                // from the initial 600, and 600 for requestInterval.
                                configInterval = ConfigParser.parseInt(configResult.getConfigValue("configInterval"), 3600);
                                requestInterval = ConfigParser.parseInt(configResult.getConfigValue("requestInterval"), 10 * 60);

                                LogUtil.debug("CommonAdView", "requestConfig configInterval : " + configInterval +
                                            ";requestInterval : " + requestInterval);
                            }
                        }
                    });
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player draws into this surface once it exists; the other two callbacks do nothing.
        PlayerManager.getInstance().setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
