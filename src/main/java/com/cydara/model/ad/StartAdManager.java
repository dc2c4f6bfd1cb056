/*
 * Keeps the schedule of full-screen start-up ad images. The constructor reads cached flags and the
 * last schedule from the "SeldanixLiveSave" preferences. load fetches a newer schedule on a
 * background thread, downloads its images into the cache directory and stores the schedule.
 * getCurrentAdPath then picks the entry whose time window holds the current time. Images are named
 * by the MD5 of their URL, so schedule entries and files on disk are matched only through that
 * hash. One instance is shared through getInstance, and the schedule field is written by the load
 * thread and read by callers on other threads.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.MathProxy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.Manager;
import com.cydara.model.ManagerLoadCallback;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import okhttp3.Response;

/**
 * 开机启动广告
 */

public class StartAdManager extends Manager {
    private static StartAdManager instance = null;
    private Context context;
    private int dangbeiFlag;//1为开启
    private int huoqiangFlag;//1为开启
    /**
     * Array of entries with "s" and "e" (window start and end, in seconds), "img" (image URL) and
     * an optional "dur". It is null until a schedule is cached or loaded, and again after the
     * server reports a non-zero status.
     */
    private JSONArray schedule;
    private File adImgDir;
    /**
     * Set only as a side effect of getCurrentAdPath, so getAdDuration means something only after
     * that call found an entry; it keeps its old value when no entry matches.
     */
    private int adDuration = 0;

    /**
     * Scans entries in order and returns the first whose window holds the current device time,
     * with both ends included: for s=100 and e=200, a time of 200 still matches. The path is built
     * from the MD5 of the image URL without checking that the file exists. Returns null when there
     * is no schedule or no entry matches.
     */
    public String getCurrentAdPath() {
        if (schedule != null) {
            long timeStampSeconds = System.currentTimeMillis() / 1000;
            long s, e;
            for (Object obj : schedule) {
                JSONObject item = (JSONObject) obj;
                s = item.getLongValue("s");
                e = item.getLongValue("e");
                if (timeStampSeconds >= s && timeStampSeconds <= e) {
                    // Entries without "dur" default to 5.
                    adDuration = item.containsKey("dur") ? item.getIntValue("dur") : 5;
                    return adImgDir + "/" + MathProxy.getMd5(item.getString("img"));
                }
            }
        }
        return null;
    }

    public int getAdDuration() {
        return adDuration;
    }

    /**
     * Lazily creates the single instance; synchronized so two first calls can't create two. Later
     * calls ignore their context argument.
     */
    public static synchronized StartAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new StartAdManager(context);
        }
        return instance;
    }

    /**
     * Any failure while reading preferences is caught and leaves the flags at 0 and the schedule
     * unset.
     */
    private StartAdManager(Context context) {
        this.context = context;
        // Created here once; load creates it again if the non-zero-status branch deleted it.
        adImgDir = new File(context.getCacheDir() + "/adImg");
        if (!adImgDir.exists()) {
            adImgDir.mkdir();
        }
        try {
            SharedPreferences sp = this.context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
            dangbeiFlag = sp.getInt("dangbei", 0);
            // This key is "huoqiangs" both here and where it is written in load. The two
            // must stay the same.
            huoqiangFlag = sp.getInt("huoqiangs", 0);
            // Applies the cached flag at start-up, before any network result is known.
            JDPLiveAdControl.setEnabled(huoqiangFlag == 1);
            String scheduleStr = sp.getString("startAdSchedule", null);
            schedule = JSON.parseArray(scheduleStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread. Every exception is caught inside, so onLoadFinished always runs, even
     * when the update is dropped; a given callback then gets whether the update was applied.
     */
    public void load(final ManagerLoadCallback loadCallback) {
        // Stays true until onLoadFinished runs on the worker thread.
        loading = true;
        new Thread() {
            public void run() {
                boolean ok = false;
                String reqUrl = DomainDeclare.serviceUrl + "v1/livetvInfo/startup.php?p="
                        + Utils.getContentId(context, "METV").toLowerCase();
                try {
                    String strResult = OkHttpUtil.getStringSync(reqUrl);
                    JSONObject jsonObject = JSON.parseObject(strResult);
                    SharedPreferences sp = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
                    String cacheDateStr = jsonObject.getString("cacheDate");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // The server "cacheDate" is parsed as local time to the minute. A date older
                    // than the stored one throws below, so ok stays false and nothing else
                    // changes. An equal date is accepted, so the same response can be applied
                    // again.
                    long cacheDate = df.parse(cacheDateStr).getTime();
                    if (cacheDate >= sp.getLong("cacheDate", 0)) {
                        int dangbei = jsonObject.getIntValue("dangbei");
                        int huoqiang = jsonObject.getIntValue("huoqiang");
                        // Only a change from off to on, against the flag read at construction,
                        // enables and initialises the ad control; turning it off takes effect
                        // through the saved preference when the manager is next constructed.
                        if (huoqiang == 1 && huoqiangFlag == 0) {
                            JDPLiveAdControl.setEnabled(true);
                            JDPLiveAdControl.init(context.getApplicationContext());
                        }
                        // Saved before the images are fetched, so a failed download below still
                        // leaves the new date and flags stored while the schedule stays as before.
                        // dangbeiFlag and huoqiangFlag are not changed here.
                        sp.edit().putLong("cacheDate", cacheDate).putInt("dangbei", dangbei)
                                .putInt("huoqiangs", huoqiang).apply();
                        int status = jsonObject.getIntValue("status");
                        if (status == 0) {
                            JSONArray data = jsonObject.getJSONArray("data");
                            if (!adImgDir.exists()) {
                                adImgDir.mkdir();
                            }
                            // Runs before the downloads so that only files named by this
                            // response's URLs remain.
                            deleteStaleFiles(data);
                            for (Object item : data) {//下载图片
                                JSONObject itemObj = (JSONObject) item;
                                String imgUrl = itemObj.getString("img");
                                File imgFile = new File(adImgDir, MathProxy.getMd5(imgUrl));
                                // An empty file means an earlier download failed after
                                // createNewFile, so it is fetched again.
                                if (!imgFile.exists() || imgFile.length() == 0) {
                                    Log.d("StartAdManager", "create:" + imgFile.getName());
                                    imgFile.createNewFile();
                                    Response response = OkHttpUtil.execute(imgUrl);
                                    FileOutputStream out = new FileOutputStream(imgFile);
                                    try {
                                        out.write(response.body().bytes());
                                    } finally {
                                        out.close();
                                    }
                                }
                            }
                            // Reached only after every image was handled; an exception in the loop
                            // skips both this and the preference write.
                            schedule = data;
                            sp.edit().putString("startAdSchedule", data.toString()).apply();
                        } else {
                            Log.d("StartAdManager", "strResult:" + strResult);
                            // Any non-zero status clears the cached schedule and deletes the image
                            // directory, so no start ad is found afterwards.
                            sp.edit().remove("startAdSchedule").apply();
                            SharePatchFileUtil.deleteDir(adImgDir);
                            schedule = null;
                        }
                    } else {
                        // Makes the callback report false for an older cacheDate.
                        throw new Exception("cacheDate error");
                    }
                    ok = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs on both success and failure, and before the callback.
                onLoadFinished();
                if (loadCallback != null) {
                    loadCallback.onLoadResult(ok);
                }
            }
        }.start();
    }

    private void onLoadFinished() {
        loading = false;
        loaded = true;
    }

    /**
     * Deletes each file in the image directory whose name equals no entry's MD5 of "img"; a null
     * array deletes nothing.
     */
    private void deleteStaleFiles(JSONArray data) {
        if (data != null) {
            File[] files = adImgDir.listFiles();
            for (File file : files) {
                boolean needDelete = true;
                for (Object item : data) {
                    JSONObject itemObj = (JSONObject) item;
                    String imgUrl = itemObj.getString("img");
                    if (MathProxy.getMd5(imgUrl).equals(file.getName())) {
                        needDelete = false;
                        break;
                    }
                }
                if (needDelete) {
                    Log.d("StartAdManager", "delete:" + file.getName());
                    file.delete();
                }
            }
        }
    }

    /**
     * Both flags reflect the preference values read in the constructor.
     */
    public boolean isDangbeiEnabled() {
        return dangbeiFlag == 1;
    }

    public boolean isHuoqiangEnabled() {
        return huoqiangFlag == 1;
    }
}
