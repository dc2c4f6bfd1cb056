package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Behind the gate: ENTER opens the channel panel; tabs, channels, days and programmes in it. */
public class ChannelPanelTest extends TvTest {
    private static final String MEDIA = "http://media.live-two.example/";

    @Test
    public void panelOpensClosesAndPlaysTheChannelChosenInAnotherTab() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals(1, activity.getChannelController().getFocusId());
        List<String> texts = TvScreen.texts(activity);
        assertTrue(texts.toString(), texts.contains("卫视频道") && texts.contains("CCTV-2 财经"));
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.getChannelsView().isShowing());
        assertEquals(0, activity.getChannelController().getFocusId());

        press(activity, KeyEvent.KEYCODE_ENTER);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        TvScreen.runFor(300);
        texts = TvScreen.texts(activity);
        assertTrue(texts.toString(), texts.contains("浙江卫视") && !texts.contains("CCTV-2 财经"));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(TvScreen.runUntil(3000, () -> (MEDIA + "zhejiang.mp4").equals(TvScreen.playingUrl())));
        assertFalse(activity.getChannelsView().isShowing());
        assertEquals(0, activity.getChannelController().getFocusId());
        assertEquals(2, activity.getChannelController().getTabIndex());
    }

    @Test
    public void endedProgrammeOfAnEarlierDayPlaysAsCatchUp() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        press(activity, KeyEvent.KEYCODE_ENTER);
        // The programmes of the playing channel, then the days beside them.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        TvScreen.runFor(300);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        ListView programmes = (ListView) activity.findViewById(R.id.lv_epg);
        @SuppressWarnings("unchecked")
        Map<String, String> programme = (Map<String, String>) programmes.getSelectedItem();
        assertEquals("can", programme.get("state"));
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(programme.get("day") + " " + programme.get("time")).getTime() / 1000;
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(TvScreen.runUntil(3000, () -> TvScreen.playingUrl().startsWith(MEDIA + "cctv1.mp4?st=" + start + "&et=")));
        assertEquals(2, activity.getSourceController().getLiveState());
        assertTrue(TvScreen.texts(activity).toString(), TvScreen.texts(activity).contains(programme.get("title")));
    }

    private static void press(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TvScreen.runFor(400);
    }
}
