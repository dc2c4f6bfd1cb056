/*
 * Gathers playback telemetry for the TV player and hands each record to LogService as one request
 * URL with a query string. The public hooks (onChannelChange, onSourceChange, onSourceParseOk,
 * onTEResult, onSourceStartRender, onSourceLag, onSourceLagOver, onNoSourceCanPlay) update shared
 * static fields. sendFirstRenderLog reports the first frame of a source, and sendSourceLog reports
 * when the viewer leaves that source; resetState then clears the per-source fields. init must run
 * before any hook that reaches mainActivity, and release nulls it again. Durations come from
 * nowMillis, a monotonic clock, so they are only meaningful as differences.
 */
package com.cydara.util;

import android.content.Intent;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.ChannelTab;
import com.cydara.tv.LogService;
import com.cydara.tv.MainActivity;
import com.cydara.tv.Settings;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerLoadResult;
import com.tencent.tinker.loader.TinkerRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WarnLog {
    /**
     * Set by init and read for controllers, settings and the Context that starts LogService; null
     * after release.
     */
    private static MainActivity mainActivity = null;
    /**
     * Set by prepareSource, while parseFinished is set by onSourceParseOk; both must be true
     * before either log is sent, and resetState clears both.
     */
    private static boolean started;
    /**
     * Holds "-1" after a channel change, "1" once a frame renders and "0" when no source can play;
     * sendSourceLog turns a null into "-1".
     */
    private static String channelStatus;
    /**
     * Null means no failure; "2" marks a parse failure and "5" comes from onTEResult, and this
     * becomes sourceStatus when a source ends without over.
     */
    private static String failCode;
    /**
     * location and network are resolved lazily once and never reset, so the first values found
     * stay for the life of the process.
     */
    private static String location;
    private static String network;
    private static String romVersion;
    private static String quality;
    private static String appVersion;
    private static String videoParseVersion;
    private static String vendor;

    private static String model;

    private static String playUrl;
    private static String channelId;
    private static String sourceId;

    private static String sourceType;
    private static String programName;
    private static String uuid;

    private static long appStartTime;

    private static boolean parseFinished;
    /**
     * Set when a source is picked and zeroed after its first-render log; zero steers sendSourceLog
     * into its after-render branch.
     */
    private static long sourceStartTime;
    private static long renderTime;

    private static String tabName;
    /**
     * Value of getLiveState: 0 sends device fields to one logstore, and 1 or 2 add a fixed
     * playState label and go to the other logstore.
     */
    private static int playMode;

    /**
     * Lag bookkeeping in nowMillis units; only lags after a 10 s grace period following renderTime
     * are counted.
     */
    private static long lagStartTime;
    private static int lagCount;
    private static long lagDuration;

    /**
     * Set by onNoSourceCanPlay and cleared only by onChannelChange; while set, no log is sent and
     * prepareSource leaves started false.
     */
    private static boolean noSourceCanPlay;
    private static String firstRenderDuration;

    /**
     * Reports the source being left and then always clears per-source state, even when the guard
     * rejects the send.
     */
    private static synchronized void sendSourceLog(boolean over) {
        if (!noSourceCanPlay && started && parseFinished && channelId != null) {
            // over wins and gives "4"; otherwise a recorded failure code is used, or "3" when
            // there is none.
            String state = over ? "4" : (failCode == null ? "3" : failCode);
            if (channelStatus == null) {
                channelStatus = "-1";
            }

            // A zero start time here means the first-render log was already sent for this source,
            // since channelId is only set by onSourceChange together with sourceStartTime. This
            // branch always reports state "4" with watch time and lag totals; for example, a
            // render at 5000 and leaving at 65000 gives p_w_duration "60000".
            if (sourceStartTime == 0) {
                String redurationTime = "" + (nowMillis() - renderTime);
                sendLogInternal("-1", "4", firstRenderDuration, redurationTime, ""+lagCount, ""+lagDuration, "-1");

            } else {
                // The source never rendered, so the time spent waiting on it is reported, or "-1"
                // when over is true.
                String durationTime = over ? "-1" : ("" + (nowMillis() - sourceStartTime));
                sendLogInternal(channelStatus, state, "-1", "-1", "-1", "-1", durationTime);
            }
            resetState();
        } else {
            Log.e("WarnLog", "send log error no starting or not parse end or noSourceCanPlay or _ChannelID is null");
            resetState();
        }
    }

    private static void sendFirstRenderLog() {
        // The sourceStartTime check limits this log to one per source, because the log zeroes it.
        if (!noSourceCanPlay && started && parseFinished && channelId != null && sourceStartTime != 0) {
            renderTime = nowMillis();
            // For example, a source picked at 1000 and rendered at 3500 gives "2500".
            firstRenderDuration = "" + (renderTime - sourceStartTime);

            sendLogInternal(channelStatus, "1", firstRenderDuration, "-1", "-1", "-1", "-1");
            sourceStartTime = 0;

        } else {
            Log.e("WarnLog", "can not send this log!");
        }
    }

    private static void resetState() {
        sourceId = null;
        channelId = null;
        sourceType = null;
        programName = null;
        started = false;
        failCode = null;
        parseFinished = false;
        playUrl = null;
        quality = null;
        sourceStartTime = 0;
        renderTime = 0;
        firstRenderDuration = null;
        lagCount = 0;
        lagDuration = 0;
    }

    /**
     * Parameters are positional and fill the fixed field names; the fields shared by all modes
     * come from the static state at the moment of the call.
     */
    private static void sendLogInternal(String channelStatus, String state, String firstRenderDuration, String reDuratonTime, String lagnum, String lagduration, String durationTime) {
        Map<String, String> map = new HashMap<String, String>();
        if (playMode==0) {
            map.put("channelStatus", channelStatus);
            map.put("romVersion", romVersion);
            map.put("vendor", vendor);
            map.put("quality", quality == null ? "-1" : quality);
            // Whole minutes since init, using integer division: 150000 ms gives "2".
            map.put("p_duration", "" + (nowMillis() - appStartTime) / (60 * 1000));
            map.put("model", model);
            map.put("p_w_duration", reDuratonTime);
            TinkerLoadResult tinkerLoadResult = null;
            try {
                // If Tinker throws or has no patchVersion config, patchVersion is sent as "-1".
                tinkerLoadResult = Tinker.with(mainActivity).getTinkerLoadResultIfPresent();
            } catch (TinkerRuntimeException e) {

            }
            if (tinkerLoadResult != null && tinkerLoadResult.getPackageConfigByName("patchVersion") != null) {
                map.put("patchVersion", tinkerLoadResult.getPackageConfigByName("patchVersion"));
            } else {
                map.put("patchVersion", "-1");
            }
        } else if (playMode==1 ) {
            map.put("playState", "时移");
        } else if (playMode==2 ) {
            map.put("playState", "回看");
        }

        try {
            // Uses the wall-clock date, unlike the durations; the topic is the current yyyy-MM-dd.
            String topic = URLEncoder.encode( new SimpleDateFormat("yyyy-MM-dd").format( new Date() ), "UTF-8" );
            map.put( "__topic__", topic );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        map.put("APIVersion", "0.6.0");
        map.put("channelID", channelId);
        map.put("sourceStatus", state);
        map.put("sourceType", sourceType);
        map.put("location", getLocation());
        map.put("network", getNetwork());
        map.put("appVersion", appVersion);
        map.put("videoparseVersion", videoParseVersion);

        map.put("playurl", playUrl);

        map.put("s_p_duration", firstRenderDuration);
        map.put("e_p_duration", durationTime);

        map.put("name", programName);

        map.put("k_times", lagnum);
        map.put("k_duration", lagduration);

        // Settings are read on every send, so changes show up in the next record.
        map.put("sourceState", Settings.getInstance(mainActivity).getSourceSortMode()+"");
        map.put("sourceID", sourceId);
        map.put("uuid", uuid);
        map.put("tabName", tabName);
        map.put("decodeType", Settings.getInstance(mainActivity).getDecodeType()+"");
        Log.d("WarnLog", "sendLogInternal:" + map.toString());

        String url;
        if (playMode==0) {
            url = "http://livetv.cn-qingdao.log.aliyuncs.com/logstores/metv/track";
        } else {
            url = "http://livetv.cn-qingdao.log.aliyuncs.com/logstores/timeshift/track";
        }

        // Values are appended without encoding, in HashMap order; model, programName, playUrl and
        // tabName are URL-encoded where they are set, and a null value appears as the text "null".
        StringBuilder stringBuilder = new StringBuilder(url);
        if (map != null) {
            stringBuilder.append("?");
            for (String key : map.keySet()) {
                stringBuilder.append(key).append("=").append(map.get(key)).append("&");
            }
            // Drops the trailing "&"; the map always has entries, so there is always one to drop.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        // The network send is handed to LogService; if startService throws, the record is printed
        // and lost.
        Intent intent = new Intent(mainActivity.getApplicationContext(), LogService.class);
        intent.setAction("action.LOG_SEND");
        intent.putExtra("url", stringBuilder.toString());
        try {
            mainActivity.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the per-process fields once; appStartTime is the base for p_duration, and model falls
     * back to "-1" if encoding fails.
     */
    public static void init(MainActivity activity) {
        appStartTime = nowMillis();
        uuid = SystemInfo.getNewUUID(activity);
        romVersion = Utils.getSystemProperty("ro.product.firmware", "-1");
        appVersion = CurrentAppVersion.getRealVerName(activity);
        mainActivity = activity;
        vendor = CurrentAppVersion.getMarketCode2(activity)+"";
        try {
            model = URLEncoder.encode(Utils.getSystemProperty("ro.product.model", "-1"),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            model = "-1";
            e.printStackTrace();
        }
    }

    public static void setVideoParseVersion(String fileVersion) {
        Log.d("WarnLog", "parseFileVersion:" + fileVersion);
        videoParseVersion = fileVersion;
    }

    /**
     * When noSourceCanPlay is set, started stays false so later sends for this source are
     * rejected.
     */
    private static void prepareSource() {
        if (!noSourceCanPlay) {
            playMode = mainActivity.getSourceController().getLiveState();
            started = true;
        }
    }

    /**
     * Caches the mapped province on first use, or "-1" when the location manager has none.
     */
    private static String getLocation() {
        if (location == null) {
            String province = mainActivity.getDataManager().getLocationManager().getProvince();
            if (province == null) {
                location = "-1";
            } else {
                location = Utils.matchProvince(province);
            }
        }
        return location;
    }

    private static String getNetwork() {
        if (network == null) {
            String _network = mainActivity.getDataManager().getLocationManager().getNetworkType();
            if (_network == null) {
                network = "-1";
            } else {
                network = Utils.matchCarrier(_network);
            }
        }
        return network;
    }

    /**
     * Flushes the old source first, since sendSourceLog resets state; capturing the new source
     * before it would report and then wipe the new values.
     */
    public static void onSourceChange(boolean over) {
        Log.d("WarnLog", "onSourceChange:" + over);
        sendSourceLog(over);

        if (mainActivity.getSourceController().getCurrentSource() != null) {
            prepareSource();

            JSONObject channelObject = mainActivity.getChannelController().getCurrentChannel();
            if (channelObject != null) {
                channelId = "" + channelObject.getIntValue("chid");
                try {
                    programName = URLEncoder.encode(channelObject.getString("name"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    programName = channelObject.getString("name").replace(" ","");
                }
            }
            // A 1-based position in the source list, so index 0 is sent as "1".
            sourceId = "" + (mainActivity.getSourceController().getCurrentIndex() + 1);
            sourceType = mainActivity.getSourceController().getCurrentSource().getString("type");
            String _playUrl = mainActivity.getSourceController().getCurrentSource().getString("playUrl");
            // Drops one leading newline byte and keeps at most 30 chars: a 50-char URL that starts
            // with a newline keeps chars 1 to 29.
            if (_playUrl.getBytes()[0] == 0x0A) {
                playUrl = _playUrl.substring(1, Math.min(30, _playUrl.length()));
            } else {
                playUrl = _playUrl.substring(0, Math.min(30, _playUrl.length()));
            }

            try {
                playUrl = URLEncoder. encode(playUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Base for the first-render duration and for the wait time reported if the source is
            // left before rendering.
            sourceStartTime = nowMillis();
        }
    }

    /**
     * parseFinished is set even on failure, so a failed parse can still be reported, with failCode
     * "2".
     */
    public static void onSourceParseOk(boolean succeed) {
        Log.d("WarnLog", "onSourceParseOk:" + succeed);
        if (!succeed) {
            failCode = "2";
        }
        parseFinished = true;
    }

    public static void onSourceStartRender(int width, int height) {
        Log.d("WarnLog", "onSourceStartRender");
        channelStatus = "1";
        // Both sides must reach the bounds: 1920x1080 gives "1", while 1280x576 gives "0".
        if (width >= 1280 && height >= 720) {
            quality = "1";
        } else {
            quality = "0";
        }
        sendFirstRenderLog();
    }
    public static void onSourceLag(){
        Log.d("WarnLog", "onSourceLag");
        lagStartTime=nowMillis();
    }
    /**
     * Example with a render at 10000: a lag from 15000 to 23000 starts inside the grace period, so
     * 23000-10000-10000 = 3000 is added; a lag from 25000 to 27000 adds its full 2000. A lag that
     * ends inside the grace period leaves lagStartTime set.
     */
    public static void onSourceLagOver(){
        Log.d("WarnLog", "onSourceLagOver");
        long lagEndTime=nowMillis();
        // lags within the first 10 s after the first render are not counted
        if (lagStartTime!=0 && renderTime!=0 && lagEndTime-renderTime >= 10000){
            lagCount++;
            if (lagStartTime>renderTime+10000){
                lagDuration+=lagEndTime-lagStartTime;
            }else{
                lagDuration+=(lagEndTime-renderTime-10000);
            }
            lagStartTime=0;
        }
    }
    /**
     * A failed tab lookup keeps the previous tabName; clearing noSourceCanPlay lets the new
     * channel's sources log again.
     */
    public static void onChannelChange() {
        Log.d("WarnLog", "onChannelChange");
        try {
            int index = mainActivity.getChannelController().getTabIndex();
            tabName = mainActivity.getDataManager().getChannelManager().getTabs().get(index).getTagName();
            tabName = URLEncoder.encode(tabName, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        channelStatus = "-1";
        noSourceCanPlay = false;
    }

    public static void onNoSourceCanPlay() {
        Log.d("WarnLog", "onNoSourceCanPlay");
        channelStatus = "0";
        // Sends before setting the flag, because a set flag would make sendSourceLog reject this
        // very log.
        sendSourceLog(false);
        noSourceCanPlay = true;
    }

    /**
     * Passes over=true, so a pending unrendered source is reported with state "4" and no duration.
     */
    public static void onSourceReady() {
        if (mainActivity != null && mainActivity.isLoaded()) {
            onSourceChange(true);
        }
    }

    /**
     * LOG_RELEASE is skipped when the IsAar metadata is true; mainActivity is cleared either way.
     */
    public static void release() {
        if (mainActivity != null && !Utils.getMetaDataBoolean(mainActivity, "IsAar")) {
            Intent intent = new Intent(mainActivity.getApplicationContext(), LogService.class);
            intent.setAction("action.LOG_RELEASE");
            mainActivity.startService(intent);
        }
        mainActivity = null;
    }

    /**
     * Only failures are recorded; this overwrites any earlier code, so the last failure wins.
     */
    public static void onTEResult(boolean succeed) {
        Log.d("WarnLog", "onTEResult:" + succeed);
        if (!succeed) {
            failCode = "5";
        }
    }

    /**
     * Derived from System.nanoTime, so it is monotonic but is not a wall-clock timestamp.
     */
    public static long nowMillis() {
        return System.nanoTime() / 1000000L;
    }
}
