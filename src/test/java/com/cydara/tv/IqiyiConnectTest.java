package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.cydara.util.IqiyiConnect;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The iQIYI bridge: an old iQIYI app gets the intent as a broadcast, a new one the media through the SDK. */
public class IqiyiConnectTest extends TvTest {
    private static final String QIYI = "com.gitvvideo.shanghaishijiu";

    @Test
    public void oldClientGetsBroadcastNewClientOpensMediaThroughSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        IqiyiConnect.initialize(app);
        Intent data = new Intent("com.qcode.intent.action.open")
                .putExtra("params", "{\"mediaType\":2,\"mediaId\":\"a100\",\"videoId\":\"v7\"}");

        // not installed: version 0, below the SDK's, so the intent goes out as a broadcast
        IqiyiConnect.forwardIntent(app, data);
        assertTrue(shadowApp.getBroadcastIntents().contains(data));
        assertNull(shadowApp.getNextStartedActivity());

        PackageInfo qiyi = new PackageInfo();
        qiyi.packageName = QIYI;
        qiyi.versionCode = 99385;
        qiyi.applicationInfo = new ApplicationInfo();
        qiyi.applicationInfo.packageName = QIYI;
        shadowOf(app.getPackageManager()).installPackage(qiyi);
        ComponentName home = new ComponentName(QIYI, QIYI + ".Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, launcher);

        IqiyiConnect.forwardIntent(app, data);
        Intent opened = shadowApp.getNextStartedActivity();
        assertEquals(home, opened.getComponent());
        assertEquals("ALBUM", opened.getStringExtra("type"));
        assertEquals("a100", opened.getStringExtra("albumId"));
        assertEquals("v7", opened.getStringExtra("videoId"));
        assertEquals(1, opened.getIntExtra("series", 0));
    }
}
