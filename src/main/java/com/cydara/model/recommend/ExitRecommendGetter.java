/*
 * Fetches recommended videos from the exit endpoint and keeps the parsed list for getVideos. It
 * supplies a URL, cache duration, preferences file and tag to the StringGetter base. onDataLoaded
 * turns the response text into the list, so getVideos returns null until a response has parsed.
 */
package com.cydara.model.recommend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.cydara.model.StringGetter;
import com.cydara.model.bean.recommend.RecommendVideo;
import com.cydara.util.Utils;

import java.util.List;

public class ExitRecommendGetter extends StringGetter {

    private List<RecommendVideo> videos;

    public ExitRecommendGetter(Context context) {
        super(context);
    }

    @Override
    protected void onDataLoaded(String response) {
        try {
            // Expects a JSON object whose "data" array maps to RecommendVideo; on any parse
            // failure the trace is printed and videos keeps its previous value.
            videos = JSON.parseObject(response).getJSONArray("data").toJavaList(RecommendVideo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<RecommendVideo> getVideos() {
        return videos;
    }

    @Override
    protected long getCacheDuration() {
        // Ten hours in milliseconds: 10 × 60 × 60 × 1000 = 36,000,000, which still fits in an int
        // before widening to long.
        return 10 * 60 * 60 * 1000;
    }

    @Override
    protected SharedPreferences openPreferences(Context context) {
        return context.getSharedPreferences("ExitRecommend", Context.MODE_PRIVATE);
    }

    @Override
    protected String getUrl() {
        Uri.Builder builder = Uri.parse(DomainDeclare.API_HOST + "live/recommend/exit")
                .buildUpon();
        builder.appendQueryParameter("uuid", SystemInfo.getNewUUID(context));
        builder.appendQueryParameter("vendor", "toclive");
        // Asks the server for a size of 4, while the live recommendation request asks for 6.
        builder.appendQueryParameter("size", "4");
        builder.appendQueryParameter("mac", SystemInfo.getMacAddressFromLocalFile());
        builder.appendQueryParameter("rom", Utils.getRomVersion());

        return builder.build().toString();
    }

    @Override
    protected String getTag() {
        return "ExitRecommendGetter";
    }
}
