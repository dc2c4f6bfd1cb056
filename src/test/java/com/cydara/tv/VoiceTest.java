package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;

import com.bftv.fui.tell.Tell;
import com.bftv.fui.tell.TellManager;
import com.bftv.fui.thirdparty.IUserStatusNotice;
import com.bftv.fui.thirdparty.InterceptionData;
import com.bftv.fui.thirdparty.notify.DataChange;
import com.cydara.model.bean.ChannelTab;
import com.cydara.voice.BfTellService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Voice control: the test plays the voice assistant through the bftv SDK stand-in. */
public class VoiceTest extends TvTest {
    private static final String CCTV1 = "http://media.live-two.example/cctv1.mp4";
    private static final String CCTV2 = "http://media.live-two.example/cctv2.mp4";

    /** The SDK's registrations and observers live in the app's process: a new test starts without them. */
    @Before
    public void newProcessForTheSdk() throws Exception {
        for (Object[] holder : new Object[][]{{TellManager.a(), "tells"}, {TellManager.a(), "interceptors"}, {DataChange.a(), "observers"}}) {
            Field field = holder[0].getClass().getDeclaredField((String) holder[1]);
            field.setAccessible(true);
            Object value = field.get(holder[0]);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                ((List<?>) value).clear();
            }
        }
    }

    @Test
    public void afterLoadTheAppPhrasesAreRegistered() throws Exception {
        MainActivity activity = TvScreen.launch();
        TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1"));
        assertTrue(TellManager.a().getTells().isEmpty());
        TvScreen.downloadData(activity);
        TvScreen.runUntil(20000, () -> activity.isLoaded() && TvScreen.playingUrl() != null);

        Tell tell = appOrders();
        assertNotNull(tell);
        assertEquals("com.cydara.tv", tell.a);
        Map<String, String> orders = tell.getOrders();
        assertEquals(MainActivity.ORDER_PLAY_PRE_CHANNEL, orders.get("上一频道"));
        assertEquals(MainActivity.ORDER_PLAY_NEXT_CHANNEL, orders.get("换台"));
        assertEquals("openChannelList", orders.get("显示频道列表"));
        // One phrase per tab name; of two tabs with one name, the later one.
        List<ChannelTab> tabs = activity.getDataManager().getChannelManager().getTabs();
        Map<String, String> tabOrders = new java.util.HashMap<>();
        for (int i = 0; i < tabs.size(); i++) {
            tabOrders.put(tabs.get(i).getTagName(), "channelTab:" + i);
        }
        for (Map.Entry<String, String> tab : tabOrders.entrySet()) {
            assertEquals(tab.getValue(), orders.get(tab.getKey()));
        }
        assertEquals(14 + tabOrders.size(), orders.size());
    }

    @Test
    public void appOrdersDoWhatTheAdapterSays() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(TvScreen.runUntil(3000, () -> CCTV1.equals(TvScreen.playingUrl())));

        TellManager.a().speak("下一台");
        assertEquals(MainActivity.ORDER_PLAY_NEXT_CHANNEL, lastOrderBroadcast());
        assertTrue(TvScreen.runUntil(5000, () -> CCTV2.equals(TvScreen.playingUrl())));
        TellManager.a().speak("上一个频道");
        assertEquals(MainActivity.ORDER_PLAY_PRE_CHANNEL, lastOrderBroadcast());
        assertTrue(TvScreen.runUntil(5000, () -> CCTV1.equals(TvScreen.playingUrl())));

        TellManager.a().speak("频道列表");
        TvScreen.runFor(300);
        assertTrue(activity.getChannelsView().isShowing());
        assertEquals(1, activity.getChannelController().getFocusId());
        assertFalse(TvScreen.texts(activity).contains("上海新闻综合"));

        TellManager.a().speak("上海频道");
        assertTrue(TvScreen.runUntil(2000, () -> TvScreen.texts(activity).contains("上海新闻综合")));
        assertTrue(activity.getChannelsView().isShowing());
    }

    @Test
    public void channelsViewOrdersWhileThePanelShows() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(TvScreen.runUntil(3000, () -> CCTV1.equals(TvScreen.playingUrl())));
        assertNull(TellManager.a().speak("下一页"));
        TellManager.a().speak("打开频道列表");
        TvScreen.runFor(300);
        ListView channels = (ListView) activity.findViewById(R.id.lv_Channels);
        assertEquals(0, channels.getSelectedItemPosition());

        TellManager.a().speak("下一页");
        assertTrue(TvScreen.runUntil(2000, () -> channels.getSelectedItemPosition() == channels.getCount() - 1));
        TellManager.a().speak("上一页");
        assertTrue(TvScreen.runUntil(2000, () -> channels.getSelectedItemPosition() == 0));
        TellManager.a().speak("换一批");
        assertTrue(TvScreen.runUntil(2000, () -> channels.getSelectedItemPosition() == channels.getCount() - 1));

        // "第…" is intercepted for the panel and changes nothing.
        InterceptionData hit = TellManager.a().speak("第三个");
        assertEquals(8, hit.f);
        assertEquals(12345423, hit.l);
        TvScreen.runFor(300);
        assertEquals(CCTV1, TvScreen.playingUrl());
        assertTrue(activity.getChannelsView().isShowing());

        // Once the panel hides, its orders and interceptor are gone.
        activity.getChannelsView().hide();
        assertNull(TellManager.a().speak("下一页"));
        assertNull(TellManager.a().speak("第三个"));
    }

    @Test
    public void theBoundServiceForwardsInterceptionsAndReleaseStopsVoice() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        IUserStatusNotice assistant = IUserStatusNotice.Stub.asInterface(
                Robolectric.buildService(BfTellService.class).create().get().onBind(new Intent()));
        InterceptionData next = new InterceptionData();
        next.f = 4;
        next.j = MainActivity.ORDER_PLAY_NEXT_CHANNEL;
        assistant.a(next);
        assertTrue(TvScreen.runUntil(5000, () -> CCTV2.equals(TvScreen.playingUrl())));

        activity.release();
        int broadcasts = orderBroadcasts();
        assistant.a(next);
        TellManager.a().speak("频道列表");
        TvScreen.runFor(300);
        assertEquals(broadcasts, orderBroadcasts());
        assertFalse(activity.getChannelsView().isShowing());
    }

    @Test
    public void anOrderBeforeTheDataIsLoadedIsIgnored() throws Exception {
        MainActivity activity = TvScreen.launch();
        TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1"));
        MediaPlayer before = TvScreen.player();
        // The assistant's app order comes back to the app as the broadcast the adapter sends.
        activity.sendBroadcast(new Intent("action.METV_Order").putExtra("order", MainActivity.ORDER_PLAY_NEXT_CHANNEL));
        TvScreen.runFor(500);
        assertFalse(activity.isLoaded());
        assertSame(before, TvScreen.player());
    }

    private static Tell appOrders() {
        for (Tell tell : TellManager.a().getTells()) {
            if (tell.d == 4) {
                return tell;
            }
        }
        return null;
    }

    private static String lastOrderBroadcast() {
        String order = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action.METV_Order".equals(intent.getAction())) {
                order = intent.getStringExtra("order");
            }
        }
        return order;
    }

    private static int orderBroadcasts() {
        int n = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action.METV_Order".equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }
}
