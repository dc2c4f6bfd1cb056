package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldenia.ProxyEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

/** By default the start-up reply leaves the live-ad SDK off: nothing of it starts. */
public class LiveAdSwitchOffTest extends TvTest {

    @Test
    public void defaultStartupReplyLeavesTheSdkOff() throws Exception {
        TvScreen.launch();
        assertTrue(TvScreen.runUntil(10000, () -> BackendStandIn.requests().stream().anyMatch(r -> r.contains("/v1/livetvInfo/startup.php"))));
        TvScreen.runFor(1000);
        assertFalse(ProxyEngine.getInstance().ismHasInit());
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE).getInt("huoqiangs", -1));
    }
}
