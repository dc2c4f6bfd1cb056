package com.cydara.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.cydara.tv.tinker.MyApplicationLike;
import com.tencent.tinker.lib.service.TinkerPatchService;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;
import com.tencent.tinker.loader.shareutil.ShareConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import backend.BackendStandIn;

/**
 * TinkerManager's patch check at application start (launcher/upgrade/diff on the api host). The
 * application started before the test could start the backend stand-in, so each test starts the
 * application delegate again as the Tinker application does.
 */
public class TinkerPatchCheckTest extends TvTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String handedToTinker;

    @Test
    public void newPatchIsDownloadedCheckedAndHandedToTinkerOncePerMinute() throws Exception {
        installedVersion(0);
        backendUp();
        applicationStart();
        assertTrue(TvScreen.runUntil(10000, () -> patchHandedToTinker() != null));
        File patch = new File(app.getCacheDir(), "tinker_patch.apk");
        assertEquals(patch.getPath(), handedToTinker);
        assertArrayEquals(Files.readAllBytes(Paths.get("../stubs/data/update/patch-0.9.0-1.apk")), Files.readAllBytes(patch.toPath()));
        List<String> diffs = diffRequests();
        assertEquals(1, diffs.size());
        assertTrue(diffs.get(0), diffs.get(0).startsWith("api.live-two.example/launcher/upgrade/diff?mac="));
        assertTrue(diffs.get(0), diffs.get(0).contains("&packageName=com.cydara.tv&baseVersion=0&roms="));

        // A start within the minute does not ask again.
        applicationStart();
        TvScreen.runFor(1000);
        assertEquals(1, diffRequests().size());
    }

    /** No patch for this version: the reply has no data, and the next start removes the patches. */
    @Test
    public void replyWithoutPatchRollsBackAtNextStart() throws Exception {
        File tinker = new File(app.getApplicationInfo().dataDir, "tinker");
        File info = SharePatchFileUtil.getPatchInfoFile(tinker.getAbsolutePath());
        tinker.mkdirs();
        Files.write(info.toPath(), new byte[]{1});
        backendUp();
        applicationStart();
        // the check's thread sets the flag, then deletes the patch info
        assertTrue(TvScreen.runUntil(10000, () -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tinkerNeedRollback", false)));
        assertTrue(TvScreen.runUntil(1000, () -> !info.exists()));
        assertTrue(tinker.exists());
        applicationStart();
        assertFalse(tinker.exists());
        assertNull(patchHandedToTinker());
    }

    @Test
    public void patchWithWrongMd5IsNotHandedToTinker() throws Exception {
        installedVersion(0);
        backendUp();
        BackendStandIn.corrupt("/update/files/");
        applicationStart();
        assertTrue(TvScreen.runUntil(10000, () -> BackendStandIn.requests().stream().anyMatch(r -> r.startsWith("filedata.live-two.example/update/files/patch-0.9.0-1.apk?md5="))));
        TvScreen.runFor(1000);
        assertNull(patchHandedToTinker());
    }

    /** The stand-in comes up once the check of the real start, which found it down, has ended. */
    private static void backendUp() throws Exception {
        TvScreen.runUntil(5000, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("TinkerPatchCheck")));
        BackendStandIn.start();
        BackendStandIn.heal();
        BackendStandIn.clearRequests();
    }

    /** What the Tinker application runs when its base context is attached, in a new process. */
    private void applicationStart() throws Exception {
        for (String name : new String[]{"sInstance", "sInstalled"}) {
            Field field = Tinker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        Field loadResult = TinkerApplication.class.getDeclaredField("tinkerResultIntent");
        loadResult.setAccessible(true);
        new MyApplicationLike(app, ShareConstants.TINKER_ENABLE_ALL, false, SystemClock.elapsedRealtime(),
                System.currentTimeMillis(), (Intent) loadResult.get(app)).onBaseContextAttached(app.getBaseContext());
    }

    private static List<String> diffRequests() {
        return BackendStandIn.requests().stream().filter(r -> r.contains("/launcher/upgrade/diff")).collect(Collectors.toList());
    }

    private void installedVersion(int code) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = code;
    }

    /** The patch path handed to Tinker: Tinker's listener starts its patch service with it. */
    private String patchHandedToTinker() {
        Intent intent;
        while (handedToTinker == null && (intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && TinkerPatchService.class.getName().equals(intent.getComponent().getClassName())) {
                handedToTinker = TinkerPatchService.getPatchPathExtra(intent);
            }
        }
        return handedToTinker;
    }
}
