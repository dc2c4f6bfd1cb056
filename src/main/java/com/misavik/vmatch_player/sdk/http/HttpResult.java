/*
 * Immutable result passed to HttpCallback. It holds the status code, message, server cost, payload
 * and domains, taken from a parsed server reply or from a fixed error code set by OKUtils.
 */
package com.misavik.vmatch_player.sdk.http;

public class HttpResult {

    private final int mCode;
    private final int mCost;
    private final String mMsg;
    /**
     * Holds the parsed JSON "data" element for server replies, or a plain string on some error
     * paths.
     */
    private final Object mData;
    private final Object mDomainsData;

    public HttpResult(int code, String msg, Object data,int cost ,Object domainsData){
        mCode = code;
        mMsg = msg;
        mData = data;
        mCost = cost;
        mDomainsData = domainsData;
    }

    public int getCode() {
        return mCode;
    }

    public int getCost() {
        return mCost;
    }

    public Object getData() {
        return mData;
    }

    public Object getDomainsData() {
        return mDomainsData;
    }

    public String getMsg() {
        return mMsg;
    }
}
