/*
 * Turns a play-source description into a playable URL and optional HTTP headers, delivered through
 * ParseCallback. parse records the target URL and defers the real work to a SeldanixTimeout
 * callback, which either builds a ready result for "unknown" types or hands the URL to
 * SeldanixParserHelper. Parser results for packaged sources go on to a SeldanixTE engine that
 * lives on a Looper thread started by load, and its answer comes back through onUrlResult or
 * onError. Unpackaged results are returned directly. Every answer is matched against currentUrl,
 * and load must have succeeded before parse can reach the parser.
 */
package com.cydara.model;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.SeldanixParserHelper;
import cn.seldanix.SeldanixTE;
import cn.seldanix.live_utils.HandlerUtil;
import cn.seldanix.live_utils.SeldanixTimeout;
import cn.seldanix.live_utils.SeldanixTimeoutCallback;

import com.alibaba.fastjson.JSON;
import com.cydara.util.WarnLog;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放链接解析
 */
public class ParseManager extends Manager implements SeldanixTE.TEResultCallback {

    /**
     * Single shared instance; it keeps the Context from the first getInstance call.
     */
    private static ParseManager instance;
    private SeldanixParserHelper parserHelper;
    /**
     * Created, used and released only on the Looper thread from startHandlerThread, driven by
     * messages 1 to 4.
     */
    private SeldanixTE teEngine;
    private ParseCallback parseCallback;
    private String currentUrl;// 要解析的链接
    private Context context;
    private SeldanixTimeout timeout;
    private ManagerLoadCallback loadCallback;
    private Handler handler;
    /**
     * True from parse until a result or error for the current URL is delivered; used with
     * currentUrl to spot a repeated request.
     */
    private boolean parsing;
    /**
     * timeoutSeconds, packaged and frame are copied from the newest source when its deferred
     * callback runs. The TE message and the result callback read them later, so a newer parse
     * replaces them for any result still in flight.
     */
    private int timeoutSeconds;
    private int packaged;
    private String frame;

    // 开始新的解析时 是否需要丢弃 上一次解析结果回调
    private boolean pendingRetry;

    private ParseManager(Context context) {
        this.context = context;
    }

    /**
     * synchronized so two first calls on different threads cannot create two instances.
     */
    public static synchronized ParseManager getInstance(Context context) {
        if (instance == null) {
            instance = new ParseManager(context);
        }
        return instance;
    }

    /**
     * 解析播放源
     * @param source 含 "playUrl"、"type"、"frame"、"packaged"，可带 "timeout"
     */
    public void parse(final com.alibaba.fastjson.JSONObject source) {
        parse(source, -1L);
    }

    /**
     * 指定时间开始解析视频链接
     * @param source
     * @param timestamp 毫秒，大于0时追加到链接
     */
    public void parse(com.alibaba.fastjson.JSONObject source, final long timestamp) {
        if (source == null) {
            Log.w("ParseManager", "parse: source is null...");
            return;
        }
        // From here on the version with ts appended is used, so currentUrl includes the ts
        // parameter and results are compared against it.
        final com.alibaba.fastjson.JSONObject parsed = this.appendTimestamp(source, timestamp);
        final String playUrl = parsed.getString("playUrl");

        // 如果上一次解析没结束，并且解析地址一样。
        // 则标记丢弃上一次解析结果
        if (playUrl.equals(currentUrl) && isParsing()) {
            // Example: parse(A), then parse(A) again before any answer: the next null result is
            // dropped once and the flag is cleared, while a non-null URL is still delivered.
            pendingRetry = true;
        }

        currentUrl = playUrl;
        parsing = true;
        // Only one deferred start is kept; any previous SeldanixTimeout is cancelled before a new
        // one replaces it.
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
        timeout = new SeldanixTimeout(new SeldanixTimeoutCallback() {
            @Override
            public void onTimeout(Object mark) {
                // Source fields are read when this callback runs, not when parse is called.
                frame = parsed.getString("frame");
                packaged = parsed.getIntValue("packaged");
                String type = parsed.getString("type");
                Log.d("ParseManager", "packaged=" + packaged);
                Log.d("ParseManager", "frame=" + frame);
                if (parsed.containsKey("timeout")) {
                    timeoutSeconds = parsed.getIntValue("timeout");
                    Log.d("ParseManager", "has time out:" + timeoutSeconds);
                }else {
                    // Without a timeout key, getTEUrl receives 5.
                    timeoutSeconds = 5;
                }

                // For these types nothing is parsed. A result with res 200 and currentUrl as both
                // preferredUrl and htmlUrl goes through the normal callback, so the play URL is
                // returned as is when packaged is 0 and goes to the TE engine otherwise.
                if (type.contains("unknown")) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("preferredUrl", currentUrl);
                        result.put("htmlUrl", currentUrl);
                        result.put("status", true);
                        result.put("res", 200);
                        parseResultCallback.onResult(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // parserHelper exists only after load; its answer arrives through
                    // parseResultCallback.
                    parserHelper.parseUrl(currentUrl, parseResultCallback, parseResultCallback);
                }

            }
        } , 200, null);
    }

    /**
     * 给直播源添加时间戳
     * @param source
     * @param timestamp
     * @return
     */
    private com.alibaba.fastjson.JSONObject appendTimestamp(com.alibaba.fastjson.JSONObject source, long timestamp) {
        if (timestamp > 0) {
            String playUrl = source.getString("playUrl");
            if (playUrl.endsWith("/")) {
                playUrl = playUrl.substring(0, playUrl.length() - 1);
            }
            StringBuilder newUrl = new StringBuilder(playUrl);
            Uri uri = Uri.parse(playUrl);
            if (uri.getQueryParameterNames().size() == 0) {
                newUrl.append("?ts=");
            } else {
                newUrl.append("&ts=");
            }
            // 时间戳转换为秒
            String vttPlayUrl = newUrl.append(timestamp / 1000).toString();
            // The new playUrl is written into the clone, not into source.
            com.alibaba.fastjson.JSONObject copy = source.clone();
            copy.remove("playUrl");
            copy.put("playUrl", vttPlayUrl);
            return copy;
        }
        return source;
    }

    public void load(ManagerLoadCallback callback){
        // Stored even while a load is running, so the load in progress reports to the latest
        // caller.
        this.loadCallback = callback;

        if (!isLoading()) {
            loading = true;
            parserHelper = new SeldanixParserHelper(context, new SeldanixParserHelper.OnUpdateCompliteListner() {
                @Override
                public void onUpdateComplete(boolean result) {
                    // Success is not reported here; startHandlerThread reports it once the handler
                    // exists, so stop and release can reach the engine after the callback says
                    // true.
                    loading = false;
                    if(result){
                        loaded = true;
                        startHandlerThread();
                    }else if (loadCallback != null) {
                        loadCallback.onLoadResult(result);
                        // Cleared after one report, so a load reports at most once.
                        loadCallback = null;
                    }
                }
            });
        }


    }

    private void startHandlerThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare must come before new Handler(), which binds to this thread's
                // queue and throws on a thread without a Looper.
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Log.e("ParseManager","msg:"+msg.what);
                        // Message 1 builds the engine on this thread; 2 starts a TE lookup with
                        // the parser result in msg.obj; 3 stops it; 4 releases it and quits the
                        // loop, which ends the thread.
                        if (msg.what == 1) {
                            // create TE
                            if (teEngine == null) {
                                teEngine = new SeldanixTE(context, ParseManager.this);
                            }
                        }else if (msg.what == 2) {
                            if (teEngine != null) {
                                JSONObject result = (JSONObject) msg.obj;
                                // If a key is missing, the JSONException leaves these defaults:
                                // url stays about:null, htmlUrl empty and headers null.
                                String url = "about:null", headers=null;
                                String htmlUrl = "";
                                try {
                                    url = result.getString("preferredUrl");
                                    if (url != null) {
                                        url = url.trim();
                                    }
                                    htmlUrl = result.getString("htmlUrl");
                                    if (result.has("heads")) {
                                        headers = result.getString("heads").toString();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                teEngine.getTEUrl(htmlUrl, url, headers, timeoutSeconds, frame);
                            }
                        }else if (msg.what == 3) {
                            if (teEngine != null) {
                                teEngine.teStop();
                            }
                        }else if (msg.what == 4) {
                            if (teEngine != null) {
                                teEngine.teRelease();
                                teEngine = null;
                            }
                            Looper.myLooper().quit();
                        }
                    }
                };

                // Queued now and handled as the first message once Looper.loop starts.
                handler.sendEmptyMessage(1);

                if(loadCallback != null) {
                    // Runs on this background thread, not on the thread that called load.
                    loadCallback.onLoadResult(true);
                    loadCallback = null;
                }

                Looper.loop();
            }
        }).start();
    }

    /**
     * Results whose htmlUrl differs from currentUrl belong to an older request and are ignored
     * without any callback. Example with currentUrl A: res 404 for A reports null; res 200 for A
     * with preferredUrl P and packaged 0 stops the engine and reports P; with packaged 1 it posts
     * message 2 and the engine produces the final URL.
     */
    private SeldanixParserHelper.parsecallback parseResultCallback = new SeldanixParserHelper.parsecallback() {
        @Override
        public void onResult(JSONObject jsonObject) {
            try {
                int res = jsonObject.getInt("res");
                String htmlUrl = jsonObject.getString("htmlUrl");

                String preferredUrl;
                if (res != 200) {
                    if (currentUrl.equals(htmlUrl)) {
                        WarnLog.onSourceParseOk(false);
                        notifyResult(null, null);
                    }
                } else {
                    preferredUrl = jsonObject.getString("preferredUrl");
                    if (currentUrl.equals(htmlUrl)) {
                        if (TextUtils.isEmpty(preferredUrl)) {
                            WarnLog.onSourceParseOk(false);
                            notifyResult(null, null);
                        }else {
                            WarnLog.onSourceParseOk(true);
                            if (packaged != 0) {
                                HandlerUtil.sendMessage(handler, 2, jsonObject);
                            }else {
                                //return parsed url directly
                                stop();
                                Map<String, String> headers = null;
                                if (jsonObject.has("heads")) {
                                    headers = parseHeaders(jsonObject.getString("heads"));
                                }
                                notifyResult(preferredUrl, headers);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A missing res or htmlUrl ends the parse with a null result, without the
                // currentUrl check.
                notifyResult(null, null);
                e.printStackTrace();
            }
        }
    };

    public void setParseCallback(ParseCallback callback) {
        this.parseCallback = callback;
    }

    /**
     * Each result path ends here; pendingRetry is reset after every call, so it suppresses at most
     * one null result.
     */
    private void notifyResult(String url, Map<String, String> headers) {
        parsing = false;
        // 只有不需要丢弃上次结果 或者有结果时 才回调
        if (!pendingRetry || url != null) {
            if (parseCallback != null) {
                parseCallback.onParseResult(url, headers);
            }
        }
        pendingRetry = false;
    }

    public boolean isParsing(){
        return parsing;
    }

    @Override
    public void onUrlResult(String json) {
        try {
            com.alibaba.fastjson.JSONObject js = JSON.parseObject(json);
            String preferredUrl = js.getString("preferredUrl");
            String htmlUrl = js.getString("htmlUrl");
            if (currentUrl.equals(htmlUrl)) {
                if (TextUtils.isEmpty(preferredUrl)) {
                    WarnLog.onTEResult(false);
                    notifyResult(null, null);
                } else {
                    Map<String, String> headers = null;
                    if (js.containsKey("heads")) {
                        headers = parseHeaders(js.getString("heads"));
                    }
                    WarnLog.onTEResult(true);
                    notifyResult(preferredUrl, headers);
                }
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
            notifyResult(null, null);
        }
    }

    @Override
    public void onError(String url) {
        // Errors for other URLs are ignored; for the current one both flags are cleared and
        // onParseError is called instead of onParseResult.
        if (currentUrl.equals(url)) {
            parsing = false;
            pendingRetry = false;
            if (parseCallback != null) {
                parseCallback.onParseError();
            }
        }
    }

    public void stop() {
        // handler is null until load has started the Looper thread, so before that this does
        // nothing.
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    public void release() {
        if (parserHelper != null) {
            parserHelper.release();
        }
        if (handler != null) {
            // Message 4 releases the engine and ends the handler thread.
            handler.sendEmptyMessage(4);
        }
    }

    public String getVideoParseVersion(){
        return parserHelper != null ? parserHelper.getUpdateDir() : null;
    }

    public String getErrorCode(){
        return parserHelper == null ? null : parserHelper.getUpdateVersion();
    }

    private Map<String, String> parseHeaders(String headers) {
        Map<String, String> heads = null;
        BufferedReader reader = new BufferedReader(new StringReader(headers));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                Log.e("ParseManager", "line:" + line);
                if (heads == null) {
                    heads = new HashMap<>();
                }
                // 只按第一个冒号拆分，值中可含冒号
                String[] header = line.split(":", 2);
                if (header.length == 2) {
                    heads.put(header[0], header[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            heads = null;
        }
        return heads;
    }

    public interface ParseCallback {
        void onParseResult(String preferredUrl, Map<String, String> headers);

        void onParseError();
    }
}
