package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.cydara.tv.tinker.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.NetConnectionHelper;

/** The manifest's Tinker application starts MyApplicationLike, which sets the app-wide state. */
public class ApplicationStartTest extends TvTest {

    @Test
    public void applicationStartFillsAppWideState() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertNotNull(METV.appContext);
        assertEquals("http://discovery.live-two.example/", DomainDeclare.discoveryUrl);
        assertEquals("http://service.live-two.example/", DomainDeclare.serviceUrl);
        assertEquals(DomainDeclare.apiUrl, DomainDeclare.g);
        // NetConnectionHelper.doInit ran: its accessors answer instead of failing.
        assertNotNull(NetConnectionHelper.getLinkTypeName());
    }
}
