/*
 * Holds string parameters in a HashMap and turns them into a request body of key=value pairs
 * joined by "&". Pair order follows HashMap iteration, so it is not fixed. For {display=a,
 * platid=b} the body may be "display=a&platid=b" or "platid=b&display=a". The body is rebuilt on
 * every getRequestBody() call.
 */
package com.misavik.vmatch_player.sdk.http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestParamsMap {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    Map<String,String> mRequestParams;
    RequestBody mRequestBody;

    public RequestParamsMap(){
        try {
            mRequestParams = new HashMap<>();
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    public RequestParamsMap(String display, String platId){
        mRequestParams = new HashMap<>();
        mRequestParams.put("display",display);
        mRequestParams.put("platid",platId);
    }

    public RequestBody getRequestBody() {
        Set<String> keys = mRequestParams.keySet();
        StringBuilder paramString = new StringBuilder();
        try {
            for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ){
                String key = iterator.next();
                // String.valueOf turns a null value into the text "null", so a null parameter is
                // sent as key=null.
                paramString.append(key+"="+String.valueOf(mRequestParams.get(key)));
                // Writes "&" only between pairs, so there is no trailing separator, and an empty
                // map gives an empty body.
                if (iterator.hasNext()){
                    paramString.append("&");
                }
            }
            mRequestBody = RequestBody.create(JSON, paramString.toString());
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        return mRequestBody;
    }

    public Map getRequestParams() {
        return mRequestParams;
    }

    /**
     * The map replaces the current one and is used as passed, so later changes by the caller
     * affect later bodies.
     */
    public void setRequestParams(Map requestParams) {
        mRequestParams = requestParams;
    }
}
