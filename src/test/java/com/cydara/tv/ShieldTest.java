package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

/**
 * Behind the gate: the shield rules of the channel data (Utils.getShieldPosition). A rule without a
 * source shows the shield ad instead of the channel: AdsTest.shieldAdCoversChannelUntilFirstFrame.
 */
public class ShieldTest extends TvTest {
    private static final String MEDIA = "http://media.live-two.example/";

    @Test
    public void blockedSourceTypeIsSkippedForTheNext() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        chid(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_4);
        assertTrue(TvScreen.runUntil(5000, () -> (MEDIA + "jiangsu.mp4").equals(TvScreen.playingUrl())));
        assertEquals(1, activity.getSourceController().getCurrentIndex());
    }

    /** Types a two-digit channel number; it plays once typing pauses. */
    private static void chid(MainActivity activity, int first, int second) {
        for (int code : new int[]{first, second}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        TvScreen.runFor(2500);
    }
}
