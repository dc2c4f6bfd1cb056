package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.veldenia.adview.AdService;
import com.veldenia.adview.util.ConfigParser;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A live ad whose event starts after the channel's schedule was fetched (CCTV2's, 10 s later):
 * the SDK checks again at the event's start and opens it then. The handlers' clock runs here
 * with the wall clock that the event times follow.
 */
public class LiveAdLaterEventTest extends TvTest {

    @Test
    public void eventStartingLaterOpensAtItsStartTime() throws Exception {
        LiveAds.prefs().edit().putInt("SaveTab", 1).putInt("SaveChannel", 1).commit();
        MainActivity activity = LiveAds.launchWithLiveAds();
        ViewGroup playerView = (ViewGroup) activity.findViewById(com.veldenia.idcsdk.R.id.playerView);
        LiveAds.startPageAndAdService("CCTV2");
        assertTrue(TvScreen.runUntil(15000, () -> AdService.getScheduleJson() != null));
        assertEquals(0, playerView.getChildCount());

        assertTrue(TvScreen.runUntil(40000, () -> playerView.getChildCount() > 0));
        String start = new JSONObject(AdService.getScheduleJson()).getJSONArray("result").getJSONObject(0).getString("startTime");
        assertTrue(System.currentTimeMillis() >= ConfigParser.parseDate(start).getTime());
    }
}
