package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import backend.BackendStandIn;

/** Behind the licence gate: catch-up (playback) of an ended programme, asked for by an intent. */
public class CatchUpTest extends TvTest {
    private static final String LIVE = "http://media.live-two.example/cctv1.mp4";

    @Test
    public void endedProgrammePlaysBackSeeksAndGoesOnToTheNext() throws Exception {
        MainActivity activity = launchPlaying();
        // Yesterday (day 2 of the five EPG days) 06:00-12:00 "朝闻天下".
        activity.onNewIntent(programme(1, 2));
        assertTrue(TvScreen.runUntil(3000, () -> playbackUrl(-1, 6, 12).equals(TvScreen.playingUrl())));
        assertEquals(2, activity.getSourceController().getLiveState());
        assertEquals(6, activity.getChannelController().getFocusId());
        List<String> texts = TvScreen.texts(activity);
        assertTrue(texts.toString(), texts.contains("朝闻天下"));
        assertTrue(texts.toString(), texts.contains("正在加载…"));
        assertFalse(texts.toString(), texts.contains("播放失败"));

        shadowOf(TvScreen.player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        TvScreen.runFor(100);
        assertFalse(TvScreen.texts(activity).contains("正在加载…"));
        // RIGHT moves the focused seek bar by 1% of the hour; two seconds later the player seeks.
        int before = TvScreen.player().getCurrentPosition();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(TvScreen.runUntil(3000, () -> TvScreen.player().getCurrentPosition() >= before + 36000));

        shadowOf(TvScreen.player()).invokeCompletionListener();
        assertTrue(TvScreen.runUntil(3000, () -> playbackUrl(-1, 12, 19).equals(TvScreen.playingUrl())));
        assertTrue(TvScreen.texts(activity).contains("新闻30分"));
    }

    @Test
    public void programmeNotYetEndedIsNotPlayedBack() throws Exception {
        MainActivity activity = launchPlaying();
        activity.onNewIntent(programme(1, 2));
        assertTrue(TvScreen.runUntil(3000, () -> activity.getSourceController().getLiveState() == 2));
        // Today's programme on air now, by the network clock: live again instead.
        activity.onNewIntent(programme(onAirIndex(), 3));
        assertTrue(TvScreen.runUntil(3000, () -> LIVE.equals(TvScreen.playingUrl())));
        assertEquals(0, activity.getSourceController().getLiveState());
        assertTrue(BackendStandIn.requests().contains("update-store.example/do_not_delete/time"));
    }

    private static Intent programme(int programIndex, int dateIndex) {
        return new Intent().putExtra("code", "CCTV1").putExtra("programIndex", programIndex).putExtra("dateIndex", dateIndex);
    }

    /** Index of today's CCTV1 programme on air now (starts 0, 6, 12, 19, 21 h in stubs/data/epg.json). */
    private static int onAirIndex() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int[] starts = {0, 6, 12, 19, 21};
        int index = 0;
        for (int i = 0; i < starts.length; i++) {
            if (hour >= starts[i]) {
                index = i;
            }
        }
        return index;
    }

    /** The first source's catch-up url from the given day (relative to today) and hours. */
    private static String playbackUrl(int day, int from, int to) {
        return LIVE + "?st=" + seconds(day, from) + "&et=" + seconds(day, to);
    }

    private static long seconds(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /** Behind the gate until this launch's first channel plays (the last test's player is still known). */
    private static MainActivity launchPlaying() throws Exception {
        MediaPlayer before = TvScreen.player();
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(TvScreen.runUntil(10000, () -> TvScreen.player() != before && TvScreen.playingUrl() != null));
        return activity;
    }
}
