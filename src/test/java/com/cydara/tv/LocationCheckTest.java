package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

/** After the load behind the licence gate, the located area is checked against the saved one. */
public class LocationCheckTest extends TvTest {

    @Test
    public void sameAreaShowsTheCarrierToast() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(TvScreen.runUntil(1000, () -> TvScreen.toasts().contains("已为您开启 CTCC-电信 节点加速")));
        assertFalse(TvScreen.texts(activity).contains("修改位置"));
    }

    @Test
    public void changedAreaShowsLocationErrorViewThenTheOperatorPicker() throws Exception {
        // saved by an earlier run in another province; the ip look-up now locates 上海市
        RuntimeEnvironment.getApplication().getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE).edit()
                .putString("realProvince", "广东省").putString("NetworkType", "电信").putString("city", "广州市").commit();
        MainActivity activity = TvScreen.launchBehindGate();
        // the IPTV sources were asked for the saved province and carrier
        assertTrue(BackendStandIn.requests().stream().anyMatch(r -> r.contains("/v1/livetvInfo/f1.php?c=metv&n=CTCC&p=44")));
        assertTrue(TvScreen.runUntil(1000, () -> TvScreen.texts(activity).contains("修改位置")));
        assertEquals(7, activity.getChannelController().getFocusId());
        assertFalse(TvScreen.toasts().contains("已为您开启 CTCC-电信 节点加速"));
        assertEquals("上海市", activity.getDataManager().getIptvManager().getProvince());

        activity.findViewById(R.id.tv_location_error_set).performClick();
        TvScreen.runFor(300);
        assertEquals(4, activity.getChannelController().getFocusId());
        assertTrue(TvScreen.texts(activity).contains("恢复默认"));
    }
}
