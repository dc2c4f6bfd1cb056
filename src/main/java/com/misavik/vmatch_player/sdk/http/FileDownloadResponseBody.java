/*
 * Wraps an OkHttp response body so that download progress reaches a ProgressListener, which is
 * told the content length once at construction and then the running byte total on every read.
 * OkHttp calls source(), which lazily builds one buffered, counting source over the wrapped body
 * and caches it, so every consumer shares the same stream and the same running total. Content
 * length and media type pass straight through to the wrapped body, but any throwable is printed
 * instead of thrown, so callers may see 0 or null.
 */
package com.misavik.vmatch_player.sdk.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class FileDownloadResponseBody extends ResponseBody {

    /**
     * The wrapped body; it is the single origin of bytes, length and media type.
     */
    private final ResponseBody mResponseBody;
    private final ProgressListener mProgressListener;
    /**
     * Created on the first source() call and reused afterwards. Building a second wrapper would
     * restart the byte count at zero.
     */
    private BufferedSource mBufferedSource;

    public FileDownloadResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        mResponseBody = responseBody;
        mProgressListener = progressListener;
        // The listener is optional; with null, the wrapper only forwards data. onPreExecute runs
        // here, before any byte is read, and receives whatever contentLength() yields (0 if the
        // wrapped body threw).
        if (mProgressListener != null) {
            try {
                mProgressListener.onPreExecute(contentLength());
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Decorates the raw source so that each read adds to a running total and reports it. The total
     * lives in the anonymous instance, so it counts across every read on this one wrapper.
     */
    private Source source(Source source) {
        Source forwardingSource = null;
        try {
            forwardingSource = new ForwardingSource(source) {
                long totalBytes = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytes += bytesRead != -1 ? bytesRead : 0;
                    if (mProgressListener != null) {
                        // Called on every read, including the final one that returns -1. For reads
                        // of 8192, then 100, then -1, the listener gets (8192,false), (8292,false)
                        // and (8292,true).
                        mProgressListener.update(totalBytes, bytesRead == -1);
                    }
                    return bytesRead;
                }
            };
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return forwardingSource;
    }

    @Override
    public long contentLength() {
        // Stays 0 if the wrapped body throws, so 0 here can mean either an empty body or a failed
        // lookup.
        long contentLength = 0;
        try {
            contentLength = mResponseBody.contentLength();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return contentLength;
    }

    @Override
    public MediaType contentType() {
        MediaType mediaType = null;
        try {
            mediaType = mResponseBody.contentType();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return mediaType;
    }

    @Override
    public BufferedSource source() {
        BufferedSource bufferedSource = null;
        try {
            if (mBufferedSource == null) {
                mBufferedSource = Okio.buffer(source(mResponseBody.source()));
            }
            bufferedSource = mBufferedSource;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return bufferedSource;
    }

    /**
     * Callback pair used by this wrapper: onPreExecute once from the constructor, then update
     * after each read.
     */
    public interface ProgressListener {
        void onPreExecute(long contentLength);

        void update(long totalBytes, boolean done);
    }
}
