/*
 * Wraps a native stream-address library. The constructor loads several native libraries, one of
 * them from the app's luafiles directory, sets the static IS_AVAILABLE, and runs te_setup, which
 * passes this object to the native init and sets the static INIT_SUCCESS. getTEUrl, teStop and
 * teRelease run on a cached thread pool. getTEUrl reports a JSON result through
 * TEResultCallback.onUrlResult and remembers the current page and video URL pair, which
 * notifyTEError uses to map an error back to the page through onError.
 */
package cn.seldanix;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class SeldanixTE {
    private static final String TAG = "seldanix_te";
    /**
     * Static, so each new instance overwrites the value for every instance.
     */
    public static boolean IS_AVAILABLE; 
    /**
     * Set true by te_setup and false by teRelease; because it is static, one instance's release
     * disables all of them.
     */
    public static boolean INIT_SUCCESS = false;
    
    private Context cx = null;
    private TEResultCallback callback;
    /**
     * teHtmlUrl and teVideoUrl hold the last recorded page and video pair; pool threads write
     * them, and notifyTEError reads them.
     */
    private String teHtmlUrl = "";
    private String teVideoUrl = "";
    
    private ExecutorService threads = Executors.newCachedThreadPool();
    
	private static final boolean DEBUG_ENABLE = true;

   	//接口回调
    public interface TEResultCallback {
    	public void onUrlResult(String json);
    	public void onError(String oriUrl);
    }

    public SeldanixTE(Context context, TEResultCallback callback_) {
    	callback = callback_;
    	cx = context;
    	
    	boolean loaded = false;
        try {
            System.loadLibrary("avutil");
            System.loadLibrary("avcodec"); 
            // An absolute path into the app's luafiles directory; if the file is missing,
            // UnsatisfiedLinkError leaves IS_AVAILABLE false and te_setup returns false.
            System.load("/data/data/" + cx.getPackageName() + "/luafiles/libavformat.so");
            System.loadLibrary("");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
        	Log.e(TAG, "load so failed!");
            loaded = false;
            e.printStackTrace();
        }
        IS_AVAILABLE = loaded;	
        
        if (te_setup()) {
        	Log.d(TAG, "init success!");
        }
    }
    
    //拿直播地址
    public void getTEUrl(final String htmlUrl, final String mediaUrl, final String heads, final int type, final String cmd) {
    	threads.execute(new Runnable() {
			@Override
			public void run() {
				boolean success = true;
				int res = 200;
				String videoUrl = mediaUrl;
				String head = null;
				// When not initialized, mediaUrl is passed through with status true, and heads is
				// added to the JSON.
				if (INIT_SUCCESS) {
					// Stopping and clearing the pair first means notifyTEError ignores errors for
					// the previous stream while the new URL is being fetched.
					stop();
					teHtmlUrl = "";
					teVideoUrl = "";

					videoUrl = getUrl(mediaUrl, heads, type, cmd);
					if (videoUrl != null) {
						success = true;
					} else {
						// A null from native gives status false, res -1 and an empty preferredUrl,
						// and the pair stays cleared.
						success = false;
						res = -1;
						videoUrl = "";
					}
				} else {
					head = heads;
				}
				
				// The pair is also recorded in the pass-through case, with videoUrl equal to
				// mediaUrl.
				if (success) {
					teHtmlUrl = htmlUrl;
					teVideoUrl = videoUrl;
				}
				
				JSONObject json = new JSONObject();
				try {
					json.put("preferredUrl", videoUrl);
					json.put("htmlUrl", htmlUrl);
					json.put("status", success);
					json.put("res", res);
					if (head != null) {
						json.put("heads", head);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Delivered on a pool thread, not the caller's thread.
				callback.onUrlResult(json.toString());
			}
    	});
    }
    
    //初始化
    public boolean te_setup() {
    	if (!IS_AVAILABLE) {
			Log.d(TAG, "Failed to open te lib.");
			return false;
		}
		
		String rootDir = cx.getApplicationInfo().dataDir;
		Log.d(TAG, "rootdir = " + rootDir);
		// A negative return means failure, and INIT_SUCCESS then stays as it was.
		if (init(rootDir, cx, this) < 0) {
			Log.d(TAG, "Failed to init te");
			return false;
		}
		
		INIT_SUCCESS = true;
		return true;
    }
    
    //解析失败接口
    public void notifyTEError(String htmlUrl) {
		Log.d(TAG, "te notify error:" + htmlUrl);
		// The argument is compared with the stored video URL, but onError receives the page URL:
		// after getTEUrl("page", ...) yields "v", notifyTEError("v") calls onError("page").
		if (htmlUrl != null && htmlUrl.equals(teVideoUrl)) {
			callback.onError(teHtmlUrl);
		}
    }
    
    public void teStop() {
    	threads.execute(new Runnable() {
			@Override
			public void run() {
		    	if (!INIT_SUCCESS) {
					Log.d(TAG, "Failed to stop te");
					return;
				}
				
		    	Log.d(TAG, "stop...");
		    	stop();
		    	teHtmlUrl = "";
	    		teVideoUrl = "";
			}
    	});
    }
    
    public void teRelease() {
    	threads.execute(new Runnable() {
			@Override
			public void run() {
		    	if (!INIT_SUCCESS) {
					Log.d(TAG, "Failed to release te");
					return;
				}
				
		    	Log.d(TAG, "te release...");
		    	release();
		    	teHtmlUrl = "";
				teVideoUrl = "";
				
				// After this, getTEUrl uses the pass-through path until te_setup succeeds again.
				INIT_SUCCESS = false;
			}
    	});
    }
    
    //native方法
    private native int init(String rootdir, Context context, SeldanixTE te); 
    
    private native String getUrl(String url, String heads, int type, String cmd); 
    
    private native int stop();
    
    private native int release();
}
