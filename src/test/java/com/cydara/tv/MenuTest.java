package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.seldanix.sql.CollectionDao;

import com.cydara.model.bean.ChannelList;
import com.cydara.view.menu.VersionUpdateFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;

/** Behind the licence gate, MENU at live opens the menu; each of its rows works from the running activity. */
public class MenuTest extends TvTest {
    // rows of the menu (SettingFragment) and of its settings page (SimpleSettingFragment)
    private static final int SOURCE = 0, FAVOURITE = 1, SOURCE_MODE = 2, ACCELERATE = 3, FEEDBACK = 4, SETTINGS = 5;
    private static final int RATIO = 0, DECODE = 1, BOOT = 2, SPEED = 3, UPDATE = 4, VERSION = 5;

    @Test
    public void changeSourcePlaysTheChosenSource() throws Exception {
        MainActivity activity = openMenuRow(SOURCE);
        assertTrue(TvScreen.texts(activity).contains("1/2"));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(TvScreen.runUntil(3000, () -> "http://media.live-two.example/cctv1-hd.mp4".equals(TvScreen.playingUrl())));
        assertTrue(TvScreen.runUntil(1000, () -> TvScreen.texts(activity).contains("2/2")));
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(TvScreen.runUntil(3000, () -> "http://media.live-two.example/cctv1.mp4".equals(TvScreen.playingUrl())));
    }

    @Test
    public void favouriteIsAddedToTheDatabaseAndTheFavouritesTab() throws Exception {
        MainActivity activity = openMenuRow(FAVOURITE);
        assertTrue(TvScreen.texts(activity).contains("收藏频道"));
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvScreen.runUntil(1000, () -> TvScreen.texts(activity).contains("取消收藏")));
        assertEquals("[CCTV1]", new CollectionDao(activity).getChannelCodes().toString());
        assertEquals("[CCTV1]", favouriteCodes(activity).toString());
    }

    @Test
    public void savedFavouriteShowsInFavouritesTabAtLoadAndIsRemoved() throws Exception {
        // left by an earlier run of the app
        new CollectionDao(RuntimeEnvironment.getApplication()).addChannel("CCTV1", 1, 0);
        MainActivity activity = openMenuRow(FAVOURITE);
        assertEquals("[CCTV1]", favouriteCodes(activity).toString());
        assertTrue(TvScreen.texts(activity).contains("取消收藏"));
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvScreen.runUntil(1000, () -> TvScreen.texts(activity).contains("收藏频道")));
        assertEquals("[]", favouriteCodes(activity).toString());
        assertEquals("[]", new CollectionDao(activity).getChannelCodes().toString());
    }

    @Test
    public void sourceModeHdFirstPlaysTheHdSourceFirst() throws Exception {
        MainActivity activity = openMenuRow(SOURCE_MODE);
        assertTrue(TvScreen.texts(activity).contains("默认优先"));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(TvScreen.runUntil(1000, () -> TvScreen.texts(activity).contains("高清优先")));
        closeMenu(activity);
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(TvScreen.runUntil(3000, () -> "http://media.live-two.example/cctv2.mp4".equals(TvScreen.playingUrl())));
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(TvScreen.runUntil(3000, () -> "http://media.live-two.example/cctv1-hd.mp4".equals(TvScreen.playingUrl())));
    }

    @Test
    public void decodeTypeDecidesThePlayer() throws Exception {
        MainActivity activity = openSettingsRow(DECODE);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(TvScreen.texts(activity).contains("软解"));
        assertEquals(3, Settings.getInstance(activity).getDecodeType());
        assertTrue(TvScreen.runUntil(3000, () -> "MediaPlayer(type 2)".equals(activity.getLivePlayer().getPlayerName())));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(TvScreen.texts(activity).contains("默认"));
        // automatic: the channel data's player priority for the source type ("unknown": 1)
        assertTrue(TvScreen.runUntil(3000, () -> "MediaPlayer(type 1)".equals(activity.getLivePlayer().getPlayerName())));
    }

    @Test
    public void operatorPickerSavesProvinceAndCarrierForTheNextLoad() throws Exception {
        MainActivity activity = openMenuRow(ACCELERATE);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(4, activity.getChannelController().getFocusId());
        // nothing chosen: confirm saves nothing
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0, activity.getChannelController().getFocusId());
        assertFalse(TvScreen.toasts().contains("保存成功"));

        openMenu(activity);
        for (int i = 0; i < ACCELERATE; i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // the saved 上海 is marked; one up is 陕西, then 联通 below the saved 电信
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvScreen.toasts().contains("保存成功"));
        assertEquals("陕西频道", activity.getDataManager().getChannelManager().getTabs().get(3).getTagName());

        // saved as the IPTV and channel loads read them at the next start
        SharedPreferences prefs = activity.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
        assertEquals("陕西省", prefs.getString("realProvince", null));
        assertEquals("联通", prefs.getString("NetworkType", null));
        assertTrue(prefs.getBoolean("isUserSet", false));
    }

    @Test
    public void feedbackIsPostedAndItsSuccessShown() throws Exception {
        MainActivity activity = openMenuRow(FEEDBACK);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvScreen.runUntil(5000, () -> TvScreen.texts(activity).contains("反馈成功")));
        String body = BackendStandIn.lastPostBody("/v1/feedback/collect.php");
        assertNotNull(body);
        assertTrue(body, body.contains("ids=1") && body.contains("types=metv")
                && body.contains("source=http://media.live-two.example/cctv1.mp4"));
    }

    @Test
    public void feedbackFailureIsShown() throws Exception {
        MainActivity activity = openMenuRow(FEEDBACK);
        BackendStandIn.fail("/v1/feedback/");
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvScreen.runUntil(5000, () -> TvScreen.texts(activity).contains("反馈失败")));
        assertTrue(requested("/v1/feedback/collect.php"));
    }

    @Test
    public void screenRatioStepsBothWays() throws Exception {
        MainActivity activity = openSettingsRow(RATIO);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(TvScreen.texts(activity).contains("全屏"));
        assertEquals(1, activity.getLivePlayer().getVideoScreenRatio());
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(TvScreen.texts(activity).contains("4:3"));
        assertEquals(4, activity.getLivePlayer().getVideoScreenRatio());
    }

    @Test
    public void startWithBootStartsTheAppAtBootOnlyWhenOn() throws Exception {
        MainActivity activity = openSettingsRow(BOOT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        SharedPreferences prefs = activity.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("Start_With_Boot", false));
        Intent started = bootAndFindStart(activity);
        assertNotNull(started);
        assertTrue(started.getBooleanExtra("isBoot", false));

        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(prefs.getBoolean("Start_With_Boot", true));
        assertEquals(null, bootAndFindStart(activity));
    }

    @Test
    public void netSpeedTestDownloadsFromThisMachineAndShowsAResult() throws Exception {
        MainActivity activity = openSettingsRow(SPEED);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvScreen.runUntil(5000, () -> requested("cesu.cdn.pandora.xiaomi.com/mfsv2/file/")));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NetSpeed");
        assertNotNull(dialog);
        assertEquals(0, activity.getChannelController().getFocusId());
        // 15 one-second samples of the device's traffic counter (none under Robolectric), then the result
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        List<String> texts = textsOf(dialog.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("\n上海市-电信"))
                && texts.stream().anyMatch(t -> t.startsWith("根据您的网络状况") || t.startsWith("网络连接已断开")));
    }

    @Test
    public void checkUpdateRowAsksAndShowsTheAnswer() throws Exception {
        MainActivity activity = openSettingsRow(UPDATE);
        assertTrue(TvScreen.texts(activity).contains("检查更新"));
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvScreen.runUntil(5000, () -> requested("/entrance_v1.php?category=apk-upgrade")));
        assertTrue(TvScreen.runUntil(5000, () -> TvScreen.texts(activity).contains("已是最新版")
                || menuPage(activity) instanceof VersionUpdateFragment));
    }

    @Test
    public void failedUpdateCheckIsShownAndCanBeRetried() throws Exception {
        MainActivity activity = openSettingsRow(UPDATE);
        BackendStandIn.fail("/entrance_v1.php");
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvScreen.runUntil(5000, () -> TvScreen.texts(activity).contains("检查更新失败")));
        BackendStandIn.heal();
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvScreen.runUntil(5000, () -> TvScreen.texts(activity).contains("已是最新版")
                || menuPage(activity) instanceof VersionUpdateFragment));
    }

    @Test
    public void versionInfoPageShowsTheVersion() throws Exception {
        MainActivity activity = openSettingsRow(VERSION);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TvScreen.runUntil(1000, () -> TvScreen.texts(activity).contains("版本信息")));
        assertTrue(TvScreen.texts(activity).stream().anyMatch(t -> t.startsWith("软件版本：1.0.0")));
    }

    @Test
    public void sixFourTimesTogglesTheDebugOverlay() throws Exception {
        MainActivity activity = openSettingsRow(RATIO);
        MediaPlayer player = TvScreen.player();
        MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        sizeListener.onVideoSizeChanged(player, 1280, 720);
        for (int i = 0; i < 4; i++) {
            press(activity, KeyEvent.KEYCODE_6);
        }
        assertTrue(activity.getDebugView().isShowing());
        String debug = TvScreen.texts(activity).stream().filter(t -> t.startsWith("player:")).findFirst().orElse("");
        assertTrue(debug, debug.contains("player: MediaPlayer(type 1)") && debug.contains("chid: 1")
                && debug.contains("source: 1 A1") && debug.contains("url: http://media.live-two.example/cctv1.mp4")
                && debug.contains("size: 1280x720"));
        TvScreen.runFor(600);
        for (int i = 0; i < 4; i++) {
            press(activity, KeyEvent.KEYCODE_6);
        }
        assertFalse(activity.getDebugView().isShowing());
    }

    // ---- helpers ----

    /** Key down and up through the window, as the framework delivers them: an arrow no one takes moves the focus. */
    private static void press(MainActivity activity, int code) {
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        View focused = activity.getWindow().getDecorView().findFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) {
                next.requestFocus(direction);
            }
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TvScreen.runFor(100);
    }

    private static void openMenu(MainActivity activity) {
        press(activity, KeyEvent.KEYCODE_MENU);
        TvScreen.runUntil(2000, () -> TvScreen.texts(activity).contains("换源策略"));
    }

    private static MainActivity openMenuRow(int row) throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        openMenu(activity);
        for (int i = 0; i < row; i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        return activity;
    }

    private static MainActivity openSettingsRow(int row) throws Exception {
        MainActivity activity = openMenuRow(SETTINGS);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        TvScreen.runUntil(2000, () -> TvScreen.texts(activity).contains("网络测速"));
        for (int i = 0; i < row; i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        return activity;
    }

    private static void closeMenu(MainActivity activity) {
        press(activity, KeyEvent.KEYCODE_BACK);
        TvScreen.runUntil(2000, () -> !TvScreen.texts(activity).contains("换源策略"));
    }

    private static List<String> favouriteCodes(MainActivity activity) {
        List<String> codes = new ArrayList<>();
        ChannelList favourites = activity.getDataManager().getChannelManager().getTabs().get(0).getChannelList();
        for (int i = 0; i < favourites.getChannelCount(); i++) {
            codes.add(favourites.getChannel(i).getString("code"));
        }
        return codes;
    }

    private static boolean requested(String part) {
        return BackendStandIn.requests().stream().anyMatch(r -> r.contains(part));
    }

    private static Fragment menuPage(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_menu_content);
    }

    /** Sends BOOT_COMPLETED as the system does; answers the MainActivity start it caused, or null. */
    private static Intent bootAndFindStart(MainActivity activity) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop earlier starts
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TvScreen.runFor(200);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static List<String> textsOf(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out;
    }
}
