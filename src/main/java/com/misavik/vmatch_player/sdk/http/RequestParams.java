/*
 * Builds a request body from a Gson JsonObject. The object is serialized again on each
 * getRequestBody() call, so later changes to the object or a replacement through setRequestParams
 * show up in the next body. The two-argument constructor fills in the "display" and "platid"
 * fields.
 */
package com.misavik.vmatch_player.sdk.http;

import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestParams{

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    JsonObject mRequestParams;
    /**
     * Keeps the last body built. If creating a new one throws, getRequestBody returns this earlier
     * value, or null if no body was ever built.
     */
    RequestBody mRequestBody;

    public RequestParams(){
        try {
            mRequestParams = new JsonObject();

        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    public RequestParams(String display,String platId){
        mRequestParams = new JsonObject();
        mRequestParams.addProperty("display",display);
        mRequestParams.addProperty("platid",platId);
    }

    public RequestBody getRequestBody() {
        try {
            mRequestBody = RequestBody.create(JSON, mRequestParams.toString());
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return mRequestBody;
    }

    public JsonObject getRequestParams() {
        return mRequestParams;
    }

    public void setRequestParams(JsonObject requestParams) {
        mRequestParams = requestParams;
    }
}
