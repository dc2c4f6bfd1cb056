package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.veldenia.adview.AdService;
import com.veldenia.adview.view.AdWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The veldenia live-ad SDK as the app joins it through JDPLiveAdControl, behind the licence gate:
 * the live ad of the playing channel, from the ad platform's schedule to the page shown over the
 * player at its time (the ad config names no randomRange, so the SDK's own delay range applies), the page's calls and keys, its close, then the channel change, the pause
 * and the resume.
 * Services that the app starts are run as the system runs them from the manifest.
 */
public class LiveAdTest extends TvTest {

    @Test
    public void liveAdShowsAtItsTimeAndThePageClosesIt() throws Exception {
        MainActivity activity = LiveAds.launchWithLiveAds();
        ViewGroup tvBuyParent = (ViewGroup) activity.findViewById(R.id.tvBuyParent);
        ViewGroup playerView = (ViewGroup) tvBuyParent.findViewById(com.veldenia.idcsdk.R.id.playerView);
        assertNotNull("attachToView(tvBuyParent)", playerView);

        LiveAds.startPageAndAdService("CCTV1");
        assertTrue(LiveAds.fastForward(600, () -> playerView.getChildCount() > 0));
        AdWebView ad = (AdWebView) playerView.getChildAt(0);
        assertTrue(LiveAds.requested("iepg.example/mis/getConfig"));
        assertTrue(LiveAds.requested("iepg.example/mis/getSchedule?mediaId=CCTV1"));
        assertTrue(LiveAds.requested("iepg.example/mis/liveads/promo.zip"));
        String page = shadowOf(ad).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file:///") && page.endsWith("/index.html"));
        assertTrue(new File(page.substring("file://".length())).isFile());
        assertTrue(TvScreen.runUntil(3000, () -> LiveAds.requested("event=show")));

        // The page, once loaded, asks for its event and registers its key function.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, page);
        Object android = shadowOf(ad).getJavascriptInterface("Android");
        String event = (String) js(android, "getJson", 2001);
        assertTrue(event, event.contains("\"eventID\":\"101\""));
        assertEquals("30", js(android, "getCloseTime"));
        assertEquals("http://iepg.example:8088/mis/", js(android, "getAdUrl"));
        js(android, "setKeyEventListener", "onKey");

        // A link is followed only on the ad's own pages, so no other page gets the bridge.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://elsewhere.example/page.html");
        assertEquals(page, shadowOf(ad).getLastLoadedUrl());
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, page + "#next");
        assertEquals(page + "#next", shadowOf(ad).getLastLoadedUrl());

        // While the ad shows, the remote's keys go to the page, not to the channel list.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals("javascript:onKey(0,23)", shadowOf(ad).getLastLoadedUrl());
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals("javascript:onKey(1,23)", shadowOf(ad).getLastLoadedUrl());
        js(android, "hasKeyHandled", 23, true);
        assertTrue(TvScreen.runUntil(3000, () -> LiveAds.requested("event=click")));

        js(android, "finish");
        assertTrue(TvScreen.runUntil(3000, () -> playerView.getChildCount() == 0));
        assertTrue(TvScreen.runUntil(3000, () -> LiveAds.requested("event=hide")));
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("ad", Context.MODE_PRIVATE).getAll().keySet().toString(),
                app.getSharedPreferences("ad", Context.MODE_PRIVATE).getAll().keySet().stream().anyMatch(k -> k.startsWith("event_101") && k.endsWith("CCTV1")));

        // With the page gone the keys are the app's again: a channel change restarts the live ad
        // for the new channel, and leaving the activity stops it and caches the exit.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(TvScreen.runUntil(5000, () -> !"http://media.live-two.example/cctv1.mp4".equals(TvScreen.playingUrl())));
        Intent live = LiveAds.take(AdService.class);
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
