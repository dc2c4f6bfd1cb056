/*
 * Adapts OkHttp's Callback, which runs on a background thread, to ReqCallBack by posting each
 * success or error to the given Handler. Subclasses turn a successful response into a result
 * through handleResponse. Non-success status codes become IOExceptions.
 */
package com.cydara.util.http;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

abstract class AbsOkHttpCallBack implements Callback {
    ReqCallBack callback;
    Handler handler;

    public AbsOkHttpCallBack(@NonNull Handler handler, @NonNull ReqCallBack callBack) {
        this.handler = handler;
        this.callback = callBack;
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            handleResponse(call, response);
        } else {
            deliverError(new IOException("response code:" + response.code()));
        }
        // Closes the response after handleResponse returns, so subclasses must read the body
        // synchronously and not keep it.
        response.close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        deliverError(e);
    }

    protected void deliverError(final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    protected <T> void deliverResult(final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    protected abstract void handleResponse(Call call, Response response);
}
