/*
 * Streams an OkHttp response body into a target file in 2048-byte chunks, posting progress after
 * each chunk through the handler. It then delivers the file, or any IOException, through the base
 * class.
 */
package com.cydara.util.http;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

class DownLoadFileCallBack extends AbsOkHttpCallBack {

    private File targetFile;

    public DownLoadFileCallBack(@NonNull Handler handler, File targetFile, @NonNull ReqProgressCallBack<File> callBack) {
        super(handler, callBack);
        this.targetFile = targetFile;
    }

    @Override
    protected void handleResponse(Call call, Response response) {
        FileOutputStream fos = null;
        InputStream is = null;
        long total;
        byte[] buf = new byte[2048];
        int len;
        long sum;
        try {
            if (response.body() == null) {
                deliverError(new IOException("response body is null!"));
                return;
            }
            // contentLength is -1 when the length is unknown, and that -1 is passed to every
            // progress report.
            total = response.body().contentLength();
            Log.d("DownLoadFileCallBack", "total------>" + total);
            sum = 0;
            is = response.body().byteStream();
            // Opening the stream without the append flag overwrites any existing file.
            fos = new FileOutputStream(targetFile);
            while ((len = is.read(buf)) != -1) {
                // sum is the running byte count. Reads may return fewer than 2048 bytes, so the
                // steps vary.
                sum += len;
                fos.write(buf, 0, len);
                onProgress(total, sum);
            }
            fos.flush();
            // The result is delivered after the flush but before the streams close in finally.
            deliverResult(targetFile);
        } catch (IOException e) {
            Log.e("DownLoadFileCallBack", e.toString());
            deliverError(e);
        } finally {
            // Close failures are only logged, since a result or error has already been delivered.
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.e("DownLoadFileCallBack", e.toString());
            }
        }
    }

    protected void onProgress(final long total, final long current) {
        // The report runs on the handler's thread; total and current are captured as final copies.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ReqProgressCallBack) callback).onProgress(total, current);
            }
        });
    }
}
