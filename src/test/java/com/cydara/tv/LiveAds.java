package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.veldenia.adview.AdService;
import com.veldenia.adview.config.AdConfig;
import com.veldenia.business.BootService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/** Test helper of the live-ad tests: the app started with the live-ad SDK on, and its clocks. */
final class LiveAds {
    private static final List<Intent> STARTED = new ArrayList<>();

    private LiveAds() {
    }

    /**
     * An earlier start-up reply switched the SDK on (pref huoqiangs) and this one keeps it on: the
     * start ad's close joins the SDK to the activity. Then the licence gate, the load and the first
     * channel, and BootService, run as the system runs the manifest's services.
     */
    static MainActivity launchWithLiveAds() throws Exception {
        STARTED.clear();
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

    /** Area info becomes valid 60 s after init; the first frame starts the live page; AdService runs for the channel. */
    static void startPageAndAdService(String channelId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        MediaPlayer player = TvScreen.player();
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        Intent live = take(AdService.class);
        assertNotNull("switchTV starts AdService", live);
        assertEquals(channelId, live.getStringExtra("channelId"));
        Robolectric.buildService(AdService.class, live).create().startCommand(0, 1);
    }

    /**
     * Runs the handlers' clock on by up to the given seconds, five seconds every 50 ms (the ad
     * times themselves go by the wall clock).
     */
    static boolean fastForward(int seconds, BooleanSupplier condition) {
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
    static Intent take(Class<? extends Service> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            STARTED.add(intent);
        }
        for (Intent intent : STARTED) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                STARTED.remove(intent);
                return intent;
            }
        }
        return null;
    }

    static boolean requested(String part) {
        return BackendStandIn.requests().stream().anyMatch(r -> r.contains(part));
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
    }
}
