/*
 * Wraps a native RTSP proxy behind a single handle. The static initializer tries to load two
 * native libraries once and records the outcome in isLibLoaded. The two-argument constructor calls
 * setupServer to get nativeHandle. Every wrapper checks the library and the handle first, and
 * returns false, an empty string or nothing when either is missing. proxyAndNotify proxies a URL,
 * reads back the proxied play URL and always reports a JSON result to the callback, whether it
 * worked or not.
 */
package cn.seldanix;

import android.content.Context;
import android.util.Log;

import com.seldanix.parseradapter.VideoUrlParser;

import org.json.JSONException;
import org.json.JSONObject;

/** Java interface to native rtsp_server library. */
public final class SeldanixRtspServer {
    public static final boolean isLibLoaded;
    /**
     * 0 means no native server; only setupServer assigns it.
     */
    private long nativeHandle = 0L;
    /**
     * Set only by the two-argument constructor; proxyAndNotify calls it without a null check.
     */
    private VideoUrlParser.ParseResultCallback callback;

    static {
        // Libraries load in order, and a failure stops at that library, leaving isLibLoaded false
        // for the life of the class.
        boolean loaded = false;
        try {
        	Log.d("rtsp_server", "rtsp - libServiceProxyRTSP.so loading...");
        	System.loadLibrary("ServiceProxyRTSP");
        	Log.d("rtsp_server", "rtsp - libServiceProxyRTSP.so finish.");
        	Log.d("rtsp_server", "rtsp - librtspJNI.so loading...");
            System.loadLibrary("");
            Log.d("rtsp_server", "rtsp - librtspJNI.so finish.");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        isLibLoaded = loaded;
    }
    
    public SeldanixRtspServer() {}

    public SeldanixRtspServer(Context context, VideoUrlParser.ParseResultCallback callback) {
    	this.callback = callback;
    	// When setup fails the object is still built, with handle 0, so every later call returns
    	// its failure value.
    	if (setupServer(context)) {
    		Log.d("rtsp_server", "set up success!");
    	}
    }

    public void proxyAndNotify(String url) {
		Log.i("rtsp_server", "");
		boolean status = false;
		String playurl = "";
		int res = -1;
		// status becomes true (res 200) only when the proxy call succeeds and the native URL is
		// non-null; otherwise preferredUrl is "" and res is -1.
		if (proxyUrl(url)) {
			playurl = getProxyUrl();
			if (null != playurl) {
				status = true;
				res = 200;
			} else {
				playurl = "";
			}
		}

		JSONObject json = new JSONObject();
		try{
			json.put("preferredUrl", playurl);
			json.put("htmlUrl", url);
			json.put("status", status);
			json.put("res", res);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.i("rtsp_server", "status:" + ", info:");
		// Called synchronously on the caller's thread; for SeldanixParserHelper this runs
		// handleParseResult while startRtspProxy still holds its lock.
		callback.notifyParseResult(status, json.toString());
	}

    public boolean setupServer(Context context) {
        if (!isLibLoaded) {
        	Log.d("rtsp_server", "Failed to open rtsp server lib.");
            return false;
        }

        try {
            // Any Java exception from the native setup is swallowed, leaving the handle at 0 so
            // the method returns false.
            nativeHandle = setup(context);
        } catch (Exception e) {}
        if (nativeHandle == 0L) {
        	Log.d("rtsp_server", "rtsp_setup:Failed to setup rtsp server");
            return false;
        }

        return true;
    }

    public boolean proxyUrl(String url) {
        if (!isLibLoaded) {
        	Log.d("rtsp_server", "Failed to open rtsp server lib");
            return false;
        }
        if (nativeHandle == 0L) {
        	Log.d("rtsp_server", "rtsp_proxy:Failed to get rtsp server");
            return false;
        }

        Log.d("rtsp_server", "");
        if (!proxy(nativeHandle, url)) {
        	Log.d("rtsp_server", "Failed to proxy rtsp url:rtsp://...");
            return false;
        }

        return true;
    }
    
    /**
     * Leaves nativeHandle unchanged, so the same server can proxy again afterwards, as
     * startRtspProxy does when it reuses a server.
     */
    public boolean stopServer() {
        if (!isLibLoaded) {
        	Log.d("rtsp_server", "Failed to open rtsp server lib");
            return false;
        }
        if (nativeHandle == 0L) {
        	Log.d("rtsp_server", "rtsp_stop:Failed to get rtsp server");
            return false;
        }

        Log.d("rtsp_server", "");
        stop(nativeHandle);

        return true;
    }
    
    public String getProxyUrl() {
        if (!isLibLoaded) {
        	Log.d("rtsp_server", "Failed to open rtsp server lib");
            return "";
        }
        if (nativeHandle == 0L) {
        	Log.d("rtsp_server", "rtsp_getUrl, Failed to get rtsp server");
            return "";
        }

        return getUrl(nativeHandle);
    }
    
    /**
     * nativeHandle is not cleared; SeldanixParserHelper.release drops the object right after
     * calling this.
     */
    public void releaseServer() {
        if (!isLibLoaded) {
        	Log.d("rtsp_server", "Failed to open rtsp server lib");
            return;
        }
        if (nativeHandle == 0L) {
        	Log.d("rtsp_server", "rtsp_stop:Failed to get rtsp server");
            return;
        }

        release(nativeHandle);
    }

    /**
     * Returns the native server handle, or 0 on failure; the other native methods take that
     * handle.
     */
    private native long setup(Context context);
    
    private native boolean proxy(long handle, String url);
    
    private native void stop(long handle);
    
    private native String getUrl(long handle);
    
    private native void release(long handle);
}
