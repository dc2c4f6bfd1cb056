/*
 * Sends HTTP requests through the TaskRunner singleton and turns each task's result into calls on
 * an ICallback. Every method builds a request object and its params, then passes them to
 * TaskRunner.execute together with an anonymous task callback. GET and POST with key/value params
 * use MapRequest, raw string bodies use StringRequest, and file transfers use FileRequest. On
 * success the response text goes to onMessage; on failure onDetail gets the exception message and
 * simple class name. Exceptions thrown by the caller's callback are caught and logged, so they
 * never reach the task runner. The methods are static and keep no state between calls.
 */
package com.veldenia.business.post;

import com.veldenia.BaseTask;
import com.veldenia.DefaultTaskCallback;
import com.veldenia.TaskRunner;
import com.veldenia.base.net.http.framework.upload.FileInput;
import com.veldenia.base.net.http.framework.request.FileRequest;
import com.veldenia.base.net.http.framework.request.MapRequest;
import com.veldenia.base.net.http.framework.request.StringRequest;
import com.veldenia.base.net.http.framework.enums.HttpMethod;
import com.veldenia.base.util.LogUtil;
import com.veldenia.business.ICallback;

import java.io.File;
import java.util.Map;

public class PubPostManager {

    /**
     * Sends a GET to a fixed public IP-lookup endpoint with no params; the response is delivered
     * exactly as getRequest delivers it.
     */
    public static void fetchIpInfo(ICallback callback)
    {
        String url = "http://ip.taobao.com/service/getIpInfo.php?ip=myip" ;

        getRequest(url ,null,callback);
    }

    /**
     * Posts data as a raw string body. onMessage receives response.toString(), not a parsed
     * object, so callers parse the text themselves.
     */
    public static void postString(String url, String data,final ICallback callback)
    {
        // execute takes the request, its params and the callback that receives the result; the
        // same pattern repeats in every method below.
        TaskRunner.getInstance()
                .execute(new StringRequest(), new StringRequest.Params(HttpMethod.POST, url, data),
                        new DefaultTaskCallback<StringRequest.Response>() {
                            @Override
                            public void onSuccess(StringRequest.Response response) {
                                try
                                {
                                    // A callback that throws here is only logged at error level.
                                    // The task itself has already succeeded and is not affected.
                                    callback.onMessage(response.toString());
                                }catch (Exception e){
                                    LogUtil.error("PubPostManager", e.getMessage());
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                               try
                               {
                                   // The message may be null, since Java exceptions need not carry
                                   // one. The simple class name, such as "SocketTimeoutException",
                                   // lets callers tell failure kinds apart.
                                   callback.onDetail(e.getMessage() , e.getClass().getSimpleName());
                               }catch (Exception err){
                                   // A failure inside the caller's error handler is logged at
                                   // debug level, while a failure in the success path above is
                                   // logged at error level.
                                   LogUtil.debug("PubPostManager" , err.getMessage());
                               }
                            }
                        });

    }


    // HTTP get
    public static void getRequest(final String url, final Map<String, String> params, final ICallback callback) {

        // Same flow as postString, but the map is sent in a MapRequest with GET. fetchIpInfo
        // passes null for params here.
        TaskRunner.getInstance()
                .execute(new MapRequest(), new MapRequest.Params(HttpMethod.GET, url, params),
                        new DefaultTaskCallback<MapRequest.Response>() {
                            @Override
                            public void onSuccess(MapRequest.Response response) {
                                try
                                {
                                    // onMessage gets whatever MapRequest.Response.toString()
                                    // yields.
                                    callback.onMessage(response.toString());
                                }catch (Exception e){
                                    LogUtil.error("PubPostManager", e.getMessage());
                                }

                            }

                            @Override
                            public void onError(Exception e) {
                                try
                                {
                                    callback.onDetail(e.getMessage() , e.getClass().getSimpleName());
                                }catch (Exception err){
                                    LogUtil.debug("PubPostManager" , err.getMessage());
                                }
                            }
                        });
    }

    /**
     * Posts params with a single file part. onMessage receives response.getText() rather than
     * toString(), unlike the map and string methods.
     */
    public static void uploadFile(String url , Map<String,String> params,
                                  String key, File value,final ICallback callback)
    {
        TaskRunner.getInstance()
                .execute(new FileRequest(),
                        new FileRequest.Params(HttpMethod.POST, url, params ,
                                new FileInput(key, value)),
                        new DefaultTaskCallback<FileRequest.Response>() {
                            @Override
                            public void onSuccess(FileRequest.Response response)
                            {
                                try
                                {
                                    callback.onMessage(response.getText());
                                }catch (Exception e){
                                    LogUtil.error("PubPostManager", e.getMessage());
                                }
                            }

                            @Override
                            public void onError(Exception e)
                            {
                                try
                                {
                                    callback.onDetail(e.getMessage() , e.getClass().getSimpleName());
                                }catch (Exception err){
                                    LogUtil.debug("PubPostManager" , err.getMessage());
                                }
                            }
                        });
    }


    /**
     * download file with async
     */
    public static void downloadFile(String url , Map<String,String> params,
                                    String key  , String value,final ICallback callback)
    {
        // Uses the full TaskCallback, so progress is forwarded as well. On success onMessage
        // receives the absolute path of the response file, then onFinished follows.
        TaskRunner.getInstance()
                .execute(new FileRequest(),
                        new FileRequest.Params(HttpMethod.GET, url, params ,
                                new FileInput(key, value)),
                        new BaseTask.TaskCallback<FileRequest.Response>() {
                            // Start is not forwarded, so the caller's callback gets no start
                            // notification.
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(float percent, long totalBytes, int count) {
                                try
                                {
                                    // percent, totalBytes and count are passed through unchanged.
                                    callback.onProgress(percent , totalBytes , count);
                                }catch (Exception e){
                                    LogUtil.error("PubPostManager", e.getMessage());
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                try
                                {
                                    callback.onDetail(e.getMessage(), e.getClass().getSimpleName());
                                }catch (Exception err){
                                    // Unlike the other methods, a throwing error handler here is
                                    // logged at error level.
                                    LogUtil.error("PubPostManager" , err.getMessage());
                                }
                            }

                            @Override
                            public void onSuccess(FileRequest.Response response) {
                                try
                                {
                                    // onFinished runs only if getFile() and onMessage return
                                    // normally. If either throws, the exception is logged and
                                    // onFinished is skipped.
                                    callback.onMessage(response.getFile().getAbsolutePath());
                                    callback.onFinished();
                                }catch (Exception e){
                                    LogUtil.error("PubPostManager", e.getMessage());
                                }
                            }
                        });
    }


    /**
     * Identical to getRequest except that it uses HttpMethod.POST, so response and error delivery
     * match.
     */
    public static void postRequest(final String url , Map<String, String> params,final ICallback callback)
    {
        TaskRunner.getInstance()
                .execute(new MapRequest(), new MapRequest.Params(HttpMethod.POST, url, params),
                        new DefaultTaskCallback<MapRequest.Response>() {
                            @Override
                            public void onSuccess(MapRequest.Response response) {
                                try
                                {
                                    callback.onMessage(response.toString());
                                }catch (Exception e){
                                    LogUtil.error("PubPostManager", e.getMessage());
                                }

                            }
                            @Override
                            public void onError(Exception e) {
                                try
                                {
                                    callback.onDetail(e.getMessage() , e.getClass().getSimpleName());
                                }catch (Exception err){
                                    LogUtil.debug("PubPostManager" , err.getMessage());
                                }
                            }
                        });
    }

}
