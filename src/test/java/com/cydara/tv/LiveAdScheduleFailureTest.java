package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;

import com.veldenia.adview.AdService;
import com.veldenia.adview.config.AdConfig;
import com.veldenia.business.BootService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/**
 * The live ad's error paths: while the ad platform cannot give the channel's schedule no ad is
 * prepared, and the schedule is asked again after the configured request interval; a playback
 * failure ends the live page and with it the ad.
 */
public class LiveAdScheduleFailureTest extends TvTest {

    private final List<Intent> started = new ArrayList<>();

    @Test
    public void scheduleDownloadFailureShowsNoAdAndRetriesLater() throws Exception {
        MainActivity activity = launchWithLiveAds();
        BackendStandIn.fail("/mis/getSchedule");
        startPageAndAdService();
        ViewGroup playerView = (ViewGroup) activity.findViewById(com.veldenia.idcsdk.R.id.playerView);
        assertTrue(fastForward(600, () -> requested("/mis/getSchedule")));
        fastForward(300, () -> false);
        assertEquals(0, playerView.getChildCount());
        assertFalse(requested("/mis/liveads/"));
        BackendStandIn.heal();
        // the schedule is asked again after requestInterval (600 s)
        assertTrue(fastForward(900, () -> playerView.getChildCount() > 0));

        // A playback failure sends the player back to parsing: the live page ends and the ad closes.
        shadowOf(TvScreen.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertTrue(TvScreen.runUntil(5000, () -> playerView.getChildCount() == 0));
    }

    // ---- helpers ----

    /**
     * An earlier start-up reply switched the SDK on (pref huoqiangs) and this one keeps it on: the
     * start ad's close joins the SDK to the activity. Then the licence gate, the load and the first
     * channel, and BootService, run as the system runs the manifest's services.
     */
    private MainActivity launchWithLiveAds() throws Exception {
        prefs().edit().putInt("huoqiangs", 1).commit();
        BackendStandIn.start();
        BackendStandIn.serveLiveAds(true);
        MainActivity activity = TvScreen.launchBehindGate();
        assertNotNull(TvScreen.playingUrl());
        Intent boot = take(BootService.class);
        assertNotNull(boot);
        Robolectric.buildService(BootService.class, boot).create().startCommand(0, 1);
        assertTrue(TvScreen.runUntil(5000, () -> AdConfig.isAdUrlReady(null)));
        return activity;
    }

    /** Area info becomes valid 60 s after init; the first frame starts the live page; AdService runs. */
    private void startPageAndAdService() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        MediaPlayer player = TvScreen.player();
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        Intent live = take(AdService.class);
        assertNotNull("switchTV starts AdService", live);
        assertEquals("CCTV1", live.getStringExtra("channelId"));
        Robolectric.buildService(AdService.class, live).create().startCommand(0, 1);
    }

    /**
     * Runs the handlers' clock on by up to the given seconds, five seconds every 50 ms (the ad
     * times themselves go by the wall clock).
     */
    private static boolean fastForward(int seconds, BooleanSupplier condition) {
        for (int i = 0; i < seconds / 5 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        return condition.getAsBoolean();
    }

    /** The next service start the app asked for of this type, or null. */
    private Intent take(Class<? extends Service> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            started.add(intent);
        }
        for (Intent intent : started) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                started.remove(intent);
                return intent;
            }
        }
        return null;
    }

    private static boolean requested(String part) {
        return BackendStandIn.requests().stream().anyMatch(r -> r.contains(part));
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
    }
}
