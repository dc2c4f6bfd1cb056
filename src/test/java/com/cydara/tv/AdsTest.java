package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cydara.model.HeartBeat;
import com.cydara.model.ad.ExitAdManager;
import com.cydara.model.ad.InstalledListManager;
import com.cydara.model.ad.StartAdManager;
import com.cydara.model.ad.StartUpAdManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;


import backend.BackendStandIn;

/** The app's ads: start ad, exit ad with its recommended app, the shield ad, and the distribution reports. */
public class AdsTest extends TvTest {
    private static final String APP = "tv.example.fitness";

    @Test
    public void startAdShowsConfiguredImageForItsTime() throws Exception {
        BackendStandIn.serveAds();
        MainActivity first = TvScreen.launch();
        StartAdManager manager = StartAdManager.getInstance(first.getApplicationContext());
        // This start has no image yet: its splash is the loading image for 5 s.
        assertTrue(TvScreen.runUntil(10000, () -> manager.isLoaded() && splash(first) == null));
        assertTrue(requested("/ads/start.png"));
        // The next start shows the downloaded image for its 3 s, then start-up goes on.
        MainActivity activity = TvScreen.launch();
        View splash = splash(activity);
        assertNotNull(splash);
        assertTrue(splash.getBackground() instanceof BitmapDrawable);
        assertEquals("3", ((TextView) splash.findViewById(R.id.tv_countdown)).getText().toString());
        assertTrue(requested("/logstores/dangb_ad_dist/track?", "position=splash", "adType=null"));
        TvScreen.runFor(2000);
        assertNotNull(splash(activity));
        assertTrue(TvScreen.runUntil(2000, () -> splash(activity) == null));
    }

    @Test
    public void startUpAppShowsForSevenSecondsAndDownloadsOnClick() throws Exception {
        BackendStandIn.serveAds("METV_Start");
        MainActivity first = TvScreen.launch();
        StartUpAdManager apps = StartUpAdManager.getInstance(first.getApplicationContext());
        assertTrue(TvScreen.runUntil(10000, () -> apps.isLoaded() && splash(first) == null));
        assertTrue(requested("v1/distribution/fetch.php?", "pos=METV_Start") && requested("/ads/fitness.png"));
        // The next start shows the recommended app, from its cached image, instead of the start ad.
        MainActivity activity = TvScreen.launch();
        View splash = splash(activity);
        assertTrue(splash.getBackground() instanceof BitmapDrawable);
        assertEquals("7", ((TextView) splash.findViewById(R.id.tv_countdown)).getText().toString());
        assertTrue(TvScreen.runUntil(3000, () -> requested("metv_service_push/track?", "position=METV_Start", "operate=show")));
        splash.performClick();
        assertEquals(null, splash(activity));
        assertTrue(TvScreen.runUntil(5000, () -> requested("position=METV_Start", "opt_status=download_s")));
    }

    @Test
    public void noAdConfiguredShowsLoadingImageAndStartGoesOn() throws Exception {
        MainActivity activity = TvScreen.launch();
        View splash = splash(activity);
        assertNotNull(splash);
        assertFalse(splash.getBackground() instanceof BitmapDrawable);
        assertEquals("5", ((TextView) splash.findViewById(R.id.tv_countdown)).getText().toString());
        assertTrue(TvScreen.runUntil(5000, () -> requested("/v1/livetvInfo/startup.php?p=metv")));
        assertTrue(TvScreen.runUntil(6000, () -> splash(activity) == null));
        assertEquals(null, StartAdManager.getInstance(activity).getCurrentAdPath());
    }

    @Test
    public void exitAdDownloadsInstallsAndOpensRecommendedApp() throws Exception {
        BackendStandIn.serveAds("METV_EXIT");
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(TvScreen.runUntil(5000, () -> ExitAdManager.getInstance(activity).getCurrentApp() != null));
        View dialog = pressBackForExitDialog(activity);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_downLoad).getVisibility());
        // Glide fetches the app's picture for the dialog.
        assertTrue(TvScreen.runUntil(5000, () -> requested("/ads/fitness.png")));
        assertTrue(requested("metv_service_push/track?", "position=app_exit", "operate=show"));

        dialog.findViewById(R.id.tv_downLoad).performClick();
        assertTrue(TvScreen.runUntil(5000, () -> requested("opt_status=download_s")));
        Intent install = started(activity, Intent.ACTION_VIEW);
        assertNotNull(install);
        assertEquals("com.cydara.tv.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(requested("/ads/fitness.apk"));

        // The system installs the app and announces it.
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        shadowOf(activity.getPackageManager()).installPackage(info);
        // Robolectric leaves the data scheme out of manifest filters: deliver it to the manifest's receiver as the system does.
        new PackageBroadcastReceiver().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APP)));
        assertTrue(TvScreen.runUntil(3000, () -> requested("position=app_exit", "opt_status=install_s")));
        assertTrue(InstalledListManager.isInstalled(APP));

        // Installed through the recommendation, it is offered again and now opens.
        pressBackForExitDialog(activity).findViewById(R.id.tv_downLoad).performClick();
        TvScreen.runFor(300);
        Intent open = started(activity, null);
        assertEquals(APP + ".HomeActivity", open.getComponent().getClassName());
        assertTrue(TvScreen.runUntil(3000, () -> requested("position=app_exit", "operate=enter")));
    }

    @Test
    public void failedDownloadReportsAndToasts() throws Exception {
        BackendStandIn.serveAds("METV_EXIT");
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(TvScreen.runUntil(5000, () -> ExitAdManager.getInstance(activity).getCurrentApp() != null));
        BackendStandIn.fail("/ads/fitness.apk");
        pressBackForExitDialog(activity).findViewById(R.id.tv_downLoad).performClick();
        assertTrue(TvScreen.runUntil(5000, () -> requested("position=app_exit", "opt_status=download_f")));
        assertTrue(TvScreen.toasts().toString(), TvScreen.toasts().contains("下载失败！"));
        assertEquals(null, started(activity, Intent.ACTION_VIEW));
    }

    @Test
    public void exitButtonReleasesAndSendsLogs() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(TvScreen.runUntil(3000, () -> requested("st_auth_status=0")));
        shadowOf(TvScreen.player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        TvScreen.runFor(300);
        View dialog = pressBackForExitDialog(activity);
        // No recommended app: only exit and cancel.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_downLoad).getVisibility());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // earlier log entries
        }
        BackendStandIn.clearRequests();
        dialog.findViewById(R.id.tv_exit).performClick();
        TvScreen.runFor(300);
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("action.LOG_SEND", send.getAction());
        Intent release = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("action.LOG_RELEASE", release.getAction());
        // The framework hands both to LogService.
        LogService service = org.robolectric.Robolectric.buildService(LogService.class, send).create().get();
        service.onStartCommand(send, 0, 1);
        service.onStartCommand(release, 0, 2);
        assertTrue(TvScreen.runUntil(3000, () -> requested("livetv.cn-qingdao.log.aliyuncs.com/logstores/metv/track?", "sourceStatus=4")));
        assertTrue(TvScreen.runUntil(3000, () -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void startReportAndHeartBeatFollowTheStart() throws Exception {
        BackendStandIn.start();
        BackendStandIn.clearRequests();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.cydara.tv", MainActivity.class.getName());
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, launcher).setup();
        assertTrue(TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1")));
        // The refused licence is reported as the start's status 1.
        assertTrue(TvScreen.runUntil(3000, () -> requested("log-service.example/logstores/metv/track?APIVersion=0.6.0&__topic__=startup", "st_auth_status=1")));
        assertTrue(TvScreen.runUntil(3000, () -> count("/logstores/heartbeat/track?") > 0));
        int beats = count("/logstores/heartbeat/track?");
        controller.pause().stop();
        passTime(java.time.Duration.ofMinutes(6));
        TvScreen.runFor(500);
        assertEquals(beats, count("/logstores/heartbeat/track?"));
        controller.restart();
        assertTrue(TvScreen.runUntil(3000, () -> count("/logstores/heartbeat/track?") > beats));
        // started again 30 s after a beat: the next one waits until two minutes have passed since it
        int beatsAfterRestart = count("/logstores/heartbeat/track?");
        controller.stop();
        passTime(java.time.Duration.ofSeconds(30));
        controller.restart();
        passTime(java.time.Duration.ofSeconds(60));
        TvScreen.runFor(500);
        assertEquals(beatsAfterRestart, count("/logstores/heartbeat/track?"));
        passTime(java.time.Duration.ofSeconds(31));
        assertTrue(TvScreen.runUntil(3000, () -> count("/logstores/heartbeat/track?") > beatsAfterRestart));
    }

    /** Lets the time pass on the main looper, and on the wall clock that HeartBeat reckons from its last beat. */
    private static void passTime(java.time.Duration time) {
        long lastBeatTime = ReflectionHelpers.getStaticField(HeartBeat.class, "lastBeatTime");
        ReflectionHelpers.setStaticField(HeartBeat.class, "lastBeatTime", lastBeatTime - time.toMillis());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void shieldAdCoversChannelUntilFirstFrame() throws Exception {
        BackendStandIn.serveAds("METV_CHANNEL_AD");
        MainActivity activity = TvScreen.launchBehindGate();
        View ad = activity.findViewById(R.id.floatChannelAd);
        // CCTV1 → CCTV2 → 湖南卫视 → 浙江卫视 → 东方卫视, whose rule shields it where the box is located (上海).
        for (int i = 0; i < 4; i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_UP);
            TvScreen.runFor(300);
        }
        assertTrue(TvScreen.runUntil(5000, () -> ad.getVisibility() == View.VISIBLE));
        assertTrue(requested("v1/distribution/fetch.php?", "pos=METV_CHANNEL_AD"));
        assertTrue(TvScreen.runUntil(3000, () -> requested("position=METV_CHANNEL_AD", "operate=show")));
        String before = TvScreen.playingUrl();
        assertFalse(String.valueOf(before).contains("dongfang"));
        // The next channel plays; its first frame takes the ad away.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(TvScreen.runUntil(5000, () -> TvScreen.playingUrl() != null && !TvScreen.playingUrl().equals(before)));
        shadowOf(TvScreen.player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        TvScreen.runFor(300);
        assertEquals(View.GONE, ad.getVisibility());
    }

    /** BACK at live: the first one may only close the channel banner. */
    private static View pressBackForExitDialog(MainActivity activity) {
        android.support.v4.app.Fragment fragment = null;
        for (int i = 0; i < 2 && fragment == null; i++) {
            press(activity, KeyEvent.KEYCODE_BACK);
            TvScreen.runFor(500);
            fragment = activity.getSupportFragmentManager().findFragmentByTag("ExitDialog");
        }
        assertNotNull(fragment);
        return fragment.getView();
    }

    private static void press(MainActivity activity, int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The next activity the app started with the given action (null: with a component), or null. */
    private static Intent started(MainActivity activity, String action) {
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            if (action == null ? intent.getComponent() != null : action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The start ad's window, added straight to the window manager, or null. */
    private static View splash(MainActivity activity) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.tv_countdown) != null) {
                return view;
            }
        }
        return null;
    }

    private static int count(String part) {
        int count = 0;
        for (String request : BackendStandIn.requests()) {
            if (request.contains(part)) {
                count++;
            }
        }
        return count;
    }

    /** Whether one request the backend received holds all the parts. */
    private static boolean requested(String... parts) {
        for (String request : BackendStandIn.requests()) {
            boolean all = true;
            for (String part : parts) {
                all &= request.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
