package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.veldenia.ProxyEngine;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.business.BootService;
import com.veldenia.nmagent.proxy.xmpp.XmppConfig;
import com.veldenia.util.EndpointConfig;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendStandIn;

/**
 * The device agent's boot: TimeStickReceiver starts BootService, which fetches the iepg
 * serverConfig and stores the server addresses its readers use. The receiver acts on the first
 * broadcast of a process only, so the boot runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceAgentBootTest extends TvTest {

    @Test
    public void bootStoresServerAddressesForTheirReaders() throws Exception {
        BackendStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(BootService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(BootService.class, started).create().handleIntent();

        assertTrue(BackendStandIn.requests().toString(),
                BackendStandIn.requests().contains("iepg.example/iepg/getPram?version=V001&PramName=serverConfig"));
        assertEquals("iepg.example", XmppConfig.getServerHost());
        assertEquals(5222, XmppConfig.getServerPort());
        assertEquals("iepg.example", XmppConfig.getDomain());
        assertEquals("http://iepg.example:8088/ynm", EndpointConfig.getYnmUrl());
        assertEquals("http://iepg.example:8088/fuc", EndpointConfig.getFucUrl());
        assertEquals("http://iepg.example:8088/mis/", PrefsUtil.getString("mis_url", ""));
        assertEquals(Long.valueOf(60000L), PrefsUtil.get("xmpp_relogin_interval", 0L));
    }

    @Test
    public void serverUnreachableStoresNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProxyEngine.setContext(app);
        Intent boot = new Intent(app, BootService.class).setAction("com.haishi.business.action.Boot");
        Robolectric.buildIntentService(BootService.class, boot).create().handleIntent();

        assertEquals("", EndpointConfig.getYnmUrl());
        assertEquals("", XmppConfig.getServerHost());
        assertEquals(5222, XmppConfig.getServerPort());
    }
}
