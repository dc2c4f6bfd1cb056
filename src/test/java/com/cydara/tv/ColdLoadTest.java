package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import backend.BackendStandIn;

/** Behind the licence gate: the cold load of EPG, parser and data, then the first channel plays. */
public class ColdLoadTest extends TvTest {

    @Test
    public void coldLoadPlaysFirstChannelWithBanner() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(activity.getDataManager().isLoaded());
        assertTrue(activity.getParseManager().isLoaded());
        assertEquals("http://media.live-two.example/cctv1.mp4", TvScreen.playingUrl());
        TvScreen.runFor(500);
        List<String> texts = TvScreen.texts(activity);
        assertTrue(texts.toString(), texts.contains("001"));
        assertTrue(texts.toString(), texts.contains("CCTV-1 综合"));
    }

    @Test
    public void discoveryErrorEndsLoadWithDataError() throws Exception {
        MainActivity activity = TvScreen.launch();
        TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1"));
        BackendStandIn.fail("/v1/livetvInfo/discovery.php");
        TvScreen.downloadData(activity);
        assertTrue(TvScreen.runUntil(20000, () -> TvScreen.toasts().contains("加载失败！error:-2")));
        assertFalse(activity.isLoaded());
    }
}
