package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Behind the gate, at live: channel keys, channel-number entry, touch gestures and BACK. BACK's exit
 * dialog (IsAar and toC off, as the manifest has them) is in AdsTest.
 */
public class RemoteKeysTest extends TvTest {
    private static final String MEDIA = "http://media.live-two.example/";

    @Test
    public void channelKeysStepThroughChannelsWithBanner() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv2.mp4").equals(TvScreen.playingUrl())));
        assertTrue(TvScreen.texts(activity).toString(), TvScreen.texts(activity).contains("CCTV-2 财经"));
        press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv1.mp4").equals(TvScreen.playingUrl())));
        // Before the first channel of the first list: the last channel of the last list.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(TvScreen.playingUrl(), TvScreen.runUntil(3000, () -> TvScreen.playingUrl().startsWith(MEDIA + "shnews")));
        assertTrue(TvScreen.texts(activity).toString(), TvScreen.texts(activity).contains("上海新闻综合"));
    }

    @Test
    public void digitsPlayTheChannelOfThatNumberAndRefuseAnUnknownOne() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        press(activity, KeyEvent.KEYCODE_1);
        press(activity, KeyEvent.KEYCODE_1);
        TvScreen.runFor(200);
        assertTrue(TvScreen.texts(activity).toString(), TvScreen.texts(activity).contains("11"));
        // The number plays once typing has paused.
        assertTrue(TvScreen.runUntil(4000, () -> (MEDIA + "hunan.mp4").equals(TvScreen.playingUrl())));
        assertTrue(TvScreen.texts(activity).toString(), TvScreen.texts(activity).contains("湖南卫视"));
        press(activity, KeyEvent.KEYCODE_9);
        press(activity, KeyEvent.KEYCODE_9);
        press(activity, KeyEvent.KEYCODE_9);
        assertTrue(TvScreen.runUntil(1000, () -> TvScreen.toasts().contains("没有找到频道 999")));
        assertEquals(MEDIA + "hunan.mp4", TvScreen.playingUrl());
    }

    @Test
    public void touchGesturesActAsTheirKeys() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        swipe(activity, 200, 500);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv2.mp4").equals(TvScreen.playingUrl())));
        swipe(activity, 500, 200);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "cctv1.mp4").equals(TvScreen.playingUrl())));
        tap(activity, 300);
        assertEquals(1, activity.getChannelController().getFocusId());
        assertTrue(activity.getChannelsView().isShowing());
        tap(activity, 1000);
        assertEquals(0, activity.getChannelController().getFocusId());
        assertFalse(activity.getChannelsView().isShowing());
        tap(activity, 1000);
        assertEquals(2, activity.getChannelController().getFocusId());
    }

    @Test
    public void backTwiceLeavesAnAarBuild() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.cydara.tv").applicationInfo.metaData.putBoolean("IsAar", true);
        MainActivity activity = TvScreen.launchBehindGate();
        // The channel banner is an overlay: the first BACK only closes it.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(null, activity.getCurrentSeldanixView());
        assertFalse(TvScreen.toasts().contains("再按一次返回键退出"));
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(TvScreen.toasts().contains("再按一次返回键退出"));
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("ExitDialog"));
    }

    private static void press(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TvScreen.runFor(100);
    }

    /** A quick vertical stroke at the screen's middle, as a finger makes it. */
    private static void swipe(MainActivity activity, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, 640, fromY);
        for (int i = 1; i <= 4; i++) {
            touch(activity, down, down + 10 * i, MotionEvent.ACTION_MOVE, 640, fromY + (toY - fromY) * i / 4);
        }
        touch(activity, down, down + 50, MotionEvent.ACTION_UP, 640, toY);
        TvScreen.runFor(100);
    }

    private static void tap(MainActivity activity, float x) {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, x, 360);
        touch(activity, down, down + 30, MotionEvent.ACTION_UP, x, 360);
        TvScreen.runFor(500);
    }

    private static void touch(MainActivity activity, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
