package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.veldenia.ProxyEngine;
import com.veldenia.business.BootService;
import com.veldenia.business.ICallback;
import com.veldenia.business.IUtilInterface;
import com.veldenia.business.UtilService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.BackendStandIn;

/**
 * The device agent's reports for a caller bound to UtilService (IUtilInterface), sent to the report
 * servers that the boot config named (YNM_URL, FUC_URL).
 */
public class DeviceReportsTest extends TvTest {

    @Test
    public void boundCallerIsAnsweredThroughItsCallback() throws Exception {
        String[] answer = {null};
        bind().registerCallback(new ICallback.CallbackStub() {
            @Override
            public void onMessage(String message) {
                answer[0] = message;
            }

            @Override
            public void onDetail(String tag, String message) {
                answer[0] = "error " + tag;
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onProgress(float downloaded, long badSize, int status) {
            }
        });
        assertTrue(TvScreen.runUntil(10000, () -> answer[0] != null));
        assertEquals("上海市", new JSONObject(answer[0]).getJSONObject("data").getString("city"));
    }

    @Test
    public void lagReportIsPostedAsForm() throws Exception {
        bind().reportLag(new JSONObject().put("serialNumber", "sn-1").put("movieName", "CCTV-1").put("lagType", 2)
                .put("playUrl", "http://media.live-two.example/cctv1.mp4").toString());
        String form = awaitPost("/ynm/reportLagInfo");
        assertTrue(form, form.contains("serialNumber=sn-1"));
        assertTrue(form, form.contains("movieName=CCTV-1"));
        assertTrue(form, form.contains("lagType=2"));
        assertTrue(form, form.contains("playUrl=http%3A%2F%2Fmedia.live-two.example%2Fcctv1.mp4"));
    }

    @Test
    public void serviceAlarmIsPostedAsJson() throws Exception {
        bind().reportAlarm(new JSONObject().put("serialNumber", "sn-1").put("eventCode", "3001")
                .put("eventLevel", "1").toString());
        JSONObject alarm = new JSONObject(awaitPost("/ynm/reportServiceAlarm"));
        assertEquals("sn-1", alarm.getString("serialNumber"));
        assertEquals("3001", alarm.getString("eventCode"));
        assertEquals("1", alarm.getString("eventLevel"));
    }

    @Test
    public void logFileIsUploadedWithItsFields() throws Exception {
        File log = logFile("player log line");
        bind().uploadLog(new JSONObject().put("serialNumber", "sn-1").put("code", "3002").put("type", "tv").toString(),
                log.getAbsolutePath());
        String body = awaitPost("/ynm/reportLog");
        assertTrue(body, body.contains("name=\"log\"; filename=\"" + log.getName() + "\""));
        assertTrue(body, body.contains("player log line"));
        assertTrue(body, body.contains("name=\"code\"") && body.contains("3002"));
    }

    @Test
    public void deviceLogIsUploadedToTheFeedbackServer() throws Exception {
        File log = logFile("device log line");
        bind().uploadDeviceFile(new JSONObject().put("serialNumber", "sn-1").put("brand", "cydara").toString(),
                "E42", log.getAbsolutePath());
        String body = awaitPost("/fuc/deviceLogReport");
        assertTrue(body, body.contains("device log line"));
        assertTrue(body, body.contains("name=\"code\"") && body.contains("E42"));
        assertTrue(body, body.contains("name=\"id\"") && body.contains("sn-1"));
        assertTrue(body, body.contains("name=\"brand\"") && body.contains("cydara"));
    }

    /** Boots the agent's config, then binds UtilService as a caller in the box's process would. */
    private static IUtilInterface bind() throws Exception {
        BackendStandIn.start();
        BackendStandIn.clearRequests();
        Application app = RuntimeEnvironment.getApplication();
        ProxyEngine.setContext(app);
        Intent boot = new Intent(app, BootService.class).setAction("com.haishi.business.action.Boot");
        Robolectric.buildIntentService(BootService.class, boot).create().handleIntent();
        Intent intent = new Intent(app, UtilService.class);
        IBinder binder = Robolectric.buildService(UtilService.class, intent).create().get().onBind(intent);
        return (IUtilInterface) binder.queryLocalInterface("com.veldenia.business.IUtilInterface");
    }

    private static String awaitPost(String path) {
        assertTrue(path, TvScreen.runUntil(10000, () -> BackendStandIn.lastPostBody(path) != null));
        return BackendStandIn.lastPostBody(path);
    }

    private static File logFile(String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "agent.log");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
