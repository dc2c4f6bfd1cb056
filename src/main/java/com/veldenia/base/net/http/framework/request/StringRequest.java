package com.veldenia.base.net.http.framework.request;

import com.veldenia.BaseTask;
import com.veldenia.base.net.http.framework.enums.HttpMethod;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a string body (JSON text) and hands back the response text. With GET the body is not
 * sent.
 */
public class StringRequest extends BaseTask<StringRequest.Params, StringRequest.Response> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    @Override
    protected void onExecute(Params params) {
        getCallback().onStart();
        Request.Builder builder = new Request.Builder().url(params.url);
        if (params.method == HttpMethod.POST) {
            builder.post(RequestBody.create(JSON, params.body == null ? "" : params.body));
        }
        try {
            getCallback().onSuccess(new Response(text(client, builder.build())));
        } catch (Exception e) {
            getCallback().onError(e);
        }
    }

    /** The response text of a request answered 2xx; other answers throw. */
    static String text(OkHttpClient client, Request request) throws IOException {
        try (okhttp3.Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + request.url());
            }
            return response.body().string();
        }
    }

    public static class Params implements BaseTask.TaskParams {
        final HttpMethod method;
        final String url;
        final String body;

        public Params(HttpMethod method, String url, String body) {
            this.method = method;
            this.url = url;
            this.body = body;
        }
    }

    public static class Response implements BaseTask.TaskResult {
        private final String text;

        Response(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
