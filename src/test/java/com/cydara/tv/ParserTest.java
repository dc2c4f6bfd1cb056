package com.cydara.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.seldanix.SeldanixTE;
import cn.seldanix.live_utils.SeldanixLetvTime;
import cn.seldanix.process_utils.MathProxy;
import com.seldanix.parseradapter.VideoUrlParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendStandIn;

/** The stream-URL parser SDK: bootstrap and update of the Lua files, the parse branches, the TE engine, the network clock. */
public class ParserTest extends TvTest {
    private static final String LUA_DIR = "/data/data/com.cydara.tv/luafiles/";

    @Test
    public void parserFilesAreFetchedCheckedAndVersionKept() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        List<String> requests = BackendStandIn.requests();
        String entrance = find(requests, "discovery.live-two.example/entrance_v1.php?category=parser&subtype=metv-lua-parser&");
        assertNotNull(requests.toString(), entrance);
        assertNotNull(requests.toString(), find(requests, "filedata.live-two.example/parser/config/metv-lua-parser.json"));
        assertNotNull(requests.toString(), find(requests, "filedata.live-two.example/parser/files/main.lua"));
        // The file is the one served, with the md5 the config names; the version is kept in ParserSave.
        assertEquals(MathProxy.getFileMd5("../stubs/data/parser/main.lua"), MathProxy.getFileMd5(LUA_DIR + "main.lua"));
        String version = RuntimeEnvironment.getApplication().getSharedPreferences("ParserSave", Context.MODE_PRIVATE).getString("version", null);
        assertNotNull(version);
        assertEquals(version, activity.getParseManager().getVideoParseVersion());
    }

    @Test
    public void luaParseHandsItsResultBackThroughParseResult() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        // The blanked literals send every parsed source to the Letv branch; the Lua parser the
        // program loaded is driven here as SeldanixParserHelper.dispatchParse would drive it.
        AtomicReference<String> result = new AtomicReference<>();
        VideoUrlParser parser = new VideoUrlParser(activity, (status, json) -> result.set(status + " " + json));
        assertTrue(parser.init());
        parser.ParseUrl("http://live.example/channel?id=5");
        assertTrue(TvScreen.runUntil(5000, () -> result.get() != null));
        assertTrue(result.get().startsWith("true "));
        org.json.JSONObject json = new org.json.JSONObject(result.get().substring(5));
        assertEquals(200, json.getInt("res"));
        assertEquals("http://live.example/channel?id=5", json.getString("preferredUrl"));
        assertEquals("http://live.example/channel?id=5", json.getString("htmlUrl"));
    }

    @Test
    public void failedDownloadsAreRetriedThenTheParserTheAppShipsIsUsed() throws Exception {
        MainActivity activity = TvScreen.launch();
        TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1"));
        BackendStandIn.fail("/parser/files/");
        TvScreen.downloadData(activity);
        assertTrue(TvScreen.runUntil(30000, () -> activity.isLoaded() && "http://media.live-two.example/cctv1.mp4".equals(TvScreen.playingUrl())));
        List<String> requests = BackendStandIn.requests();
        // Three tries, each followed by an md5 report; then the app's assets/luafiles/main.lua is copied.
        assertEquals(3, count(requests, "/parser/files/main.lua"));
        assertEquals(3, count(requests, "logcollector.example/logstores/errorlog/track?APIVersion=0.6.0&uuid="));
        String version = activity.getSharedPreferences("ParserSave", 0).getString("version", null);
        assertNotNull(version);
        assertNotNull(find(requests, "category=downloadfile&version=" + version + "&msg=server_md5:"));
        assertArrayEquals(asset("main.lua"), Files.readAllBytes(Paths.get(LUA_DIR + "main.lua")));
        assertTrue(activity.getParseManager().isLoaded());
    }

    @Test
    public void withoutAParserConfigEveryFileTheAppShipsIsCopied() throws Exception {
        MainActivity activity = TvScreen.launch();
        TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1"));
        BackendStandIn.fail("/parser/config/");
        TvScreen.downloadData(activity);
        assertTrue(TvScreen.runUntil(30000, () -> activity.isLoaded() && "http://media.live-two.example/cctv1.mp4".equals(TvScreen.playingUrl())));
        assertEquals(0, count(BackendStandIn.requests(), "/parser/files/"));
        for (String file : RuntimeEnvironment.getApplication().getAssets().list("luafiles")) {
            assertArrayEquals(asset(file), Files.readAllBytes(Paths.get(LUA_DIR + file)));
        }
    }

    @Test
    public void aParserConfigWithoutMainLuaLeavesNoParserAndTheLoadFails() throws Exception {
        MainActivity activity = TvScreen.launch();
        TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1"));
        BackendStandIn.listParserFiles();
        TvScreen.downloadData(activity);
        assertTrue(TvScreen.runUntil(30000, () -> TvScreen.toasts().contains("加载失败！error:-3")));
        assertNotNull(find(BackendStandIn.requests(), "filedata.live-two.example/parser/config/metv-lua-parser.json"));
        assertFalse(new File(LUA_DIR + "main.lua").exists());
        assertFalse(activity.getParseManager().isLoaded());
    }

    @Test
    public void letvSourcesFailWithoutQcastIdAndLetvParserGivesTheUrlWithIt() throws Exception {
        MainActivity activity = TvScreen.launch();
        TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1"));
        // A downloaded jar that is not the maker's dex: LetvParser is made, its class cannot be loaded.
        new File(LUA_DIR).mkdirs();
        Files.write(Paths.get(LUA_DIR + "android.jar"), new byte[0]);
        TvScreen.downloadData(activity);
        TvScreen.runUntil(20000, () -> activity.isLoaded() && TvScreen.playingUrl() != null);

        activity.getSourceController().loadSources(sources(
                source("http://live.seldanix.cn?type=letv&id=5", "letv", 0),
                source("http://media.live-two.example/cctv5.mp4", "unknown", 0)), 0, false, true);
        assertTrue(TvScreen.runUntil(5000, () -> "http://media.live-two.example/cctv5.mp4".equals(TvScreen.playingUrl())));

        activity.getSourceController().loadSources(sources(
                source("http://live.seldanix.cn?type=letv&qcastId=cctv5", "letv", 0),
                source("http://media.live-two.example/cctv1.mp4", "unknown", 0)), 0, false, true);
        assertTrue(TvScreen.runUntil(5000, () -> "letv://cctv5".equals(TvScreen.playingUrl())));
    }

    @Test
    public void packagedSourcesGoThroughTeAndTeErrorMovesToTheNextSource() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        activity.getSourceController().loadSources(sources(
                source("http://media.live-two.example/cctv5-te.mp4", "unknown", 1),
                source("http://media.live-two.example/cctv5.mp4", "unknown", 0)), 0, false, true);
        // The TE library is the maker's and not loaded: the media URL is handed on as it is.
        assertTrue(TvScreen.runUntil(5000, () -> "http://media.live-two.example/cctv5-te.mp4".equals(TvScreen.playingUrl())));
        assertFalse(SeldanixTE.IS_AVAILABLE);

        // The native engine reports an error on the URL it serves: the activity reloads, i.e. the next source.
        Field te = activity.getParseManager().getClass().getDeclaredField("teEngine");
        te.setAccessible(true);
        ((SeldanixTE) te.get(activity.getParseManager())).notifyTEError("http://media.live-two.example/cctv5-te.mp4");
        assertTrue(TvScreen.runUntil(5000, () -> "http://media.live-two.example/cctv5.mp4".equals(TvScreen.playingUrl())));
    }

    @Test
    public void networkClockFollowsTheServerDateInAnyTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            TvScreen.launchBehindGate();
            assertNotNull(find(BackendStandIn.requests(), "update-store.example/do_not_delete/time"));
            Field synced = SeldanixLetvTime.class.getDeclaredField("net_time_millis");
            synced.setAccessible(true);
            assertTrue(TvScreen.runUntil(5000, () -> {
                try {
                    return synced.getLong(null) != 0;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }));
            long now = Instant.now().toEpochMilli();
            assertTrue(Math.abs(SeldanixLetvTime.getInstance().getCurrentTimeMillis() - now) < 10000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aStalledStreamShowsTheBufferPromptThenTheNextSourcePlays() throws Exception {
        MainActivity activity = TvScreen.launchBehindGate();
        assertTrue(TvScreen.runUntil(3000, () -> "http://media.live-two.example/cctv1.mp4".equals(TvScreen.playingUrl())));
        // The player's position stops moving: the 500 ms watchdog reports buffering.
        shadowOf(TvScreen.player()).doStop();
        assertTrue(TvScreen.runUntil(3000, () -> activity.getBufferPromptView().isShowing()));
        assertTrue(TvScreen.runUntil(9000, () -> "http://media.live-two.example/cctv1-hd.mp4".equals(TvScreen.playingUrl())));
    }

    private static JSONObject source(String url, String type, int packaged) {
        JSONObject source = new JSONObject();
        source.put("playUrl", url);
        source.put("source", "A1");
        source.put("type", type);
        source.put("frame", "");
        source.put("packaged", packaged);
        source.put("timeout", 5);
        source.put("ips", 0);
        return source;
    }

    private static JSONArray sources(JSONObject... items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.add(item);
        }
        return array;
    }

    private static byte[] asset(String file) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("luafiles/" + file)) {
            return in.readAllBytes();
        }
    }

    private static String find(List<String> requests, String part) {
        for (String request : requests) {
            if (request.contains(part)) {
                return request;
            }
        }
        return null;
    }

    private static int count(List<String> requests, String part) {
        int n = 0;
        for (String request : requests) {
            if (request.contains(part)) {
                n++;
            }
        }
        return n;
    }
}
