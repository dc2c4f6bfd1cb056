package com.cydara.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.support.v4.app.DialogFragment;

import com.cydara.tv.tinker.MyTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.service.TinkerPatchService;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendStandIn;

/**
 * PatchManager at start (IsAar false): the apk-patch-upgrade look-up, the patch download into
 * Tinker's patch folder, the hand-off to Tinker, the restart prompt, and MyTinkerResultService's
 * broadcasts that end in RestartView.
 */
public class PatchTest extends TvTest {
    private String handedToTinker;

    @Test
    public void patchGoesToTinkerPromptAfterThreeSecondsAndRestartRelaunches() throws Exception {
        installedVersion(0, "0.9.0");
        MainActivity activity = TvScreen.launch();
        assertTrue(TvScreen.runUntil(10000, () -> patchHandedToTinker() != null));
        File patch = new File(SharePatchFileUtil.getPatchDirectory(activity), "patch_signed_7zip.apk");
        assertEquals(patch.getPath(), handedToTinker);
        assertArrayEquals(Files.readAllBytes(Paths.get("../stubs/data/update/patch-0.9.0-1.apk")), Files.readAllBytes(patch.toPath()));
        assertTrue(BackendStandIn.requests().toString(), BackendStandIn.requests().contains(
                "discovery.live-two.example/entrance_v1.php?category=apk-patch-upgrade&subtype=metv-patch-upgrade&timestamp=598211&token=YOUR_API_TOKEN"));

        TvScreen.runFor(2500);
        assertNull(dialog(activity, "PatchPrompt"));
        TvScreen.runFor(1000);
        assertNotNull(dialog(activity, "PatchPrompt"));

        // Tinker has patched: its result service asks for a restart.
        PatchResult result = new PatchResult();
        result.isSuccess = true;
        result.rawPatchFilePath = patch.getPath();
        result.patchVersion = SharePatchFileUtil.getMD5(patch);
        Robolectric.setupService(MyTinkerResultService.class).onPatchResult(result);
        TvScreen.runFor(200);
        DialogFragment restart = dialog(activity, "RestartView");
        assertNotNull(restart);
        restart.getView().findViewById(R.id.tv_restart).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tinkerLoadedWithinThreeSecondsCancelsPrompt() throws Exception {
        installedVersion(0, "0.9.0");
        MainActivity activity = TvScreen.launch();
        assertTrue(TvScreen.runUntil(10000, () -> patchHandedToTinker() != null));
        activity.sendBroadcast(new Intent("action.TINKER_LOADED"));
        TvScreen.runFor(3500);
        assertNull(dialog(activity, "PatchPrompt"));
    }

    /** No patch for the installed version: the stored patch is rolled back, nothing goes to Tinker. */
    @Test
    public void emptyPatchReplyRollsBackStoredPatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File directory = SharePatchFileUtil.getPatchDirectory(app);
        File info = SharePatchFileUtil.getPatchInfoFile(directory.getAbsolutePath());
        directory.mkdirs();
        Files.write(new File(directory, "patch_signed_7zip.apk").toPath(), new byte[]{1});
        Files.write(info.toPath(), new byte[]{1});
        TvScreen.launch();
        assertTrue(TvScreen.runUntil(10000, () -> app.getSharedPreferences("SeldaNixTinker", Context.MODE_PRIVATE).getBoolean("Need_Rollback", false)));
        assertFalse(info.exists());
        assertNull(patchHandedToTinker());
    }

    @Test
    public void patchWithWrongMd5IsNotHandedToTinker() throws Exception {
        installedVersion(0, "0.9.0");
        // TvScreen.launch heals the stand-in, and the look-ups may end within the launch.
        BackendStandIn.start();
        BackendStandIn.corrupt("/update/files/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(TvScreen.runUntil(10000, () -> BackendStandIn.requests().contains("filedata.live-two.example/update/files/patch-0.9.0-1.apk")));
        TvScreen.runFor(3500);
        assertNull(patchHandedToTinker());
        assertNull(dialog(activity, "PatchPrompt"));
    }

    private static void installedVersion(int code, String name) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = code;
        info.versionName = name;
    }

    /** The patch path the app handed to Tinker: Tinker's listener starts its patch service with it. */
    private String patchHandedToTinker() {
        Intent intent;
        while (handedToTinker == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && TinkerPatchService.class.getName().equals(intent.getComponent().getClassName())) {
                handedToTinker = TinkerPatchService.getPatchPathExtra(intent);
            }
        }
        return handedToTinker;
    }

    private static DialogFragment dialog(MainActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.isAdded() ? dialog : null;
    }
}
