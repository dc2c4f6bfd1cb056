package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Behind the gate: channels asked for by launch and new intents, and by "action.METV_Order" broadcasts. */
public class ChannelOrderTest extends TvTest {
    private static final String MEDIA = "http://media.live-two.example/";

    @Test
    public void launchIntentPlaysTheChannelOfItsCode() throws Exception {
        MainActivity activity = launchBehindGate(new Intent(Intent.ACTION_MAIN).putExtra("code", "ZJTV"));
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "zhejiang.mp4").equals(TvScreen.playingUrl())));
        assertTrue(TvScreen.texts(activity).toString(), TvScreen.texts(activity).contains("浙江卫视"));
    }

    /** A programme asked for by an intent (programIndex, dateIndex) is in CatchUpTest. */
    @Test
    public void unknownCodePlaysTheDefaultChannelAtLaunchAndNothingLater() throws Exception {
        // A channel saved by an earlier run would play without a code.
        RuntimeEnvironment.getApplication().getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE).edit()
                .putInt("SaveTab", 2).putInt("SaveChannel", 1).commit();
        MainActivity activity = launchBehindGate(new Intent(Intent.ACTION_MAIN).putExtra("code", "NO_SUCH_CHANNEL"));
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv1.mp4").equals(TvScreen.playingUrl())));

        activity.onNewIntent(new Intent().putExtra("code", "HUNANTV"));
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "hunan.mp4").equals(TvScreen.playingUrl())));
        MediaPlayer player = TvScreen.player();
        activity.onNewIntent(new Intent().putExtra("code", "NO_SUCH_CHANNEL"));
        TvScreen.runFor(500);
        assertSame(player, TvScreen.player());
        assertEquals(MEDIA + "hunan.mp4", TvScreen.playingUrl());
    }

    @Test
    public void ordersStepChannelsAndSwitchSources() throws Exception {
        TvScreen.launchBehindGate();
        order("playNextChannel", null);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv2.mp4").equals(TvScreen.playingUrl())));
        order("playPreChannel", null);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv1.mp4").equals(TvScreen.playingUrl())));
        order("changeSource", 2);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv1-hd.mp4").equals(TvScreen.playingUrl())));
        order("selectLowSource", null);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv1.mp4").equals(TvScreen.playingUrl())));
        order("selectHighSource", null);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv1-hd.mp4").equals(TvScreen.playingUrl())));
        // Without a source number: the next source, round to the first.
        order("changeSource", null);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv1.mp4").equals(TvScreen.playingUrl())));
    }

    private static void order(String order, Integer sourceIndex) {
        Intent intent = new Intent("action.METV_Order").putExtra("order", order);
        if (sourceIndex != null) {
            intent.putExtra("sourceIndex", sourceIndex);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        TvScreen.runFor(100);
    }

    /** As TvScreen.launchBehindGate, with the launch intent given. */
    private static MainActivity launchBehindGate(Intent intent) throws Exception {
        MainActivity activity = TvScreen.launch(intent.addCategory(Intent.CATEGORY_LAUNCHER));
        TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1"));
        TvScreen.downloadData(activity);
        TvScreen.runUntil(20000, () -> activity.isLoaded() && TvScreen.playingUrl() != null);
        return activity;
    }
}
