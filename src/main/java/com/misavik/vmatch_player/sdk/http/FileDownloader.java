package com.misavik.vmatch_player.sdk.http;

import com.misavik.vmatch_player.sdk.log.LogRecorder;
import com.misavik.vmatch_player.sdk.security.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one file on the calling thread, reporting progress through FileDownloadResponseBody.
 * The listener hears done only after the file is complete and, when an md5 is given, matches it;
 * a file that does not match is deleted before done is reported.
 */
public class FileDownloader {

    private static final String TAG = FileDownloader.class.getSimpleName();

    private final String mUrl;
    private final String mMD5;
    private final File mFile;
    private final FileDownloadResponseBody.ProgressListener mProgressListener;
    private OkHttpClient mOkHttpClient;

    public FileDownloader(String url, String md5, File file, FileDownloadResponseBody.ProgressListener progressListener) {
        mUrl = url;
        mMD5 = md5;
        mFile = file;
        mProgressListener = progressListener;
        try {
            mOkHttpClient = new OkHttpClient();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * @param startPos bytes already in the file; when above 0 the rest is asked for with a Range
     *                 header and appended, if the server answers with a partial content
     */
    public void download(long startPos) {
        Response response = null;
        FileOutputStream fos = null;
        try {
            Request.Builder builder = new Request.Builder().url(mUrl);
            if (startPos > 0) {
                builder.header("Range", "bytes=" + startPos + "-");
            }
            response = mOkHttpClient.newCall(builder.build()).execute();
            if (!response.isSuccessful()) {
                LogRecorder.e(TAG, "download failed:" + response.toString());
                return;
            }
            boolean append = startPos > 0 && response.code() == 206;
            if (mFile.getParentFile() != null) {
                mFile.getParentFile().mkdirs();
            }
            // Unbuffered: each chunk is in the file before the next read, so the file is whole
            // when the final read reports done.
            fos = new FileOutputStream(mFile, append);
            final long offset = append ? startPos : 0;
            FileDownloadResponseBody body = new FileDownloadResponseBody(response.body(),
                    new FileDownloadResponseBody.ProgressListener() {
                        @Override
                        public void onPreExecute(long contentLength) {
                            if (mProgressListener != null) {
                                mProgressListener.onPreExecute(contentLength < 0 ? contentLength : offset + contentLength);
                            }
                        }

                        @Override
                        public void update(long totalBytes, boolean done) {
                            if (done && mMD5 != null && mMD5.length() > 0
                                    && !mMD5.equalsIgnoreCase(MD5.md5(mFile))) {
                                LogRecorder.e(TAG, "md5 mismatch:" + mUrl);
                                mFile.delete();
                            }
                            if (mProgressListener != null) {
                                mProgressListener.update(offset + totalBytes, done);
                            }
                        }
                    });
            InputStream is = body.byteStream();
            byte[] buf = new byte[8 * 1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        } catch (Throwable throwable) {
            LogRecorder.e(TAG, "download failed:" + throwable.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (response != null) {
                response.close();
            }
        }
    }
}
