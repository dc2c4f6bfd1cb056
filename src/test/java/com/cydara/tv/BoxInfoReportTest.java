package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.veldenia.ProxyEngine;
import com.veldenia.business.BootService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.time.Duration;

import backend.BackendStandIn;

/**
 * The SDK's start (ProxyEngine) asks for the boot config, looks up the box's area by its address
 * and reports the box to the YNM server; a refused report goes again a minute later with the
 * cached area.
 */
public class BoxInfoReportTest extends TvTest {

    @Test
    public void boxInfoRefusedIsSentAgainAMinuteLaterWithTheArea() throws Exception {
        BackendStandIn.start();
        BackendStandIn.fail("/ynm/boxInfo");
        Application app = RuntimeEnvironment.getApplication();
        ProxyEngine.getInstance().onInit(app);
        Intent boot = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (BootService.class.getName().equals(started.getComponent().getClassName())) {
                boot = started;
            }
        }
        assertNotNull("the start asks for the boot config", boot);
        Robolectric.buildIntentService(BootService.class, boot).create().handleIntent();

        assertTrue(TvScreen.runUntil(10000, () -> boxInfoRequests() == 1));
        assertTrue(BackendStandIn.requests().contains("ip.taobao.com/service/getIpInfo.php?ip=myip"));
        BackendStandIn.heal();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        TvScreen.runFor(500);
        assertEquals(1, boxInfoRequests());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TvScreen.runUntil(10000, () -> boxInfoRequests() == 2));
        String form = URLDecoder.decode(BackendStandIn.lastPostBody("/ynm/boxInfo"), "UTF-8");
        assertTrue(form, form.contains("city=上海市"));
        assertTrue(form, form.contains("city_id=310100"));
        assertTrue(form, form.contains("isp=电信"));
        assertTrue(form, form.contains("terminalType=1"));
    }

    private static long boxInfoRequests() {
        return BackendStandIn.requests().stream().filter(r -> r.equals("iepg.example/ynm/boxInfo")).count();
    }
}
