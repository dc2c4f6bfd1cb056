/*
 * Runs one GET through SuperHttpUtil.httpGetWithHeaders on its own thread and hands the outcome to
 * callback on the main looper. The package-private fields must be set before start(). Success
 * posts onSuccess and an IOException posts onError; onComplete is posted last in either case.
 */
package cn.seldanix.live_utils;

import java.io.IOException;
import java.util.Map;

/**
 * 在线程中以get方式请求服务器，结果通过回调在主线程返回
 */
final class HttpGetThread extends Thread {
    @Override
    public void run() {
        try {
            final String result = SuperHttpUtil.httpGetWithHeaders(headers, url, gzip, useCaches);
            SuperHttpUtil.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        } catch (final IOException e) {
            e.printStackTrace();
            SuperHttpUtil.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        } finally {
            // Posted from finally, so it is queued after onSuccess or onError. It is still posted
            // when an unchecked exception skips both of them.
            SuperHttpUtil.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete();
                }
            });
        }
    }

    Map headers;

    String url;

    boolean gzip;

    boolean useCaches;

    SuperHttpUtil.HttpCallBack callback;
}
