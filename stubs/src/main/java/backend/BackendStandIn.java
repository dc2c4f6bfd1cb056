// Stand-in for the app's backend servers (the discovery, service, api and filedata hosts of
// cn.seldanix.live_utils.DomainDeclare, the ip lookup, the network clock, the log stores and the
// speed test's download), which are not served. An HTTP server on 127.0.0.1:80 (and :8088, the
// iepg port of the veldenia SDK),
// reached through the host names that stubs/hosts maps to 127.0.0.1 (-Djdk.net.hosts.file). It
// answers from the data files in stubs/data and works out what depends on the request: URLs from
// the Host header and the query, the EPG days from today (UTC+8), gzip bodies, md5 sums of the
// parser, update and patch files, the veldenia ad platform's schedules laid around now and its ad
// pages zipped from stubs/data/liveads. The licence endpoint always refuses.
// Replies are plain JSON: the native Wcc stand-in hands them on unchanged.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendStandIn {
    /** The app reads its EPG days and start-up cache dates in China's time zone. */
    static final TimeZone APP_ZONE = TimeZone.getTimeZone("GMT+08:00");
    static final int PORT = 80;
    /** The veldenia SDK names its iepg parameter server with this port (iepg.example:8088). */
    static final int IEPG_PORT = 8088;

    private static HttpServer server;
    private static HttpServer iepgServer;
    private static ExecutorService executor;
    private static File dataDir;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, String> postBodies = Collections.synchronizedMap(new HashMap<String, String>());
    private static final List<String> failing = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> corrupted = Collections.synchronizedList(new ArrayList<String>());
    /** Whether startup.php offers its start ads (startup-ad.json), and where fetch.php offers apps (distribution.json). */
    private static volatile boolean ads;
    private static final List<String> adPositions = Collections.synchronizedList(new ArrayList<String>());
    private static volatile boolean liveAds;
    /** The parser files the config lists instead of those parser/config.json names, or null. */
    private static volatile JSONArray parserListing;

    private BackendStandIn() {
    }

    /** Starts the server once; later calls do nothing while it runs. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        dataDir = findDataDir();
        HttpServer created = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1")), PORT), 16);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "backend-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        created.setExecutor(executor);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        created.createContext("/", handler);
        created.start();
        server = created;
        iepgServer = HttpServer.create(new InetSocketAddress(created.getAddress().getAddress(), IEPG_PORT), 16);
        iepgServer.setExecutor(executor);
        iepgServer.createContext("/", handler);
        iepgServer.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            iepgServer.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
        ads = false;
        parserListing = null;
        adPositions.clear();
        liveAds = false;
    }

    /**
     * From now on (until stop) startup.php offers its start ads and v1/distribution/fetch.php the
     * apps of the positions given; by default they have none.
     */
    public static void serveAds(String... positions) {
        ads = true;
        Collections.addAll(adPositions, positions);
    }

    /**
     * From now on (until stop) startup.php switches the veldenia live-ad SDK on ("huoqiang": 1); the
     * ad platform (getConfig, getSchedule, page zips under RES_URL) answers from liveads.json either way.
     */
    public static void serveLiveAds(boolean on) {
        liveAds = on;
    }

    /** From now on (until stop) the parser config lists these files of stubs/data/parser, and no others. */
    public static void listParserFiles(String... files) {
        JSONArray listing = new JSONArray();
        for (String file : files) {
            listing.put(file);
        }
        parserListing = listing;
    }

    /** Every request received so far, in order, as "host/path?query". */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** The body of the last POST to the given path (e.g. "/warn/entrance.php"), or null. */
    public static String lastPostBody(String path) {
        return postBodies.get(path);
    }

    public static void clearRequests() {
        requests.clear();
        postBodies.clear();
    }

    /** From now on requests whose path starts with the prefix get HTTP 500, as a broken server. */
    public static void fail(String pathPrefix) {
        failing.add(pathPrefix);
    }

    /** From now on update files whose path starts with the prefix come with a byte changed, as a broken download. */
    public static void corrupt(String pathPrefix) {
        corrupted.add(pathPrefix);
    }

    /** Every path is served again. */
    public static void heal() {
        failing.clear();
        corrupted.clear();
    }

    // ---- dispatch ----

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String host = hostOf(exchange);
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = readAll(exchange.getRequestBody());
            if ("POST".equals(exchange.getRequestMethod())) {
                postBodies.put(path, new String(body, "UTF-8"));
            }
            requests.add(host + path + (query == null ? "" : "?" + query));
            Map<String, String> params = parseQuery(query);
            String domain = domainOf(host);
            synchronized (failing) {
                for (String prefix : failing) {
                    if (path.startsWith(prefix)) {
                        exchange.sendResponseHeaders(500, -1);
                        return;
                    }
                }
            }

            if (path.equals("/v1/livetvInfo/discovery.php")) {
                sendJson(exchange, channelDiscovery(params, domain));
            } else if (path.startsWith("/livetv/channels/")) {
                sendGzip(exchange, readData("channels.json"));
            } else if (path.equals("/v1/livetvInfo/f1.php")) {
                sendText(exchange, iptvSources(params));
            } else if (path.equals("/entrance_v1.php")) {
                sendJson(exchange, entrance(params, domain));
            } else if (path.startsWith("/livetv/epg/")) {
                sendGzip(exchange, epg(path).getBytes("UTF-8"));
            } else if (path.startsWith("/parser/config/")) {
                sendJson(exchange, parserConfig(domain));
            } else if (path.startsWith("/parser/files/")) {
                sendParserFile(exchange, path.substring("/parser/files/".length()));
            } else if (path.equals("/service/getIpInfo.php") || path.equals("/seldanix/utility/getIpInfo.php")) {
                sendJson(exchange, ipInfo(exchange));
            } else if (path.endsWith("/getConfig")) {
                sendJson(exchange, adConfig(exchange, path));
            } else if (path.endsWith("/getSchedule")) {
                sendJson(exchange, adSchedule(exchange, path, params));
            } else if (path.contains("/liveads/") && path.endsWith(".zip")) {
                sendAdPage(exchange, path.substring(path.lastIndexOf('/') + 1, path.length() - ".zip".length()));
            } else if (path.endsWith("/getPram") || path.endsWith("/getTerminalPram")) {
                sendJson(exchange, iepgParams(params));
            } else if (path.startsWith("/update/")) {
                serveUpdate(exchange, path, domain);
            } else if (path.equals("/launcher/upgrade/diff")) {
                sendJson(exchange, patchDiff(params, domain));
            } else if (path.equals("/v1/livetvInfo/startup.php")) {
                sendJson(exchange, startup());
            } else if (path.equals("/v1/distribution/fetch.php")) {
                sendJson(exchange, distribution(params));
            } else if (path.startsWith("/ads/")) {
                sendDataFile(exchange, "ads", path.substring("/ads/".length()));
            } else if (path.startsWith("/mfsv2/file/")) {
                sendSpeedTestFile(exchange, path);
            } else if (path.equals("/v1/livetvInfo/auth.php")) {
                // The licence server of this stand-in refuses every device.
                sendJson(exchange, new JSONObject().put("isAllowed", "no"));
            } else {
                // Log stores, heartbeat, warnings, feedback, clock:
                // recorded above, acknowledged here.
                sendJson(exchange, new JSONObject().put("status", 0).put("code", 0).put("msg", "success"));
            }
        } catch (Exception e) {
            byte[] message = String.valueOf(e).getBytes("UTF-8");
            exchange.sendResponseHeaders(500, message.length);
            exchange.getResponseBody().write(message);
        } finally {
            exchange.close();
        }
    }

    // ---- endpoints ----

    /** discovery.php: the version of the channel DB and where to fetch it, for the product asked. */
    private static JSONObject channelDiscovery(Map<String, String> params, String domain) throws IOException, JSONException {
        String product = params.get("product");
        String network = params.get("network");
        if (product == null || product.isEmpty() || network == null) {
            return new JSONObject().put("ajaxResult", "fail");
        }
        return new JSONObject()
                .put("ajaxResult", "success")
                .put("version", md5(readData("channels.json")).substring(0, 8))
                .put("url", "http://filedata." + domain + "/livetv/channels/" + encode(product) + "_" + encode(network) + ".gz");
    }

    /** f1.php: the extra sources of the province asked ("p"), or the literal "false" when it has none. */
    private static String iptvSources(Map<String, String> params) throws IOException, JSONException {
        JSONObject all = new JSONObject(new String(readData("iptv.json"), "UTF-8"));
        String province = params.get("p");
        if (province == null || !all.has(province)) {
            return "false";
        }
        return new JSONObject().put("data", all.getJSONObject(province)).toString();
    }

    /** entrance_v1.php: the EPG, parser, app version and patch look-ups. */
    private static JSONObject entrance(Map<String, String> params, String domain) throws IOException, JSONException {
        String category = params.get("category");
        String subtype = params.get("subtype");
        if ("liveEpg".equals(category) && subtype != null) {
            String today = dayFormat().format(new Date());
            return new JSONObject()
                    .put("ajaxResult", "success")
                    .put("version", today + "-" + md5(readData("epg.json")).substring(0, 8))
                    .put("url", "http://filedata." + domain + "/livetv/epg/" + encode(subtype) + "_" + today + ".gz");
        }
        if ("parser".equals(category) && subtype != null) {
            StringBuilder sums = new StringBuilder();
            JSONArray files = parserFiles();
            for (int i = 0; i < files.length(); i++) {
                sums.append(md5(readData("parser/" + files.getString(i))));
            }
            return new JSONObject()
                    .put("ajaxResult", "success")
                    .put("version", md5(sums.toString().getBytes("UTF-8")).substring(0, 8))
                    .put("url", "http://filedata." + domain + "/parser/config/" + encode(subtype) + ".json");
        }
        if (("apk-upgrade".equals(category) || "apk-patch-upgrade".equals(category)) && subtype != null) {
            String list = "apk-upgrade".equals(category) ? "versions" : "patches";
            return new JSONObject()
                    .put("ajaxResult", "success")
                    .put("url", "http://filedata." + domain + "/update/" + list + "/" + encode(subtype) + ".json");
        }
        return new JSONObject().put("ajaxResult", "fail");
    }

    /**
     * The update files of stubs/data/update: "versions/<subtype>.json" gives the newest APK of each
     * market code, "patches/<subtype>.json" the patch of each market code and base version, both
     * with the url and md5 of the file as it is now; "files/<name>" the file itself.
     */
    private static void serveUpdate(HttpExchange exchange, String path, String domain) throws IOException, JSONException {
        JSONObject update = new JSONObject(new String(readData("update/update.json"), "UTF-8"));
        if (path.startsWith("/update/versions/")) {
            JSONObject versions = update.getJSONObject("versions");
            JSONObject reply = new JSONObject();
            Iterator<String> markets = versions.keys();
            while (markets.hasNext()) {
                String market = markets.next();
                reply.put(market, withFile(versions.getJSONObject(market), domain));
            }
            sendJson(exchange, reply);
        } else if (path.startsWith("/update/patches/")) {
            JSONArray patches = update.getJSONArray("patches");
            JSONObject reply = new JSONObject();
            for (int i = 0; i < patches.length(); i++) {
                JSONObject patch = withFile(patches.getJSONObject(i), domain);
                JSONObject market = reply.optJSONObject(patch.getString("marketCode"));
                if (market == null) {
                    market = new JSONObject();
                    reply.put(patch.getString("marketCode"), market);
                }
                market.put(patch.getString("baseVersionName"), new JSONObject().put("md5", patch.getString("md5"))
                        .put("url", patch.getString("url")).put("patchVersion", patch.getString("patchVersion"))
                        .put("needRestart", patch.getBoolean("restart")));
            }
            sendJson(exchange, reply);
        } else {
            String name = path.substring(path.lastIndexOf('/') + 1);
            File file = new File(new File(dataDir, "update"), name);
            if (!path.equals("/update/files/" + name) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = readData("update/" + name);
            synchronized (corrupted) {
                for (String prefix : corrupted) {
                    if (path.startsWith(prefix)) {
                        data[data.length - 1] ^= 1;
                    }
                }
            }
            send(exchange, "application/vnd.android.package-archive", data);
        }
    }

    /** A copy of the entry with the url and md5 of its "file". */
    private static JSONObject withFile(JSONObject entry, String domain) throws IOException, JSONException {
        String file = entry.getString("file");
        return new JSONObject(entry.toString()).put("md5", md5(readData("update/" + file)))
                .put("url", "http://filedata." + domain + "/update/files/" + encode(file));
    }

    /**
     * launcher/upgrade/diff: the patch for the package and base version asked, its url carrying its
     * md5; no data when there is none, which tells the app to roll back.
     */
    private static JSONObject patchDiff(Map<String, String> params, String domain) throws IOException, JSONException {
        JSONArray patches = new JSONObject(new String(readData("update/update.json"), "UTF-8")).getJSONArray("patches");
        for (int i = 0; i < patches.length(); i++) {
            JSONObject patch = withFile(patches.getJSONObject(i), domain);
            if (patch.getString("packageName").equals(params.get("packageName"))
                    && patch.getString("baseVersionCode").equals(params.get("baseVersion"))) {
                return new JSONObject().put("code", 0).put("data", new JSONObject()
                        .put("patchVersion", patch.getString("patchVersion"))
                        .put("patchUrl", patch.getString("url") + "?md5=" + patch.getString("md5"))
                        .put("restart", patch.getBoolean("restart") ? 1 : 0));
            }
        }
        return new JSONObject().put("code", 0);
    }

    /**
     * The EPG file named ".../<subtype>_<yyyy-MM-dd>.gz": the daily schedule of each channel laid on
     * the days from daysBefore days before that date to daysAfter days after it, oldest first, as
     * {code: [{Day, Data: [{time, title}]}]}.
     */
    private static String epg(String path) throws IOException, JSONException, ParseException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String day = name.substring(name.lastIndexOf('_') + 1, name.length() - ".gz".length());
        SimpleDateFormat format = dayFormat();
        Calendar calendar = Calendar.getInstance(APP_ZONE);
        calendar.setTime(format.parse(day));
        JSONObject data = new JSONObject(new String(readData("epg.json"), "UTF-8"));
        int daysBefore = data.optInt("daysBefore", 3);
        int daysAfter = data.optInt("daysAfter", 1);
        calendar.add(Calendar.DAY_OF_MONTH, -daysBefore);
        List<String> days = new ArrayList<String>();
        for (int i = 0; i <= daysBefore + daysAfter; i++) {
            days.add(format.format(calendar.getTime()));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        JSONObject schedules = data.getJSONObject("schedules");
        JSONObject epg = new JSONObject();
        Iterator<String> codes = schedules.keys();
        while (codes.hasNext()) {
            String code = codes.next();
            JSONArray channelDays = new JSONArray();
            for (String d : days) {
                channelDays.put(new JSONObject().put("Day", d).put("Data", schedules.getJSONArray(code)));
            }
            epg.put(code, channelDays);
        }
        return epg.toString();
    }

    /** The parser config: where the files are and the md5 of each, as the files are now. */
    private static JSONObject parserConfig(String domain) throws IOException, JSONException {
        JSONArray listed = parserFiles();
        JSONArray files = new JSONArray();
        for (int i = 0; i < listed.length(); i++) {
            String file = listed.getString(i);
            files.put(new JSONObject().put("file", file).put("md5", md5(readData("parser/" + file))));
        }
        return new JSONObject().put("url", "http://filedata." + domain + "/parser/files/").put("files", files);
    }

    private static JSONArray parserFiles() throws IOException, JSONException {
        if (parserListing != null) {
            return parserListing;
        }
        return new JSONObject(new String(readData("parser/config.json"), "UTF-8")).getJSONArray("files");
    }

    private static void sendParserFile(HttpExchange exchange, String name) throws IOException, JSONException {
        JSONArray listed = parserFiles();
        for (int i = 0; i < listed.length(); i++) {
            if (listed.getString(i).equals(name)) {
                send(exchange, "application/octet-stream", readData("parser/" + name));
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
    }

    /** The ip look-up: the location of the data file for the address the request came from. */
    private static JSONObject ipInfo(HttpExchange exchange) throws IOException, JSONException {
        JSONObject location = new JSONObject(new String(readData("location.json"), "UTF-8"));
        location.put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        return new JSONObject().put("code", 0).put("data", location);
    }

    /** The iepg parameter group named by PramName ("serverConfig", "terminalConfig"), from iepg.json. */
    private static JSONObject iepgParams(Map<String, String> params) throws IOException, JSONException {
        JSONObject groups = new JSONObject(new String(readData("iepg.json"), "UTF-8"));
        JSONArray datas = groups.optJSONArray(String.valueOf(params.get("PramName")));
        if (datas == null) {
            return new JSONObject().put("ret", "1").put("retInfo", "no parameter group " + params.get("PramName"));
        }
        return new JSONObject().put("ret", "0").put("retInfo", "success").put("datas", datas);
    }

    /** The ad platform's config: the name/value pairs of liveads.json, and RES_URL, the base the request came to. */
    private static JSONObject adConfig(HttpExchange exchange, String path) throws IOException, JSONException {
        JSONObject config = readJson("liveads.json").getJSONObject("config");
        JSONArray result = new JSONArray();
        Iterator<String> names = config.keys();
        while (names.hasNext()) {
            String name = names.next();
            result.put(new JSONObject().put("name", name).put("value", config.getString(name)));
        }
        result.put(new JSONObject().put("name", "RES_URL").put("value", adBase(exchange, path)));
        return new JSONObject().put("ret", "0").put("retInfo", "success").put("result", result);
    }

    /**
     * The ad schedule of the channel asked (mediaId): its events of liveads.json laid around now
     * (startIn/endIn seconds, as "yyyyMMddHHmmss" in this machine's zone), each with the URL of its
     * page zip.
     */
    private static JSONObject adSchedule(HttpExchange exchange, String path, Map<String, String> params) throws IOException, JSONException {
        JSONArray events = readJson("liveads.json").getJSONObject("schedules").optJSONArray(String.valueOf(params.get("mediaId")));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        long now = new Date().getTime();
        JSONArray result = new JSONArray();
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = new JSONObject(events.getJSONObject(i).toString());
            event.put("startTime", format.format(new Date(now + event.getLong("startIn") * 1000)));
            event.put("endTime", format.format(new Date(now + event.getLong("endIn") * 1000)));
            event.put("path", adBase(exchange, path) + "liveads/" + encode(event.getString("page")) + ".zip");
            event.remove("startIn");
            event.remove("endIn");
            event.remove("page");
            result.put(event);
        }
        return new JSONObject().put("ret", "0").put("retInfo", "success").put("result", result);
    }

    /** "http://host:port/dir/" of a request to "/dir/name". */
    private static String adBase(HttpExchange exchange, String path) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** An ad page: the files of stubs/data/liveads/<page>/ as a zip. */
    private static void sendAdPage(HttpExchange exchange, String page) throws IOException {
        File[] files = new File(dataDir, "liveads/" + page).listFiles();
        if (files == null || page.contains("..")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (File file : files) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(readAll(new FileInputStream(file)));
            zip.closeEntry();
        }
        zip.close();
        send(exchange, "application/zip", out.toByteArray());
    }

    private static JSONObject readJson(String name) throws IOException, JSONException {
        return new JSONObject(new String(readData(name), "UTF-8"));
    }

    /**
     * startup.php: the start-up switches and start ads, dated today so that the app accepts them;
     * an ad without "s"/"e" runs all of today.
     */
    private static JSONObject startup() throws IOException, JSONException {
        JSONObject startup = new JSONObject(new String(readData(ads ? "startup-ad.json" : "startup.json"), "UTF-8"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 00:00");
        format.setTimeZone(APP_ZONE);
        startup.put("cacheDate", format.format(new Date()));
        if (liveAds) {
            startup.put("huoqiang", 1);
        }
        Calendar day = Calendar.getInstance(APP_ZONE);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long start = day.getTimeInMillis() / 1000;
        JSONArray data = startup.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject ad = data.getJSONObject(i);
            if (!ad.has("s")) {
                ad.put("s", start).put("e", start + 24 * 3600 - 1);
            }
        }
        return startup;
    }

    /**
     * v1/distribution/fetch.php: the apps recommended at the position asked ("pos"), in the form
     * the app parses: each app's material URL-encoded, listed under one apkOrder. None at a position
     * the test has not offered or that has none.
     */
    private static JSONObject distribution(Map<String, String> params) throws IOException, JSONException {
        JSONObject all = new JSONObject(new String(readData("distribution.json"), "UTF-8"));
        String pos = params.get("pos");
        JSONArray keys = pos == null ? null : all.getJSONObject("positions").optJSONArray(pos);
        if (!adPositions.contains(pos) || keys == null) {
            return new JSONObject().put("status", 0).put("data", JSONObject.NULL);
        }
        JSONObject materials = new JSONObject();
        for (int i = 0; i < keys.length(); i++) {
            materials.put(keys.getString(i), URLEncoder.encode(all.getJSONObject("apps").getJSONObject(keys.getString(i)).toString(), "UTF-8"));
        }
        JSONObject data = new JSONObject()
                .put("data", new JSONObject())
                .put("position", new JSONObject().put(pos, new JSONObject().put("defaultApkOrder", 1)))
                .put("list", new JSONObject().put("1", keys))
                .put("materials", materials);
        return new JSONObject().put("status", 0).put("data", data);
    }

    /** A file of stubs/data/<folder>, as it is. */
    private static void sendDataFile(HttpExchange exchange, String folder, String name) throws IOException {
        File file = new File(new File(dataDir, folder), name);
        if (name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        send(exchange, "application/octet-stream", readData(folder + "/" + name));
    }

    /** The speed test's download (NetSpeedCheckDialog): 4 MiB generated from the md5 of the path asked. */
    private static void sendSpeedTestFile(HttpExchange exchange, String path) throws IOException {
        byte[] sum = md5(path.getBytes("UTF-8")).getBytes("UTF-8");
        byte[] block = new byte[64 * 1024];
        for (int i = 0; i < block.length; i++) {
            block[i] = sum[i % sum.length];
        }
        int size = 4 * 1024 * 1024;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size);
        OutputStream out = exchange.getResponseBody();
        for (int sent = 0; sent < size; sent += block.length) {
            out.write(block, 0, Math.min(block.length, size - sent));
        }
        out.close();
    }

    // ---- replies ----

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        send(exchange, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    /** A gzip body without Content-Encoding: the app gunzips it itself. */
    private static void sendGzip(HttpExchange exchange, byte[] plain) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(plain);
        gzip.close();
        send(exchange, "application/octet-stream", out.toByteArray());
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- helpers ----

    private static String hostOf(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    /** "service.live-two.example" gives "live-two.example", the domain the app's hosts share. */
    private static String domainOf(String host) {
        int dot = host.indexOf('.');
        if (dot > 0 && !Character.isDigit(host.charAt(host.length() - 1))) {
            return host.substring(dot + 1);
        }
        return "live-two.example";
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static SimpleDateFormat dayFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(APP_ZONE);
        return format;
    }

    private static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readData(String name) throws IOException {
        return readAll(new FileInputStream(new File(dataDir, name)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * stubs/data: the property backend.data when set, else beside the stubs module's classes
     * (stubs/target/classes), else stubs/data below the working directory or its parent.
     */
    private static File findDataDir() throws IOException {
        String property = System.getProperty("backend.data");
        if (property != null) {
            return new File(property);
        }
        List<File> candidates = new ArrayList<File>();
        try {
            File classes = new File(BackendStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            candidates.add(new File(classes.getParentFile().getParentFile(), "data"));
        } catch (Exception e) {
            // no code source: try the working directory
        }
        candidates.add(new File("stubs/data"));
        candidates.add(new File("../stubs/data"));
        for (File candidate : candidates) {
            if (new File(candidate, "channels.json").isFile()) {
                return candidate;
            }
        }
        throw new IOException("stubs/data not found; set -Dbackend.data");
    }
}
