/*
 * Serves per-channel video recommendations from a main-looper singleton that caches each channel's
 * list and fans a single network result out to every waiting callback. requestRecommend registers
 * the callback, then answers from cache, waits on a fetch already in flight, or starts a new
 * fetch. The cache, callback and timer maps are keyed by channelId and share one lifecycle.
 * EMPTY_LIST marks a fetch in progress. A ClearRun removes a channel's entry 100 minutes after it
 * was last stored or read.
 */
package com.cydara.model.recommend;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.cydara.controller.ChannelController;
import com.cydara.model.bean.recommend.RecommendVideo;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class LiveRecommendGetter {

    private static LiveRecommendGetter instance;

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot build two
     * copies.
     */
    public static synchronized LiveRecommendGetter getInstance() {
        if (instance == null) {
            instance = new LiveRecommendGetter();
        }
        return instance;
    }

    private Handler handler;

    private Map<String, Runnable> clearRuns;
    private Map<String, List<RecommendVideo>> cache;
    /**
     * Callbacks waiting per channel; notifyCallbacks removes a channel's whole set once it has
     * delivered to them.
     */
    private Map<String, Collection<RecommendDataCallback>> callbacks;

    /**
     * Used only as an identity marker for a fetch in flight; a server reply with zero videos is a
     * different list object and counts as real data.
     */
    private static final List<RecommendVideo> EMPTY_LIST = new ArrayList<>(0);

    private LiveRecommendGetter() {
        handler = new Handler(Looper.getMainLooper());
        clearRuns = new ArrayMap<>();
        cache = new ArrayMap<>();
        callbacks = new ArrayMap<>();
    }

    /**
     * Restarts the channel's expiry timer: 100 × 60 × 1000 = 6,000,000 ms, about 100 minutes. It
     * reuses any existing runnable, so each channel has at most one pending clear.
     */
    private void scheduleClear(String channelId) {
        if (clearRuns.containsKey(channelId)) {
            handler.removeCallbacks(clearRuns.get(channelId));
            handler.postDelayed(clearRuns.get(channelId), 100 * 60 * 1000);
        } else {
            Runnable r = new ClearRun(channelId);
            clearRuns.put(channelId, r);
            handler.postDelayed(r, 100 * 60 * 1000);
        }
    }

    public void requestRecommend(Context context, final String channelId, RecommendDataCallback dc) {
        if (dc != null) {
            if (callbacks.containsKey(channelId)) {
                callbacks.get(channelId).add(dc);
            } else {
                // An ArraySet means registering the same callback twice before delivery still
                // calls it only once.
                ArraySet<RecommendDataCallback> set = new ArraySet<>();
                set.add(dc);
                callbacks.put(channelId, set);
            }
        }

        if (cache.containsKey(channelId)) {
            // Reading a cached entry, even the in-flight marker, pushes its expiry back.
            scheduleClear(channelId);

            // While a fetch is in flight, the callback just registered stays in the map and is
            // answered when that fetch completes.
            if (cache.get(channelId) != EMPTY_LIST) {
                Log.d("LiveRecommendGetter", "使用缓存");
                notifyCallbacks(channelId, cache.get(channelId));
            }
        } else {
            // The code query parameter comes from the controller's current channel, not from
            // channelId, so the two can differ.
            String code = ChannelController.getInstance(context).getCurrentChannel().getString("code");

            Uri.Builder builder = Uri.parse(DomainDeclare.API_HOST + "live/recommend/favorite")
                    .buildUpon();
            builder.appendQueryParameter("uuid", SystemInfo.getNewUUID(context));
            builder.appendQueryParameter("vendor", "toclive");
            builder.appendQueryParameter("liveId", channelId);
            builder.appendQueryParameter("size", "6");
            builder.appendQueryParameter("mac", SystemInfo.getMacAddressFromLocalFile());
            builder.appendQueryParameter("rom", Utils.getRomVersion());
            builder.appendQueryParameter("code", code);

            // marks a request in progress so later callers only wait for its result
            cache.put(channelId, EMPTY_LIST);

            OkHttpUtil.getString(builder.build().toString(), new ReqCallBack() {
                @Override
                public void onSuccess(Object o) {
                    parseResponse((String) o);
                }

                public void parseResponse(String response) {
                    try {
                        List<RecommendVideo> videos = JSON.parseObject(response).getJSONArray("data").toJavaList(RecommendVideo.class);
                        // Stores the real list, which replaces the in-flight marker, and only then
                        // starts the expiry timer.
                        cache.put(channelId, videos);
                        scheduleClear(channelId);
                        notifyCallbacks(channelId, videos);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure follows the network-error path, so waiting callers
                        // receive null rather than nothing.
                        onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    // Dropping the marker lets the next request for this channel start a fresh
                    // fetch instead of waiting forever.
                    cache.remove(channelId);
                    notifyCallbacks(channelId, null);
                }
            });
        }
    }

    private void notifyCallbacks(String channelId, List<RecommendVideo> videos) {
        if (callbacks.containsKey(channelId)) {
            // Removing the set before iterating means each callback hears once per registration;
            // callers wanting later updates must request again.
            for (RecommendDataCallback dataCallback : callbacks.remove(channelId)) {
                dataCallback.onDataReceived(channelId, videos);
            }
        }
    }

    /**
     * Forgets both the cached list and the timer runnable, so the next scheduleClear for this
     * channel creates a new one.
     */
    class ClearRun implements Runnable {
        private String key;

        ClearRun(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            cache.remove(key);
            clearRuns.remove(key);
        }
    }

    public interface RecommendDataCallback {
        void onDataReceived(String channelId, List<RecommendVideo> videos);
    }

}
