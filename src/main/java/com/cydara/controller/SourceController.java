/*
 * Keeps the ordered play sources for the current channel, chooses which one plays, and turns parse
 * results into play requests for registered SourceListener objects. loadSources sorts the list and
 * plays a start index. The switching methods all end in playSource, which rewrites the URL host,
 * asks listeners whether the type is disabled and hands the entry to ParseManager. Results come
 * back through onParseResult or onParseError. In liveState 1 (time-shift) every switch parses with
 * timeShift.
 */
package com.cydara.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.DataManager;
import com.cydara.model.ParseManager;
import com.cydara.tv.Settings;
import com.cydara.util.Utils;
import com.cydara.util.WarnLog;

import java.util.Map;

public class SourceController extends Controller<SourceController.SourceListener> implements ParseManager.ParseCallback {
    private static SourceController instance;

    private Context context;

    private JSONArray sources;
    private JSONObject currentSource;
    /**
     * Index into sources of the entry last passed to playSource; it is set even when that entry's
     * type turns out to be disabled.
     */
    private int currentIndex;
    //播放列表的开始index
    private int startIndex;

    /**
     * Time-shift start handed to ParseManager when parsing in liveState 1; getTimeShiftStart
     * exposes it only in that state.
     */
    private long timeShift;

    private int liveState; // 记录当前播放的是直播还是回看

    private ParseManager parseManager;

    public static synchronized SourceController getInstance(Context context) {
        if (instance == null) {
            instance = new SourceController(context);
        }
        return instance;
    }

    private SourceController(Context context) {
        this.context = context;
        parseManager = ParseManager.getInstance(context);
        // Registers this controller as the parse callback, so results of parseManager.parse come
        // back through onParseResult and onParseError.
        parseManager.setParseCallback(this);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getSourceCount() {
        return sources == null ? 0 : sources.size();
    }

    public JSONArray getSources() {
        return sources;
    }

    public JSONObject getCurrentSource() {
        return currentSource;
    }

    public String getCurrentType() {
        return currentSource == null ? null : currentSource.getString("type");
    }

    public void setLiveState(int state) {
        Log.d("SourceController", "setLiveState:" + state);
        this.liveState = state;
        notifyLiveStateChange(state);
    }

    public int getLiveState() {
        return liveState;
    }

    /**
     * Reorders by the Settings sort mode, keeping the original order inside each group. Mode 1
     * puts entries whose source contains "XD" first. Mode 2 puts plain entries first, then those
     * whose type starts with "otp", then XD ones. Any other mode returns the input array itself.
     * Example: [A(XD), B(otp1), C] gives [A, B, C] in mode 1 and [C, B, A] in mode 2.
     */
    private JSONArray sortSources(JSONArray sources) {
        JSONArray sortedArray = new JSONArray(), xdArray = new JSONArray(), noXdArray = new JSONArray(), otpArray = null;
        Settings settings = Settings.getInstance(context);
        if (settings.getSourceSortMode() == 2) {
            otpArray = new JSONArray();
        } else if (settings.getSourceSortMode() != 1) {
            return sources;
        }
        for (int i = 0; i < sources.size(); i++) {
            JSONObject jo = sources.getJSONObject(i);
            if (jo.getString("source").contains("XD")) {
                xdArray.add(jo);
            } else if (otpArray != null && jo.getString("type").startsWith("otp")) {
                otpArray.add(jo);
            } else {
                noXdArray.add(jo);
            }
        }
        if (settings.getSourceSortMode() == 1) {
            sortedArray.addAll(xdArray);
            sortedArray.addAll(noXdArray);
        } else {
            sortedArray.addAll(noXdArray);
            sortedArray.addAll(otpArray);
            sortedArray.addAll(xdArray);
        }
        return sortedArray;
    }

    public void loadSources(JSONArray infos, int index, boolean startParse, boolean btnStart) {
        try {
            sources = sortSources(infos);
            // Negative indexes are clamped to 0, and startIndex is reset so nextSource can detect
            // a full cycle starting here.
            currentIndex = Math.max(index, 0);
            startIndex = currentIndex;
            if (getLiveState() == 2) {
                stopParsing();
            }
            playSource(currentIndex, startParse, btnStart);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void stopParsing() {
        parseManager.stop();
    }

    public void startParsing() {
        parseManager.release();
    }

    private void requestParse(JSONObject jsonObject) {
        notifyParsing();
        parseManager.parse(jsonObject);
    }

    private void requestParseWithTimeShift(JSONObject jsonObject) {
        notifyParsing();
        parseManager.parse(jsonObject, timeShift);
    }

    /**
     * Wraps to 0 past the end or past index 99, so only the first 100 entries are cycled. toast is
     * passed as btnStart, so a user-driven step also moves startIndex.
     */
    public void nextSource(boolean toast) {
        if (getSources() == null || getSources().size() == 0) {
            return;
        }
        try {
            int pos = currentIndex + 1;
            if (pos >= getSourceCount() || pos >= 100) {
                pos = 0;
            }
            // An automatic step (toast false) that returns to startIndex means the whole cycle was
            // tried. The warning is logged, but the start source still plays again. Example:
            // startIndex 2, four sources and currentIndex 1 give pos 2, which reports.
            if (!toast && pos == startIndex) {
                reportNoPlayableSource();
            }
            playSource(pos, getLiveState() == 1, toast);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportNoPlayableSource() {
        Log.e("SourceController", "onNoSourceCanPlay");
        WarnLog.onNoSourceCanPlay();
    }

    public void previousSource(boolean toast) {
        if (getSources() == null || getSources().size() == 0) {
            return;
        }
        int pos = currentIndex - 1;
        if (pos < 0) {
            // Wrapping backward keeps the same 100-entry cap as nextSource: 150 sources give 99,
            // and 5 sources give 4.
            pos = getSourceCount() > 100 ? 99 : getSourceCount() - 1;
        }
        try {
            playSource(pos, getLiveState() == 1, toast);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //在当前频道下切到下一个XD源
    public void switchToXdSource() {
        // Searches forward from the current index, skipping the current entry, then wraps to the
        // entries before it. With no other XD entry nothing happens. btnStart is true, so
        // startIndex moves to the chosen source.
        for (int i = currentIndex; i < (sources == null ? 0 : sources.size()); i++) {
            if (sources.getJSONObject(i).getString("source").contains("XD")) {
                if (currentIndex == i) {
                    continue;
                }
                playSource(i, getLiveState() == 1, true);
                return;
            }
        }
        for (int i = 0; i < (sources == null ? 0 : currentIndex); i++) {
            if (sources.getJSONObject(i).getString("source").contains("XD")) {
                playSource(i, getLiveState() == 1, true);
                return;
            }
        }
    }

    /**
     * Mirror of switchToXdSource: picks the next entry after the current one, wrapping around,
     * whose source does not contain "XD". If none exists it does nothing.
     */
    public void switchToNonXdSource() {
        for (int i = currentIndex; i < (sources == null ? 0 : sources.size()); i++) {
            if (!sources.getJSONObject(i).getString("source").contains("XD")) {
                if (currentIndex == i) {
                    continue;
                }
                playSource(i, getLiveState() == 1, true);
                return;
            }
        }
        for (int i = 0; i < (sources == null ? 0 : currentIndex); i++) {
            if (!sources.getJSONObject(i).getString("source").contains("XD")) {
                playSource(i, getLiveState() == 1, true);
                return;
            }
        }
    }

    public void reloadCurrentSource() {
        if (getSources() == null || getSources().size() == 0) {
            return;
        }
        try {
            playSource(currentIndex, getLiveState() == 1, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every switch ends here. Positions past the end wrap to 0, currentIndex is updated before the
     * disabled check, and btnStart makes this position the new cycle start.
     */
    public void playSource(int pos, boolean startParse, boolean btnStart) {
        if (sources == null || sources.size() == 0) {
            return;
        }
        if (pos >= sources.size()) {
            pos = 0;
        }
        currentIndex = pos;
        if (btnStart) {
            startIndex = currentIndex;
        }
        //param 修改播放地址
        JSONObject info = rewritePlayUrl(sources.getJSONObject(pos));
        currentSource = info;
        // If any listener disables this type, listeners get doPlayImp with a null URL and no parse
        // is requested. onSourceChange is not fired in that case.
        if (isSourceDisabled(getCurrentType())) {
            Log.d("block", "nextSource");
            notifyDoPlay(null, null);
        } else {
            notifySourceChange(pos, btnStart);
            if (startParse) requestParseWithTimeShift(info);
            else requestParse(info);
        }
    }

    /**
     * Returns the entry unchanged unless getEpgConfig is present, ips is non-zero (getIntValue
     * yields 0 when the key is absent) and the config has a key equal to the type. That value is
     * split on "/" into hosts and one is picked at random. Example: "h1/h2/h3" with Math.random
     * 0.5 gives index 1, so the host becomes h2.
     */
    private JSONObject rewritePlayUrl(JSONObject source) {
        DataManager dataManager = DataManager.getInstance(context);
        if (dataManager.getChannelManager().getEpgConfig() == null || source.getIntValue("ips") == 0) {
            return source;
        }
        String type = source.getString("type");
        if (!dataManager.getChannelManager().getEpgConfig().containsKey(type)) {
            return source;
        }
        String[] hosts = dataManager.getChannelManager().getEpgConfig().getString(type).split("\\/");
        int index = (int) (hosts.length * Math.random());
        if (index >= hosts.length) {
            index = hosts.length - 1;
        }
        // The rewrite goes into a clone, so the entry in sources keeps its original playUrl and
        // each replay draws a host again.
        JSONObject newSource = source.clone();
        String originUrl = source.getString("playUrl");
        newSource.remove("playUrl");
        newSource.put("playUrl", Utils.replaceUrlHost(originUrl, hosts[index]));
        return newSource;
    }

    /**
     * Coming from another state, the list is rebuilt from the playSources entries whose shift is
     * the string "1", played from index 0. When already in state 1, playSources is ignored and the
     * current list is reloaded at currentIndex with the new start. Both branches parse with
     * timeShift and reset startIndex. An empty filtered list plays nothing, because playSource
     * returns early.
     */
    public void enableTimeShift(long seconds, JSONArray playSources) {
        timeShift = seconds;
        if (getLiveState() != 1) {
            setLiveState(1);
            try {
                JSONArray timeshiftplayList = new JSONArray();
                for (int i = 0; i < playSources.size(); i++) {
                    if (playSources.getJSONObject(i).containsKey("shift")) {
                        JSONObject jo = playSources.getJSONObject(i);
                        if (jo.getString("shift").equals("1")) {
                            timeshiftplayList.add(jo);
                        }
                    }
                }
                Log.d("SourceController", "timeshiftplayList:" + timeshiftplayList);
                loadSources(timeshiftplayList, 0, true, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setLiveState(1);
            loadSources(sources, currentIndex, true, true);
        }
    }

    /**
     * Outside liveState 1 this is 0, so getTimeShiftElapsed then returns the raw clock value.
     */
    public long getTimeShiftStart() {
        return getLiveState() == 1 ? timeShift : 0;
    }

    //已过去的时间
    public long getTimeShiftElapsed() {
        return SeldanixLetvTime.getInstance().getCurrentTimeMillis() - getTimeShiftStart();
    }

    @Override
    public void onParseResult(String playUrl, Map<String, String> httpHeaders) {
        // A URL counts as parsed only when it is non-empty and is neither "-1" nor "about:null".
        // doPlayImp still receives the URL in every case.
        notifyParsed(!TextUtils.isEmpty(playUrl) && !playUrl.equals("-1") && !playUrl.equals("about:null"));
        notifyDoPlay(playUrl, httpHeaders);
    }

    @Override
    public void onParseError() {
        notifyTeError();
    }

    /**
     * startIndex, liveState and timeShift keep their values across a reset.
     */
    public void reset() {
        stopParsing();
        sources = null;
        currentIndex = 0;
        currentSource = null;
    }

    /**
     * Parses currentSource again under the same time-shift rule as the switches, without touching
     * indexes or calling onSourceChange.
     */
    public void reparseCurrent() {
        if (liveState == 1) {
            requestParseWithTimeShift(currentSource);
        } else {
            requestParse(currentSource);
        }
    }

    public void setTimeShift(long time) {
        timeShift = time;
    }

    private void notifyLiveStateChange(int channelState) {
        for (SourceListener listener : listeners) {
            listener.onLiveStateChange(channelState);
        }
    }

    private void notifySourceChange(int index, boolean btnStart) {
        for (SourceListener listener : listeners) {
            listener.onSourceChange(index, btnStart);
        }
    }

    private void notifyParsing() {
        for (SourceListener listener : listeners) {
            listener.onParsing();
        }
    }

    private void notifyParsed(boolean result) {
        for (SourceListener listener : listeners) {
            listener.onParsed(result);
        }
    }

    private void notifyDoPlay(String playUrl, Map<String, String> httpHeaders) {
        for (SourceListener listener : listeners) {
            listener.doPlayImp(playUrl, httpHeaders);
        }
    }

    private void notifyTeError() {
        for (SourceListener listener : listeners) {
            listener.onTeError();
        }
    }

    /**
     * Returns true as soon as any listener disables the type; with no listeners every type is
     * enabled.
     */
    private boolean isSourceDisabled(String type) {
        for (SourceListener listener : listeners) {
            if (listener.isDisable(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For one playSource call the callbacks arrive in this order: isDisable, then onSourceChange
     * and onParsing, and later onParsed with doPlayImp, or onTeError when ParseManager reports an
     * error.
     */
    public interface SourceListener {
        boolean isDisable(String type);

        void onLiveStateChange(int channelState);

        void onSourceChange(int index, boolean btnStart);

        void onParsing();

        void onParsed(boolean result);

        void doPlayImp(String playUrl, Map<String, String> httpHeaders);

        void onTeError();
    }
}
