package com.veldenia.base.net.http.framework.request;

import com.veldenia.BaseTask;
import com.veldenia.base.net.http.framework.enums.HttpMethod;
import com.veldenia.base.net.http.framework.upload.FileInput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * POST with FileInput(key, file): multipart upload of the file under key, with the params as form
 * fields; the response text comes back. GET with FileInput(dir, name): download into dir/name,
 * with the params as query, reporting progress; the file comes back.
 */
public class FileRequest extends BaseTask<FileRequest.Params, FileRequest.Response> {

    private static final OkHttpClient client = new OkHttpClient();

    @Override
    protected void onExecute(Params params) {
        getCallback().onStart();
        try {
            if (params.method == HttpMethod.POST) {
                upload(params);
            } else {
                download(params);
            }
        } catch (Exception e) {
            getCallback().onError(e);
        }
    }

    private void upload(Params params) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params.params != null) {
            for (Map.Entry<String, String> entry : params.params.entrySet()) {
                body.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        File file = params.input.file;
        body.addFormDataPart(params.input.key, file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request request = new Request.Builder().url(params.url).post(body.build()).build();
        try (okhttp3.Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + params.url);
            }
            getCallback().onSuccess(new Response(response.body().string(), file));
        }
    }

    private void download(Params params) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(params.url).newBuilder();
        if (params.params != null) {
            for (Map.Entry<String, String> entry : params.params.entrySet()) {
                url.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        File dir = new File(params.input.fileDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, params.input.fileName);
        Request request = new Request.Builder().url(url.build()).build();
        try (okhttp3.Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + params.url);
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            long done = 0;
            long startTime = System.currentTimeMillis();
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
                    float percent = total > 0 ? done * 100f / total : 0f;
                    getCallback().onProgress(percent, total, (int) (done * 1000 / elapsed));
                }
            }
            getCallback().onSuccess(new Response(null, file));
        }
    }

    public static class Params implements BaseTask.TaskParams {
        final HttpMethod method;
        final String url;
        final Map<String, String> params;
        final FileInput input;

        public Params(HttpMethod method, String url, Map<String, String> params, FileInput input) {
            this.method = method;
            this.url = url;
            this.params = params;
            this.input = input;
        }
    }

    public static class Response implements BaseTask.TaskResult {
        private final String text;
        private final File file;

        Response(String text, File file) {
            this.text = text;
            this.file = file;
        }

        public String getText() {
            return text;
        }

        public File getFile() {
            return file;
        }
    }
}
