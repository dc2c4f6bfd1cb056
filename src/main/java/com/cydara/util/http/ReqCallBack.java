package com.cydara.util.http;

/**
 * Receives the outcome of a request, either a result or an error.
 */
public interface ReqCallBack<T> {

    void onSuccess(T t);

    void onError(Exception e);
}
