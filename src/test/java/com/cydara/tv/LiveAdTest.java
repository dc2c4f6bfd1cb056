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
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.veldenia.adview.AdService;
import com.veldenia.adview.config.AdConfig;
import com.veldenia.adview.view.AdWebView;
import com.veldenia.business.BootService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/**
 * The veldenia live-ad SDK as the app joins it through JDPLiveAdControl, behind the licence gate:
 * the live ad of the playing channel, from the ad platform's schedule to the page shown over the
 * player at its time, the page's calls and keys, its close, then the channel change, the pause
 * and the resume.
 * Services that the app starts are run as the system runs them from the manifest.
 */
public class LiveAdTest extends TvTest {

    private final List<Intent> started = new ArrayList<>();

    @Test
    public void liveAdShowsAtItsTimeAndThePageClosesIt() throws Exception {
        MainActivity activity = launchWithLiveAds();
        ViewGroup tvBuyParent = (ViewGroup) activity.findViewById(R.id.tvBuyParent);
        ViewGroup playerView = (ViewGroup) tvBuyParent.findViewById(com.veldenia.idcsdk.R.id.playerView);
        assertNotNull("attachToView(tvBuyParent)", playerView);

        startPageAndAdService();
        assertTrue(fastForward(600, () -> playerView.getChildCount() > 0));
        AdWebView ad = (AdWebView) playerView.getChildAt(0);
        assertTrue(requested("iepg.example/mis/getConfig"));
        assertTrue(requested("iepg.example/mis/getSchedule?mediaId=CCTV1"));
        assertTrue(requested("iepg.example/mis/liveads/promo.zip"));
        String page = shadowOf(ad).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file:///") && page.endsWith("/index.html"));
        assertTrue(new File(page.substring("file://".length())).isFile());
        assertTrue(TvScreen.runUntil(3000, () -> requested("event=show")));

        // The page, once loaded, asks for its event and registers its key function.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, page);
        Object android = shadowOf(ad).getJavascriptInterface("Android");
        String event = (String) js(android, "getJson", 2001);
        assertTrue(event, event.contains("\"eventID\":\"101\""));
        assertEquals("30", js(android, "getCloseTime"));
        assertEquals("http://iepg.example:8088/mis/", js(android, "getAdUrl"));
        js(android, "setKeyEventListener", "onKey");

        // While the ad shows, the remote's keys go to the page, not to the channel list.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals("javascript:onKey(0,23)", shadowOf(ad).getLastLoadedUrl());
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals("javascript:onKey(1,23)", shadowOf(ad).getLastLoadedUrl());
        js(android, "hasKeyHandled", 23, true);
        assertTrue(TvScreen.runUntil(3000, () -> requested("event=click")));

        js(android, "finish");
        assertTrue(TvScreen.runUntil(3000, () -> playerView.getChildCount() == 0));
        assertTrue(TvScreen.runUntil(3000, () -> requested("event=hide")));
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("ad", Context.MODE_PRIVATE).getAll().keySet().toString(),
                app.getSharedPreferences("ad", Context.MODE_PRIVATE).getAll().keySet().stream().anyMatch(k -> k.startsWith("event_101") && k.endsWith("CCTV1")));

        // With the page gone the keys are the app's again: a channel change restarts the live ad
        // for the new channel, and leaving the activity stops it and caches the exit.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(TvScreen.runUntil(5000, () -> !"http://media.live-two.example/cctv1.mp4".equals(TvScreen.playingUrl())));
        Intent live = take(AdService.class);
        assertNotNull("switchTV starts AdService for the new channel", live);
        assertFalse("CCTV1".equals(live.getStringExtra("channelId")));
        Method onPause = MainActivity.class.getDeclaredMethod("onPause");
        onPause.setAccessible(true);
        onPause.invoke(activity);
        assertFalse(AdService.isLiveInTop());
        assertTrue(app.getSharedPreferences("veldenia_sdk", Context.MODE_PRIVATE).getString("event_exit", "").contains("\"tag\":\"exit\""));
        // coming back reports that exit and puts the live channel on top again
        Method onResume = MainActivity.class.getDeclaredMethod("onResume");
        onResume.setAccessible(true);
        onResume.invoke(activity);
        assertTrue(AdService.isLiveInTop());
        assertFalse(app.getSharedPreferences("veldenia_sdk", Context.MODE_PRIVATE).contains("event_exit"));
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

    /** Calls the page's "Android" interface as the page's script would. */
    private static Object js(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
