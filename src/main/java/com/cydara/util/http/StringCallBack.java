/*
 * Reads a successful response body as a String, decompressing gzip when asked, and delivers it on
 * the handler's thread. A missing body or a read failure is delivered as an error.
 */
package com.cydara.util.http;

import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class StringCallBack extends AbsOkHttpCallBack {

    private boolean isGzip;

    public StringCallBack(@NonNull Handler handler, boolean isGzip, @NonNull ReqCallBack<String> callBack) {
        super(handler, callBack);
        this.isGzip = isGzip;
    }

    @Override
    protected void handleResponse(Call call, Response response) {
        try {
            if (response.body() == null) {
                // A missing body is turned into an IOException so it reaches onError through the
                // same path as a read failure.
                throw new IOException("the body is null!");
            }
else {
                String result = OkHttpUtil.readBody(response.body(), isGzip);
                deliverResult(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            deliverError(e);
        }
    }

}
