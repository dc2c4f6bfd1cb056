// Stand-in for the app's backend servers (the discovery, service, api and filedata hosts of
// cn.seldanix.live_utils.DomainDeclare, the ip lookup, the network clock and the log stores), which
// are not served. An HTTP server on 127.0.0.1:80, reached through the host names that stubs/hosts
// maps to 127.0.0.1 (-Djdk.net.hosts.file). It answers from the data files in stubs/data and works
// out what depends on the request: URLs from the Host header and the query, the EPG days from
// today (UTC+8), gzip bodies, md5 sums of the parser files. The licence endpoint always refuses.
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

public final class BackendStandIn {
    /** The app reads its EPG days and start-up cache dates in China's time zone. */
    static final TimeZone APP_ZONE = TimeZone.getTimeZone("GMT+08:00");
    static final int PORT = 80;

    private static HttpServer server;
    private static ExecutorService executor;
    private static File dataDir;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, String> postBodies = Collections.synchronizedMap(new HashMap<String, String>());
    private static final List<String> failing = Collections.synchronizedList(new ArrayList<String>());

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
        created.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        created.start();
        server = created;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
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

    /** Every path is served again. */
    public static void heal() {
        failing.clear();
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
            } else if (path.equals("/v1/livetvInfo/startup.php")) {
                sendJson(exchange, startup());
            } else if (path.equals("/v1/livetvInfo/auth.php")) {
                // The licence server of this stand-in refuses every device.
                sendJson(exchange, new JSONObject().put("isAllowed", "no"));
            } else {
                // Log stores, heartbeat, warnings, feedback, clock, patch and update look-ups:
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

    /** entrance_v1.php: the EPG and parser look-ups; other categories (patches) have nothing to offer. */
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
        return new JSONObject().put("ajaxResult", "fail");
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

    /** startup.php: the start-up switches and start ads, dated today so that the app accepts them. */
    private static JSONObject startup() throws IOException, JSONException {
        JSONObject startup = new JSONObject(new String(readData("startup.json"), "UTF-8"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 00:00");
        format.setTimeZone(APP_ZONE);
        startup.put("cacheDate", format.format(new Date()));
        return startup;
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
