package com.veldenia.base.net.http.framework.request;

import com.veldenia.BaseTask;
import com.veldenia.base.net.http.framework.enums.HttpMethod;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends a map of parameters, as the query of a GET or as the form of a POST, and hands back the
 * response text. The map may be null.
 */
public class MapRequest extends BaseTask<MapRequest.Params, MapRequest.Response> {

    private static final OkHttpClient client = new OkHttpClient();

    @Override
    protected void onExecute(Params params) {
        getCallback().onStart();
        try {
            Request.Builder builder = new Request.Builder();
            if (params.method == HttpMethod.POST) {
                FormBody.Builder form = new FormBody.Builder();
                if (params.params != null) {
                    for (Map.Entry<String, String> entry : params.params.entrySet()) {
                        form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                }
                builder.url(params.url).post(form.build());
            } else {
                HttpUrl.Builder url = HttpUrl.get(params.url).newBuilder();
                if (params.params != null) {
                    for (Map.Entry<String, String> entry : params.params.entrySet()) {
                        url.addQueryParameter(entry.getKey(), entry.getValue());
                    }
                }
                builder.url(url.build());
            }
            getCallback().onSuccess(new Response(StringRequest.text(client, builder.build())));
        } catch (Exception e) {
            getCallback().onError(e);
        }
    }

    public static class Params implements BaseTask.TaskParams {
        final HttpMethod method;
        final String url;
        final Map<String, String> params;

        public Params(HttpMethod method, String url, Map<String, String> params) {
            this.method = method;
            this.url = url;
            this.params = params;
        }
    }

    public static class Response extends StringRequest.Response {
        Response(String text) {
            super(text);
        }
    }
}
