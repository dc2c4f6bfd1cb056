package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veldenia.ProxyEngine;
import com.veldenia.activity.InstallAppActivity;
import com.veldenia.activity.TransparentActivity;
import com.veldenia.adview.AdService;
import com.veldenia.base.IepgInstallManager;
import com.veldenia.bean.update.UpdateinfoBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The live-ad SDK's components that the system starts from the manifest. */
public class AdComponentsTest extends TvTest {

    @Test
    public void fullScreenBroadcastReachesAdService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.coship.ottdvb.action.fullScreen")
                .putExtra("fullScreen", false).putExtra("channelId", "CCTV5").putExtra("programName", "CCTV-5 体育"));
        TvScreen.runFor(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(AdService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("fullScreen", true));
        assertEquals("CCTV5", started.getStringExtra("channelId"));
    }

    @Test
    public void transparentActivityFinishesAtOnce() {
        assertTrue(Robolectric.buildActivity(TransparentActivity.class).setup().get().isFinishing());
    }

    @Test
    public void installPromptOffersTheDownloadedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProxyEngine.setContext(app);
        // what IepgInstallManager leaves when its download is done
        File dir = new File(app.getFilesDir(), "update");
        dir.mkdirs();
        IepgInstallManager.updateDir = dir.getAbsolutePath();
        new FileOutputStream(new File(dir, IepgInstallManager.updateFileName)).close();
        UpdateinfoBean info = new UpdateinfoBean();
        info.setUpdatetype(4);
        info.setUpdateversion("2.1.0");
        info.setUpdatedetail("修复了已知问题");
        Activity prompt = Robolectric.buildActivity(InstallAppActivity.class,
                new Intent(app, InstallAppActivity.class).putExtra("com.shike.haisi.intall.extra.INFO", info)).setup().get();

        assertEquals("发现星播(2.1.0)", ((TextView) prompt.findViewById(R.id.dlg_title)).getText().toString());
        assertEquals("修复了已知问题", ((TextView) prompt.findViewById(R.id.dlg_message)).getText().toString());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.dlg_negative).getVisibility());
        assertEquals(View.GONE, prompt.findViewById(R.id.dlg_positive_big).getVisibility());
        prompt.onBackPressed();
        assertFalse(prompt.isFinishing());

        prompt.findViewById(R.id.dlg_positive).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/update/" + IepgInstallManager.updateFileName));
        assertTrue(prompt.isFinishing());
    }
}
