/*
 * Lazily created singleton that wraps one OkHttpClient and sends asynchronous requests: file
 * downloads, log uploads and statistic posts. Each request is enqueued, so results come back on
 * OkHttp's background threads through HttpCallback, never on the caller's thread. Statistic
 * replies go through handleHttpResult, which turns the JSON body into an HttpResult. Downloads
 * report fixed codes instead: 200 on success, -10 when the call fails, -20 for a non-success
 * status or a failed copy. Almost every path catches Throwable and prints it, so a failure can end
 * with no callback at all.
 */
package com.misavik.vmatch_player.sdk.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misavik.vmatch_player.sdk.log.LogRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OKUtils {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private volatile static OKUtils mOKUtils;
    private final String TAG = OKUtils.class.getSimpleName();
    /**
     * Shared by every response handler. Those handlers may run at the same time on OkHttp
     * dispatcher threads.
     */
    private JsonParser mJsonParser = new JsonParser();
    private OkHttpClient mOkHttpClient;

    private OKUtils() {
        try {
            mOkHttpClient = new OkHttpClient();
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    /**
     * The outer null check skips the lock once an instance exists. The inner check stops two
     * threads that both passed the outer check from each building an instance.
     */
    public static OKUtils getInstance() {
        try {
            if (mOKUtils == null) {
                synchronized (OKUtils.class) {
                    if (mOKUtils == null) {
                        mOKUtils = new OKUtils();
                    }
                }
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return mOKUtils;
    }

    /**
     * Maps a response to an HttpResult. A null response gives code -100 with data "No data". Any
     * throwable (unreadable body, non-JSON text, non-object JSON, wrong field type) gives code
     * -100 with the raw body text as data, or "No data" if the read itself failed.
     */
    private HttpResult handleHttpResult(Response response) {
        HttpResult httpResult;
        String result = "No data";
        try {
            if (response != null) {
                LogRecorder.e(TAG, "response=" + response.toString());
                // The body can be read only once, so it is read here, before the status is
                // checked.
                result = response.body().string();
                switch (response.code()) {
                    // A 404 throws away the server body and puts a fixed JSON object in its place,
                    // so the caller gets code 404 and message "NO URL" instead of a parse failure.
                    case 404: {
                        result = "{\"code\":404,\"msg\":\"NO URL\"}";
                    }
                    break;
                }

                JsonObject httpResponseInfo = mJsonParser.parse(result).getAsJsonObject();
                int code = 0;
                if (httpResponseInfo.has("code")) {
                    code = httpResponseInfo.get("code").getAsInt();
                }
                // "status" is read after "code", so it wins when both exist. For example,
                // {"code":0,"status":3} gives code 3; with neither field, code stays 0.
                if (httpResponseInfo.has("status")) {
                    code = httpResponseInfo.get("status").getAsInt();
                }

                String msg = "";
                if (httpResponseInfo.has("msg")) {
                    msg = httpResponseInfo.get("msg").getAsString();
                }

                int cost = 0;
                if (httpResponseInfo.has("cost")) {
                    cost = httpResponseInfo.get("cost").getAsInt();
                }

                JsonElement data = null;
                if (httpResponseInfo.has("data")) {
                    data = httpResponseInfo.get("data");
                }

                JsonElement domains = null;
                if (httpResponseInfo.has("domains")) {
                    domains = httpResponseInfo.get("domains");
                }
                httpResult = new HttpResult(code, msg, data,cost,domains);
            } else {
                httpResult = new HttpResult(-100, "", "No data",0,"");
            }
        } catch (Throwable throwable) {
            httpResult = new HttpResult(-100, "", result,0,"");
        }

        return httpResult;
    }

    /**
     * Downloads url into file on a background thread. The callback gets 200 after a full copy, -10
     * when the call fails, and -20 for a non-success status or an exception while writing.
     */
    public void downloadFileFromUrl(String url,final File file, final HttpCallback callBack){
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            mOkHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        callBack.onResponse(new HttpResult(-10, "下载文件失败" , null,0,null));
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        InputStream is = null;
                        byte[] buf = new byte[2 * 1024];
                        FileOutputStream fos = null;
                        // A non-success response is closed without reading, and the target file is
                        // left untouched.
                        if (!response.isSuccessful()) {
                            response.close();
                            callBack.onResponse(new HttpResult(-20, "下载文件失败" , null,0,null));
                            return;
                        }
                        // Removes any old file first, so a failed copy leaves a partial file or
                        // none, never the previous contents.
                        file.delete();
                        try {
                            is = response.body().byteStream();
                            response.body().contentLength();
                            fos = new FileOutputStream(file);
                            int len = 0;
                            // Copies in 2 KiB chunks. Success (200) is reported whenever the copy
                            // completes for a successful HTTP status.
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                            callBack.onResponse(new HttpResult(200, "下载成功" , null,0,null));
                        } catch (Exception e) {
                            callBack.onResponse(new HttpResult(-20, "下载文件失败" , null,0,null));
                        } finally {
                            if (is != null)
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            if (fos != null)
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                        }
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                }
            });
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    /**
     * Fire-and-forget upload. The callback argument is never invoked; the outcome is only logged,
     * and the response is closed so the connection can be released.
     */
    public void sendLogDataInThread(String url, RequestParams params,final HttpCallback callback) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(params.getRequestBody())
                    .build();

            mOkHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    LogRecorder.e(TAG, "report log failed");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    LogRecorder.e(TAG, "report log ok:"+response.toString());
                    response.close();
                }
            });
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    /**
     * Posts the JSON object held by params. Only a received response reaches the callback, through
     * handleHttpResult; a transport failure is only logged.
     */
    public void sendStatisticDataInThread(String url, RequestParams params,final HttpCallback callBack){
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(params.getRequestBody())
                    .build();

            mOkHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        LogRecorder.e(TAG, "Failure=" + e.toString());
                        e.printStackTrace();
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        callBack.onResponse(handleHttpResult(response));
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                }
            });
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    /**
     * Same flow as the overload above, but the body comes from a RequestParamsMap instead of a
     * JSON object.
     */
    public void sendStatisticDataInThread(String url, RequestParamsMap params,final HttpCallback callBack){
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(params.getRequestBody())
                    .build();

            mOkHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        LogRecorder.e(TAG, "Failure=" + e.toString());
                        e.printStackTrace();
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        callBack.onResponse(handleHttpResult(response));
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                }
            });
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    public interface HttpCallback{
        void onResponse(HttpResult httpResult);
    }
}
