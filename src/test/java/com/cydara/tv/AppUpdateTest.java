package com.cydara.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;

/**
 * SeldanixVersionUpdate at start: a newer version on the server is downloaded and offered by
 * UpdateView, which holds playing and installs through the FileProvider.
 */
public class AppUpdateTest extends TvTest {
    private static final String APK = "../stubs/data/update/metv-1.0.0.apk";
    private final List<Object> results = new ArrayList<>();

    @Test
    public void newerVersionIsOfferedHoldsPlayingAndInstallsThroughFileProvider() throws Exception {
        installedVersion(0);
        MainActivity activity = TvScreen.launch();
        assertTrue(TvScreen.runUntil(10000, () -> activity.getUpdateView() != null && activity.getUpdateView().hasButton()));
        View view = activity.getUpdateView().getView();
        assertEquals("1.0.0", ((TextView) view.findViewById(R.id.tv_version_update_code)).getText().toString());
        assertEquals("1. 新增频道\n2. 修复已知问题", ((TextView) view.findViewById(R.id.tv_version_update_content)).getText().toString());

        // Behind the gate the data loads, but nothing plays while the dialog offers the update.
        TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1"));
        TvScreen.downloadData(activity);
        assertTrue(TvScreen.runUntil(20000, activity::isLoaded));
        TvScreen.runFor(500);
        assertNull(TvScreen.playingUrl());

        view.findViewById(R.id.tv_version_update_btn).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.cydara.tv.fileprovider", install.getData().getAuthority());
        try (Cursor cursor = activity.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("update_1.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        assertArrayEquals(Files.readAllBytes(Paths.get(APK)), Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void installedNewestVersionIsLatest() throws Exception {
        check();
        assertEquals(true, results.get(0));
        assertNull(results.get(1));
        assertFalse(BackendStandIn.requests().toString(), BackendStandIn.requests().toString().contains("/update/files/"));
    }

    @Test
    public void downloadWithWrongMd5IsAnError() throws Exception {
        installedVersion(0);
        BackendStandIn.start();
        BackendStandIn.corrupt("/update/files/");
        check();
        assertTrue(results.toString(), results.get(0) instanceof Exception);
        assertEquals("apk md5 mismatch", ((Exception) results.get(0)).getMessage());
        assertTrue(BackendStandIn.requests().contains("filedata.live-two.example/update/files/metv-1.0.0.apk"));
        assertFalse(downloaded().exists());
    }

    /** Where SeldanixVersionUpdate keeps the APK of version code 1. */
    private static File downloaded() {
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        return new File(cache != null ? cache : RuntimeEnvironment.getApplication().getCacheDir(), "update_1.apk");
    }

    /** The check as the menu's "check for update" row runs it. */
    private void check() throws Exception {
        BackendStandIn.start();
        BackendStandIn.clearRequests();
        SeldanixVersionUpdate.getInstance(RuntimeEnvironment.getApplication()).checkUpdate(new SeldanixVersionUpdate.CheckListener() {
            @Override
            public void onError(Exception e) {
                results.add(e);
            }

            @Override
            public void onResult(boolean isLatest, String apkPath, String versionCode, String content) {
                results.add(isLatest);
                results.add(apkPath);
            }
        });
        assertTrue(TvScreen.runUntil(10000, () -> !results.isEmpty()));
    }

    private static void installedVersion(int code) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = code;
    }
}
