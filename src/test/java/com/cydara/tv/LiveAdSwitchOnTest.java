package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.veldenia.ProxyEngine;
import com.veldenia.business.BootService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import backend.BackendStandIn;

/**
 * The start-up reply's "huoqiang" switch turned on: the app keeps the switch for its next starts
 * and joins the live-ad SDK at once, whose init asks the iepg server for the ad platform's address
 * through BootService; pausing with the activity works before that address is known.
 */
public class LiveAdSwitchOnTest extends TvTest {

    @Test
    public void startupReplySwitchesTheSdkOn() throws Exception {
        BackendStandIn.start();
        BackendStandIn.serveLiveAds(true);
        MainActivity activity = TvScreen.launch();
        assertTrue(TvScreen.runUntil(10000, () -> ProxyEngine.getInstance().ismHasInit()));
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE).getInt("huoqiangs", 0));
        boolean bootService = false;
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
             intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            bootService |= BootService.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(bootService);

        // Before BootService has brought the ad platform's address, leaving the activity still
        // pauses the SDK: the exit is cached for the next resume.
        Method onPause = MainActivity.class.getDeclaredMethod("onPause");
        onPause.setAccessible(true);
        onPause.invoke(activity);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("veldenia_sdk", Context.MODE_PRIVATE)
                .getString("event_exit", "").contains("\"tag\":\"exit\""));
    }
}
