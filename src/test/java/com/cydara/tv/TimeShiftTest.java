package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;

import cn.seldanix.live_utils.SeldanixLetvTime;

/** Behind the licence gate: time shift of the live channel from its prompt, and back to live. */
public class TimeShiftTest extends TvTest {
    private static final String LIVE = "http://media.live-two.example/cctv1.mp4";
    /** CCTV1's daily schedule in stubs/data/epg.json: start hour and title. */
    private static final int[] STARTS = {0, 6, 12, 19, 21};
    private static final String[] TITLES = {"午夜新闻", "朝闻天下", "新闻30分", "新闻联播", "黄金剧场"};

    @Test
    public void shiftFromPromptPlaysShiftSourcesPausesAndReturnsToLive() throws Exception {
        MainActivity activity = launchPlaying();
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(5, activity.getChannelController().getFocusId());
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        long cursor = SeldanixLetvTime.getInstance().getCurrentTimeMillis() - 10000;
        draw(activity);
        assertTrue(TvScreen.texts(activity).toString(), TvScreen.texts(activity).contains(titleAt(cursor)));

        // Two seconds after the last key the offset is applied: the shift sources re-parsed with ts=.
        assertTrue(TvScreen.runUntil(4000, () -> (LIVE + "?ts=10").equals(TvScreen.playingUrl())));
        assertEquals(1, activity.getSourceController().getLiveState());
        shadowOf(TvScreen.player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);

        press(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(activity.getLivePlayer().isPause());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(TvScreen.player()).getState());
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertFalse(activity.getLivePlayer().isPause());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(TvScreen.player()).getState());

        // Shifting forward to offset 0 returns to live.
        for (int i = 0; i < 3; i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertTrue(TvScreen.runUntil(4000, () -> LIVE.equals(TvScreen.playingUrl())));
        assertEquals(0, activity.getSourceController().getLiveState());

        // BACK leaves time shift too: the first closes the prompt, the second returns to live.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(TvScreen.runUntil(4000, () -> activity.getSourceController().getLiveState() == 1));
        press(activity, KeyEvent.KEYCODE_BACK);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(TvScreen.runUntil(2000, () -> LIVE.equals(TvScreen.playingUrl())));
        assertEquals(0, activity.getSourceController().getLiveState());
    }

    @Test
    public void zeroOffsetWhileLiveDoesNothing() throws Exception {
        MainActivity activity = launchPlaying();
        MediaPlayer live = TvScreen.player();
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        TvScreen.runFor(2500);
        assertEquals(0, activity.getSourceController().getLiveState());
        assertSame(live, TvScreen.player());
        assertEquals(LIVE, TvScreen.playingUrl());
    }

    /** Behind the gate until this launch's first channel plays (the last test's player is still known). */
    private static MainActivity launchPlaying() throws Exception {
        MediaPlayer before = TvScreen.player();
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(TvScreen.runUntil(10000, () -> TvScreen.player() != before && TvScreen.playingUrl() != null));
        return activity;
    }

    private static void press(MainActivity activity, int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        TvScreen.runFor(300);
    }

    /** Draws the screen once, as a frame would: the time-shift bar writes its text while drawing. */
    private static void draw(MainActivity activity) {
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
    }

    private static String titleAt(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        String title = null;
        for (int i = 0; i < STARTS.length; i++) {
            if (calendar.get(Calendar.HOUR_OF_DAY) >= STARTS[i]) {
                title = TITLES[i];
            }
        }
        return title;
    }
}
