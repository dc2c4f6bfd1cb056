/*
 * Loads the channel catalogue on a background thread and answers once through the callback given
 * to load. fetchChannelList asks the discovery service, keyed by content id and carrier, for a
 * version and a database URL. An unchanged version is served from the channel.txt cache; a new one
 * is downloaded and cached. Every path ends in parseChannels. Failures record errorCode ("2" no
 * reply, "3" unusable reply, "4" download error, "5" parse error), and some also clear
 * channelVersion so the next load downloads again.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.live_utils.SendWarnUtil;
import cn.seldanix.live_utils.SuperHttpUtil;
import cn.seldanix.live_utils.Wcc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.AllChannels;
import com.cydara.model.bean.ChannelTab;
import com.cydara.util.Utils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ChannelManager extends Manager {
    private Context context;

    /**
     * Null until a parse succeeds. Every accessor below dereferences it except getErrorCode and
     * the two start-channel getters.
     */
    private AllChannels channels;

    private ManagerLoadCallback loadCallback;
    private long loadStartTime;

    private String errorCode;

    public ChannelManager(Context context) {
        this.context = context;
    }

    /**
     * Returns at once. loading is set before the worker starts, and the callback later runs on
     * that worker thread.
     */
    public void load(ManagerLoadCallback loadCallback) {
        loadStartTime = System.currentTimeMillis();
        this.loadCallback = loadCallback;
        loading = true;
        new Thread() {
            @Override
            public void run() {
                fetchChannelList();
            }
        }.start();
    }

    /**
     * Null or unparseable text reports false, and success sets loaded and reports true. A parse
     * exception removes channelVersion, so the next load fetches a fresh copy.
     */
    private void parseChannels(String json) {
        if (json != null) {
            try {
                channels = new AllChannels(context.getApplicationContext(), json);
                loaded = true;
                loading = false;
                Log.d("ChannelListManager", "loaded:channels success time " + (System.currentTimeMillis() - loadStartTime));
                loadCallback.onLoadResult(true);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                SharedPreferences preferences = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("channelVersion");
                editor.apply();
                CrashReport.postCatchedException(e);
                errorCode = "5";
            }
        }
        loading = false;
        Log.e("ChannelListManager", "loaded:channels failed time" + (System.currentTimeMillis() - loadStartTime));
        loadCallback.onLoadResult(false);
    }

    private void fetchChannelList() {
        //直播频道列表
        String url = DomainDeclare.serviceUrl + "v1/livetvInfo/discovery.php" + "?apiVersion=1.0.1" + "&product=";
        SharedPreferences preferences = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
        String channelVersion = Utils.getContentId(context, "METV");
        Log.d("ChannelListManager", "use " + channelVersion + " channel");
        url += (channelVersion.toLowerCase() + "&network=");
        String carry = preferences.getString("NetworkType", null);
        // With no saved NetworkType, this worker polls every 100 ms with no time limit until the
        // location manager is loaded, then uses its network type.
        if (carry == null) {
            // wait until the location manager has resolved the carrier
            while (!DataManager.getInstance(context).getLocationManager().isLoaded()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            carry = DataManager.getInstance(context).getLocationManager().getNetworkType();
        }
        // Null becomes CTCC. A name containing one of three fixed substrings becomes CTCC, CUCC or
        // CMCC, and anything else becomes QITA.
        url += carry == null ? "CTCC" : carry.contains("电信") ? "CTCC" : carry.contains("联通") ? "CUCC" : carry.contains("移动") ? "CMCC" : "QITA";
        String channelMsg = null;
        try {
            channelMsg = SuperHttpUtil.httpGet(url, false, false);
        } catch (IOException e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
        if (channelMsg != null) {
            try {
                JSONObject jo = JSON.parseObject(channelMsg);
                if (jo.getString("ajaxResult").equals("success")) {
                    String serverVersion = jo.getString("version");
                    String localVersion = preferences.getString("channelVersion", null);
                    String channelsDbUrl = jo.getString("url");
                    // A matching version means the cache should be current, so the local copy is
                    // tried first and channelsDbUrl is downloaded only if the cache is missing.
                    if (serverVersion.equals(localVersion)) {
                        loadLocalOrFallback(true, channelsDbUrl);
                        return;
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("channelVersion", serverVersion);
                    editor.apply();
                    //直播源数据库
                    downloadChannels(channelsDbUrl, true);
                    return;
                }
            } catch (Exception e) {
                // Malformed JSON or missing fields end here with code 3. A reply whose ajaxResult
                // is not "success" skips this catch and falls through without setting a code.
                errorCode = "3";
                e.printStackTrace();
                CrashReport.postCatchedException(e);
            }
        } else {
            errorCode = "2";
        }
        SendWarnUtil.sendWarning("3", "live", "", "");
        loadLocalOrFallback(false, null);
    }

    /**
     * With isServerSide true, the server confirmed the cached version, so a missing cache triggers
     * one download. With false, a missing cache ends the load as failed. Together with
     * downloadChannels this allows at most one download per load.
     */
    private void loadLocalOrFallback(boolean isServerSide, String dbUrl) {
        Log.d("ChannelListManager", "use local channels");
        String json = readLocalCache();
        if (json != null) {
            decryptAndParse(json);
        } else if (isServerSide) {
            downloadChannels(dbUrl, false);
        } else {
            parseChannels(null);
        }
    }

    private void decryptAndParse(String json) {
        // Failure is signalled by the string "error". That case clears channelVersion, so the next
        // load downloads instead of reusing this cache.
        String str = Wcc.decryptOrDefault(context, json);
        if (str.equals("error")) {
            CrashReport.postCatchedException(new Exception("decrypt error"));
            SharedPreferences preferences = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
            preferences.edit().remove("channelVersion").apply();
            parseChannels(null);
        } else {
            parseChannels(str);
        }
    }

    /**
     * With isServerSide true (right after a version change), a failure falls back to the cache.
     * With false (already after a cache miss), it ends in a warning and a failed load.
     */
    private void downloadChannels(String dbUrl, boolean isServerSide) {
        Log.d("ChannelListManager", "downloadChannels");
        String json = null;
        try {
            //获取json文件
            json = SuperHttpUtil.httpGet(dbUrl, true, false);
        } catch (IOException e) {
            e.printStackTrace();
            SharedPreferences preferences = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("channelVersion");
            editor.apply();
            CrashReport.postCatchedException(e);
            errorCode = "4";
        }
        if (json != null) {
            // The text is cached as downloaded, before decryption, which is the form
            // decryptAndParse expects on a later load.
            writeLocalCache(json);
            decryptAndParse(json);
        } else if (isServerSide) {
            loadLocalOrFallback(false, null);
        } else {
            SendWarnUtil.sendWarning("3", "live", "", "");
            parseChannels(null);
        }
    }

    void setCityName(String cityName) {
        // Only "unknown" maps to the default city; any other value, including null, is passed
        // through unchanged.
        String city = "unknown".equals(cityName) ? "上海" : cityName;
        channels.fillProvinceTab(city);
    }

    void sortChannels() {
        channels.fillHdTab();
    }

    void prepareChannels() {
        channels.fillFavoriteTab();
    }

    public void setChannelInfo(JSONObject jo) {
        channels.processIptvSources(jo);
    }

    public JSONObject getChannel(int tabID, int channelID) {
        return getTabs().get(tabID).getChannelList().getChannel(channelID);
    }

    public ArrayList<ChannelTab> getTabs() {
        return channels.getTabs();
    }

    /**
     * Lines are joined without separators, so line breaks in the file are dropped. A missing file
     * or a read error yields null.
     */
    private String readLocalCache() {
        String result = null;
        File file = new File("/data/data/" + context.getPackageName() + "/channel.txt");
        if (file.exists()) {
            try {
                FileReader reader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(reader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                result = stringBuilder.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void writeLocalCache(String json) {
        File file = new File("/data/data/" + context.getPackageName() + "/channel.txt");
        try {
            FileWriter writer = new FileWriter(file.getAbsolutePath());
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(json);
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 属性json表
     */
    public JSONObject getSourcePriorities() {
        return channels.getPlayerConfig();
    }

    /**
     * ip列表json
     */
    public JSONObject getEpgConfig() {
        // Maps each source type to a "/"-separated host list, which
        // SourceController.rewritePlayUrl reads.
        return channels.getIpMap();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getStartChannelCode() {
        return channels == null ? null : channels.getActiveDcCode();
    }

    public int getStartChannelTimes() {
        return channels == null ? 0 : channels.getActiveDcType();
    }
}
