package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.veldenia.ProxyEngine;
import com.veldenia.business.BootService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;

/**
 * The SDK's statistics: the daily terminalConfig, events kept in statistics.db and uploaded to the
 * IDC report URL of the boot config every minute, or at once when 50 are waiting.
 */
public class StatisticsTest extends TvTest {

    private Application app;

    @Test
    public void startEventIsStoredThenUploadedEveryMinute() throws Exception {
        resume();
        assertTrue(BackendStandIn.requests().contains("iepg.example/iepg/getPram?version=V001&PramName=terminalConfig"));
        assertEquals("[start:0]", storedEvents().toString());

        idle(10);
        assertTrue(BackendStandIn.requests().toString(), TvScreen.runUntil(5000, () -> uploads() == 1));
        JSONObject report = new JSONObject(BackendStandIn.lastPostBody("/idc/report"));
        assertEquals("start", report.getJSONArray("event").getJSONObject(0).getString("tag"));
        assertEquals("com.cydara.tv", report.getJSONObject("header").getString("package_name"));

        ProxyEngine.getInstance().onResume(app);
        idle(59);
        TvScreen.runFor(300);
        assertEquals(1, uploads());
        idle(1);
        assertTrue(TvScreen.runUntil(5000, () -> uploads() == 2));
        assertEquals(1, new JSONObject(BackendStandIn.lastPostBody("/idc/report")).getJSONArray("event").length());
        assertEquals("[start:1]", storedEvents().toString());
    }

    @Test
    public void fiftyWaitingEventsAreUploadedAtOnce() throws Exception {
        resume();
        for (int i = 1; i < 50; i++) {
            ProxyEngine.getInstance().onResume(app);
        }
        assertTrue(BackendStandIn.requests().toString(), TvScreen.runUntil(3000, () -> uploads() == 1));
        JSONArray events = new JSONObject(BackendStandIn.lastPostBody("/idc/report")).getJSONArray("event");
        assertEquals(50, events.length());
    }

    @Test
    public void refusedUploadKeepsEventsForTheNextReport() throws Exception {
        resume();
        BackendStandIn.fail("/idc/report");
        idle(10);
        assertTrue(BackendStandIn.requests().toString(), TvScreen.runUntil(5000, () -> uploads() == 1));
        TvScreen.runFor(300);
        assertEquals("[start:0]", storedEvents().toString());

        BackendStandIn.heal();
        idle(60);
        assertTrue(TvScreen.runUntil(5000, () -> uploads() == 2));
        assertEquals("start", new JSONObject(BackendStandIn.lastPostBody("/idc/report"))
                .getJSONArray("event").getJSONObject(0).getString("tag"));
    }

    @Test
    public void watchedChannelIsReportedOnTimeAndStoredWhenLeft() throws Exception {
        resume();
        ProxyEngine.getInstance().onSwitchTV(app, "cctv1", "CCTV-1", 0);
        idle(60);
        assertTrue(TvScreen.runUntil(5000, () -> BackendStandIn.lastPostBody("/idc/ontime") != null));
        JSONObject live = new JSONObject(BackendStandIn.lastPostBody("/idc/ontime")).getJSONArray("event").getJSONObject(0);
        assertEquals("live", live.getString("tag"));
        assertEquals("cctv1", live.getJSONObject("content").getString("channelCode"));
        assertEquals(60, live.getJSONObject("content").getInt("durationTime"));

        idle(30);
        ProxyEngine.getInstance().onSwitchTV(app, "cctv2", "CCTV-2", 0);
        TvScreen.runFor(300);
        assertTrue(storedEvents().toString(), storedEvents().contains("live:0"));
    }

    private Thread.UncaughtExceptionHandler crashHandler;

    /**
     * A new process loads ProxyEngine anew, with its engine and no socket server yet; the test
     * runner keeps the class loaded between tests.
     */
    @Before
    public void newEngine() throws Exception {
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        for (String name : new String[]{"mTVServer", "mHeartbeatServer"}) {
            Field server = ProxyEngine.class.getDeclaredField(name);
            server.setAccessible(true);
            server.set(null, null);
        }
        Constructor<ProxyEngine> constructor = ProxyEngine.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = ProxyEngine.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /**
     * The SDK's crash catcher dies with the process: the threads the test runner stops when the
     * test ends are no crashes of the next test's app.
     */
    @After
    public void endCrashCatcher() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /** The app comes to the front: the SDK starts, asks for the boot config and records a start. */
    private void resume() throws Exception {
        BackendStandIn.start();
        BackendStandIn.clearRequests();
        app = RuntimeEnvironment.getApplication();
        ProxyEngine.getInstance().onResume(app);
        Intent boot = new Intent(app, BootService.class).setAction("com.haishi.business.action.Boot");
        Robolectric.buildIntentService(BootService.class, boot).create().handleIntent();
        TvScreen.runUntil(3000, () -> BackendStandIn.requests().toString().contains("terminalConfig"));
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static long uploads() {
        return BackendStandIn.requests().stream().filter(r -> r.equals("iepg.example/idc/report")).count();
    }

    /** Tag and reported state of each row of statistics.db. */
    private List<String> storedEvents() throws Exception {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("statistics.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT event, reported FROM EVENT_INFO ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                rows.add(new JSONObject(cursor.getString(0)).getString("tag") + ":" + cursor.getString(1));
            }
        }
        return rows;
    }
}
