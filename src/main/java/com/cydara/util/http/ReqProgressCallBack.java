package com.cydara.util.http;

/**
 * Extends ReqCallBack with progress reports giving a total and a current count.
 */
public interface ReqProgressCallBack<T> extends ReqCallBack<T> {

    void onProgress(long total, long current);
}
