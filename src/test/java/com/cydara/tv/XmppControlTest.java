package com.cydara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.veldenia.ProxyEngine;
import com.veldenia.business.BootService;
import com.veldenia.nmagent.ProxyRunThread;
import com.veldenia.nmagent.util.DeviceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;

import backend.BackendStandIn;
import standin.xmpp.XmppServer;

/**
 * XMPP remote control: the box logs in to the message server named by the boot config; the server
 * does not know it yet, so the refused login registers the box in-band and logs in again. A command
 * from an operator is run once and answered once.
 */
public class XmppControlTest extends TvTest {

    @Test
    public void refusedLoginRegistersThenCommandsAreRunOnceAndAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStandIn.start();
        ProxyEngine.setContext(app);
        Intent boot = new Intent(app, BootService.class).setAction("com.haishi.business.action.Boot");
        Robolectric.buildIntentService(BootService.class, boot).create().handleIntent();

        XmppServer server = new XmppServer(5222);
        server.start();
        try (Socket operator = new Socket("iepg.example", 5222)) {
            operator.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(new InputStreamReader(operator.getInputStream(), "UTF-8"));
            Writer out = new OutputStreamWriter(operator.getOutputStream(), "UTF-8");
            assertEquals("OK", request(in, out, "REGISTER operator secret"));
            assertEquals("OK", request(in, out, "LOGIN operator iepg.example secret console"));

            new ProxyRunThread().start();
            String box = DeviceUtil.getSerialNumber().toLowerCase() + "@iepg.example";
            JSONObject command = new JSONObject().put("action", "exec")
                    .put("command", new JSONArray().put("am startservice -n com.cydara.tv/com.cydara.tv.LogService"));
            boolean[] sent = {false};
            assertTrue("box logged in", TvScreen.runUntil(20000,
                    () -> sent[0] || (sent[0] = server.deliver("operator@iepg.example/console", box, command.toString()))));

            String[] reply = in.readLine().split(" ");
            assertEquals("MESSAGE", reply[0]);
            assertTrue(URLDecoder.decode(reply[1], "UTF-8").startsWith(box));
            JSONObject answer = new JSONObject(URLDecoder.decode(reply[3], "UTF-8"));
            assertEquals("exec", answer.getString("action"));
            assertEquals("0", answer.getString("result"));
            assertEquals("0", answer.getString("commandResult"));
            Intent started = shadowOf(app).getNextStartedService();
            assertNotNull(started);
            assertEquals("com.cydara.tv.LogService", started.getComponent().getClassName());

            // The relogin after the registration added no second handler: one command, one answer.
            operator.setSoTimeout(2000);
            String second = null;
            try {
                second = in.readLine();
            } catch (SocketTimeoutException expected) {
            }
            assertNull(second);
            assertNull(shadowOf(app).getNextStartedService());

            // A command from an account of another domain is not run; one the box does not know
            // is answered with an error.
            operator.setSoTimeout(15000);
            assertTrue(server.deliver("intruder@elsewhere.example/x", box, command.toString()));
            assertTrue(server.deliver("operator@iepg.example/console", box, "{\"action\":\"reboot\"}"));
            JSONObject refusal = new JSONObject(URLDecoder.decode(in.readLine().split(" ")[3], "UTF-8"));
            assertEquals("1", refusal.getString("result"));
            assertEquals("unknown action reboot", refusal.getString("errInfo"));
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            server.stop();
        }
    }

    private static String request(BufferedReader in, Writer out, String line) throws Exception {
        out.write(line + "\n");
        out.flush();
        return in.readLine();
    }
}
