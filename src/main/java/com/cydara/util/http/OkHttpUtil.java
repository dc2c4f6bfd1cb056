/*
 * Static helpers over OkHttp that build a fresh client for each call, with a fixed 5 s read
 * timeout and optional connect and write timeouts. The convenience overloads fill in defaults and
 * funnel into buildCall, then either enqueue the call or execute it on the caller's thread. Async
 * string and download results reach the caller on the main thread through StringCallBack and
 * DownLoadFileCallBack. readBody is shared with StringCallBack and can decompress gzip.
 */
package com.cydara.util.http;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpUtil {

    /**
     * Bound to the main looper, so every ReqCallBack passed through these helpers runs on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Any builder failure, such as a malformed URL, is wrapped in an IOException so callers handle
     * a single failure type.
     */
    private static Call buildCall(@NonNull String url, @Nullable Map<String, String> headers, @Nullable RequestBody body,
            long connect, long write) throws IOException {
        try {
            OkHttpClient client = buildClient(connect, write);
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null)
                builder.headers(Headers.of(headers));
            // A non-null body makes the request a POST; otherwise it stays a GET.
            if (body != null)
                builder.post(body);

            return client.newCall(builder.build());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Builds a new client on every call; zero or negative values, such as the -1 passed by the
     * overloads, keep OkHttp's default connect and write timeouts.
     */
    private static OkHttpClient buildClient(long connect, long write) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(5000, TimeUnit.MILLISECONDS);
        if (connect > 0)
            builder.connectTimeout(connect, TimeUnit.MILLISECONDS);
        if (write > 0)
            builder.writeTimeout(write, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    public static void enqueueGet(@NonNull String url, @NonNull Callback callBack, long connect, long write) {
        enqueueGet(url, null, connect, write, callBack);
    }

    /**
     * If building the call fails, callBack.onFailure is invoked at once on the caller's thread
     * with a null Call.
     */
    public static void enqueueGet(@NonNull String url, @Nullable Map<String, String> headers,
            long connect, long write, @NonNull Callback callBack) {
        try {
            Call call = buildCall(url, headers, null, connect, write);
            call.enqueue(callBack);
        } catch (IOException e) {
            callBack.onFailure(null, e);
        }
    }

    /**
     * Blocks until the response arrives, using default timeouts; the caller owns the returned
     * Response and must close it.
     */
    public static Response execute(@NonNull String url) throws IOException {
        return execute(url, (Map<String, String>) null, -1, -1);
    }

    public static Response execute(@NonNull String url, @Nullable Map<String, String> headers,
            long connect, long write) throws IOException {
        Call call = buildCall(url, headers, null, connect, write);
        return call.execute();
    }

    public static void enqueuePost(@NonNull String url, @Nullable Map<String, String> headers, @NonNull RequestBody body,
            long connect, long write, @NonNull Callback callBack) {
        try {
            Call call = buildCall(url, headers, body, connect, write);
            call.enqueue(callBack);
        } catch (IOException e) {
            callBack.onFailure(null, e);
        }
    }

    /**
     * The file callback is bound to the main handler, so progress and results come back on the UI
     * thread.
     */
    public static void downloadToFile(@NonNull String url, @Nullable Map<String, String> headers,
            @NonNull File target, long connect, long write, @NonNull ReqProgressCallBack<File> reqProgressCallBack) {

        enqueueGet(url, headers, connect, write,
                new DownLoadFileCallBack(mainHandler, target, reqProgressCallBack));
    }

    public static void downloadToPath(String url, @Nullable Map<String, String> headers,
            String path, String fileName, long connect, long write, ReqProgressCallBack<File> callBack) {
        // The target is the file fileName inside the directory path.
        downloadToFile(url, headers, new File(path, fileName), connect, write, callBack);
    }

    public static void downloadToPathDefault(@NonNull String url, @NonNull String path, @NonNull String fileName,
            @NonNull ReqProgressCallBack<File> callBack) {
        downloadToPath(url, null, path, fileName, -1, -1, callBack);
    }

    public static void downloadToFileDefault(@NonNull String url, @NonNull File target,
            @NonNull ReqProgressCallBack<File> reqProgressCallBack) {
        downloadToFile(url, null, target, -1, -1, reqProgressCallBack);
    }

    /**
     * Every getString overload that lacks an isGzip argument reads the body as plain text.
     */
    public static void getString(@NonNull String url, @NonNull ReqCallBack<String> callBack) {
        getString(url, null, false, -1, -1, callBack);
    }

    public static void getString(@NonNull String url, @Nullable Map<String, String> headers,
            long connect, long write, @NonNull ReqCallBack<String> callBack) {
        getString(url, headers, false, connect, write, callBack);
    }

    public static void getString(@NonNull String url, long connect, long write, @NonNull ReqCallBack<String> callBack) {
        getString(url, null, false, connect, write, callBack);
    }

    public static void getString(@NonNull String url, @Nullable Map<String, String> headers, boolean isGzip,
            long connect, long write, @NonNull ReqCallBack<String> callBack) {
        enqueueGet(url, headers, connect, write,
                new StringCallBack(mainHandler, isGzip, callBack));
    }

    /**
     * Joins the pairs as key=value& without encoding, keeping the trailing "&": {a=1,b=2} gives
     * "a=1&b=2&" in the map's order. Callers must encode the values themselves.
     */
    public static void postForm(@NonNull String url, @Nullable Map<String, String> headers,
            @NonNull Map<String, String> form, boolean isGzip, @NonNull ReqCallBack<String> callBack) {
        Set<String> keys = form.keySet();
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            builder.append(key).append("=").append(form.get(key)).append("&");
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"),
                builder.toString());
        // Uses default connect and write timeouts; the reply is read as a string on the main
        // thread.
        enqueuePost(url, headers, body, -1, -1, new StringCallBack(mainHandler, isGzip, callBack));
    }

    public static void postForm(@NonNull String url, @NonNull Map<String, String> form, @NonNull ReqCallBack<String> callBack) {
        postForm(url, null, form, false, callBack);
    }

    @Nullable
    public static String getStringSync(@NonNull String url) throws IOException {
        return getStringSync(url, null, false, -1, -1);
    }

    /**
     * Blocks and returns null when the response has no body; a non-success response is closed and
     * reported as an IOException carrying its status code.
     */
    @Nullable
    public static String getStringSync(@NonNull String url,
            @Nullable Map<String, String> headers, boolean isGzip, long connect, long write)
            throws IOException {
        Response response = execute(url, headers, connect, write);

        if (response.isSuccessful()) {
            if (response.body() == null) {
                return null;
            } else {
                return readBody(response.body(), isGzip);
            }
        } else {
            response.close();
            throw new IOException("response code:" +  response.code());
        }
    }

    /**
     * Gzip bodies are read in 1 KB chunks into memory and decoded as UTF-8; other bodies use
     * ResponseBody.string, which reads and closes the body.
     */
    public static String readBody(@NonNull ResponseBody body, boolean isGzip) throws IOException {
        InputStream inputstream = null;
        if (isGzip) {
            ByteArrayOutputStream outputStream = null;
            try {
                inputstream = new GZIPInputStream(body.byteStream());
                outputStream = new ByteArrayOutputStream();

                byte[] bytes = new byte[1024];
                int i = 0;
                while ((i = inputstream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, i);
                }
                outputStream.flush();
                outputStream.close();
                inputstream.close();
                byte[] bits = outputStream.toByteArray();
                String response = new String(bits, "UTF-8").toString();
                return response;
            } catch (IOException e) {
                e.printStackTrace();
                if (inputstream != null) {
                    // Closing the gzip stream also closes the body stream under it; if the
                    // GZIPInputStream constructor threw, only the body needs closing.
                    inputstream.close();
                } else {
                    body.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                throw e;
            }
        } else {
            return body.string();
        }
    }
}
