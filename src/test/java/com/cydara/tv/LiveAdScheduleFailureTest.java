package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.ViewGroup;

import org.junit.Test;

import backend.BackendStandIn;

/**
 * The live ad's error paths: while the ad platform cannot give the channel's schedule no ad is
 * prepared, and the schedule is asked again after the configured request interval; a playback
 * failure ends the live page and with it the ad.
 */
public class LiveAdScheduleFailureTest extends TvTest {

    @Test
    public void scheduleDownloadFailureShowsNoAdAndRetriesLater() throws Exception {
        MainActivity activity = LiveAds.launchWithLiveAds();
        BackendStandIn.fail("/mis/getSchedule");
        LiveAds.startPageAndAdService("CCTV1");
        ViewGroup playerView = (ViewGroup) activity.findViewById(com.veldenia.idcsdk.R.id.playerView);
        assertTrue(LiveAds.fastForward(600, () -> LiveAds.requested("/mis/getSchedule")));
        LiveAds.fastForward(300, () -> false);
        assertEquals(0, playerView.getChildCount());
        assertFalse(LiveAds.requested("/mis/liveads/"));
        BackendStandIn.heal();
        // the schedule is asked again after requestInterval (600 s)
        assertTrue(LiveAds.fastForward(900, () -> playerView.getChildCount() > 0));

        // A playback failure sends the player back to parsing: the live page ends and the ad closes.
        shadowOf(TvScreen.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertTrue(TvScreen.runUntil(5000, () -> playerView.getChildCount() == 0));
    }
}
