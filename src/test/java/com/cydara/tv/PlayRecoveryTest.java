package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendStandIn;

/** Behind the licence gate: what the player reports on screen, and recovery from errors and stalls. */
public class PlayRecoveryTest extends TvTest {
    private static final String A1 = "http://media.live-two.example/cctv1.mp4";
    private static final String XD1 = "http://media.live-two.example/cctv1-hd.mp4";

    @Test
    public void errorsMoveThroughSourcesAndAllFailedIsReported() throws Exception {
        MainActivity activity = launchPlaying();
        shadowOf(TvScreen.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        TvScreen.runFor(100);
        assertTrue(TvScreen.texts(activity).contains("播放失败"));
        assertTrue(TvScreen.runUntil(3000, () -> XD1.equals(TvScreen.playingUrl())));
        assertTrue(TvScreen.texts(activity).contains("正在加载…"));

        shadowOf(TvScreen.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(TvScreen.runUntil(3000, () -> A1.equals(TvScreen.playingUrl())));
        sendLogs();
        assertTrue(TvScreen.runUntil(3000, () -> BackendStandIn.requests().stream()
                .anyMatch(r -> r.startsWith("livetv.cn-qingdao.log.aliyuncs.com/logstores/metv/track?") && r.contains("channelStatus=0"))));
    }

    @Test
    public void stallShowsBufferingThenReloadsThenMovesToNextSource() throws Exception {
        MainActivity activity = TvScreen.launch();
        // Every stream stalls one second in, for ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3600000, 0);
            info.scheduleBufferUnderrunAtOffset(1000, 600000);
            return info;
        });
        TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1"));
        MediaPlayer before = TvScreen.player();
        TvScreen.downloadData(activity);
        assertTrue(TvScreen.runUntil(20000, () -> TvScreen.player() != before && A1.equals(TvScreen.playingUrl())));
        MediaPlayer first = TvScreen.player();
        shadowOf(first).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);

        assertTrue(TvScreen.runUntil(6000, () -> TvScreen.texts(activity).stream().anyMatch(t -> t.startsWith("频道 CCTV1 源 1 已缓冲"))));
        // Past the source's timeout (5 s + 1) the rendered source is parsed again ...
        assertTrue(TvScreen.runUntil(9000, () -> TvScreen.player() != first));
        assertEquals(A1, TvScreen.playingUrl());
        // ... and when it stalls again within half an hour the next source plays.
        assertTrue(TvScreen.runUntil(10000, () -> XD1.equals(TvScreen.playingUrl())));
    }

    /** Runs the log service for each log the app asked it to send, as the system would. */
    private static void sendLogs() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (LogService.ACTION_LOG_SEND.equals(intent.getAction())) {
                Robolectric.buildService(LogService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Behind the gate until this launch's first channel plays (the last test's player is still known). */
    private static MainActivity launchPlaying() throws Exception {
        MediaPlayer before = TvScreen.player();
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(TvScreen.runUntil(10000, () -> TvScreen.player() != before && TvScreen.playingUrl() != null));
        return activity;
    }
}
