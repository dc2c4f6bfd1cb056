/*
 * Keeps one downloaded resource file in step with a JSON descriptor on a server, storing the saved
 * file's path and md5 in SharedPreferences. updateResourceFromCloud fetches the descriptor on a
 * background thread. When the md5 is new, it starts an HttpDownload on the handler's thread,
 * checks the downloaded file and swaps it in. clearFileForFirstStartup creates a marker file named
 * from the app's version code and last update time. On the first run of a new install or update it
 * deletes the stored file and invalidates the saved md5.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.json.JSONObject;

public class ConfigurableResourceUpdate {
	
	private static String TAG = "ConfigurableResourceUpdate";
	private static String FILE_NAME = "filename";
	private static String MD5       = "md5";

    /**
     * Bound to the looper of the thread that creates this object; downloads are started on that
     * thread.
     */
    Handler mMainThreadHandler = new Handler();
	public void updateResourceFromCloud(final String url,final String target_file_dir,final SharedPreferences prefs){
	    new Thread(new Runnable() {
            @Override
            public void run() {
                // The descriptor is fetched six seconds after the call, on this worker thread.
                SystemClock.sleep(6000);
                String file_url;
                String md5;
                String target_file_path = null;
                int position;
                try {
                    // The descriptor must hold url and md5 strings. Bad JSON, a missing key or a
                    // failed fetch ends the update with only a log line.
                    String json_str = HttpCommunication.getFileStringFromServerNoCache(url);
                    Log.i(TAG,"updateResourceFromCloud:json str=" + json_str);
                    JSONObject jObj = new JSONObject(json_str);
                    file_url = jObj.getString("url");
                    md5 = jObj.getString("md5");
                    // The local name is the last path segment of the URL, appended directly to
                    // target_file_dir, so the directory needs its own trailing separator. Example:
                    // dir /data/res/ and a URL ending in /a/b.zip give /data/res/b.zip. A URL with
                    // no slash is used whole.
                    position = file_url.lastIndexOf('/');
                    target_file_path = target_file_dir + file_url.substring(position + 1);
                }catch (Exception e ){
                    Log.e(TAG, "xyz: updateResourceFromCloud json error,url=" + url);
                    return;
                }
                final String file_full_path = target_file_path;
                // Without prefs nothing is downloaded. A download starts only when no md5 is
                // stored or it differs, and the old file is deleted once the new one is verified.
                if(prefs != null){
                    final String old_filename = prefs.getString(FILE_NAME, null);
                    String old_md5 = prefs.getString(MD5, null);
                    if((old_md5 == null) || (old_md5.equals(md5) == false)) {
                        try {
                            // If the directory cannot be created, nothing is downloaded.
                            DiskIOUtils.createDir(target_file_dir);
                        } catch (Exception e) {
                            Log.e(TAG, "Create dir failed");
                            return;
                        }
                        
                        mMainThreadHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                new HttpDownload(file_url,file_full_path,false, new HttpDownload.StatusCallback() {
                                    @Override
                                    public void onProgress(double total) {
                                        Log.i(TAG,"file downloading");
                                    }
                                    
                                    @Override
                                    public void onDone() {
                                        Log.i(TAG,"file download done");
                                        // Only a file whose md5 matches the descriptor replaces
                                        // the old one. The old file is kept when its path is the
                                        // same, because deleting it would remove the new download.
                                        if(MathProxy.checkMd5sum(file_full_path, md5)){
                                            if(old_filename != null && !old_filename.equals(file_full_path)){
                                                DiskIOUtils.deleteFileOrDir(old_filename);
                                            }
                                            // Path and md5 are saved only after the check passes,
                                            // so a failed or corrupt download leaves the old md5
                                            // in place and the next call tries again.
                                            prefs.edit().putString(FILE_NAME, file_full_path).commit();
                                            prefs.edit().putString(MD5, md5).commit();
                                        } else {
                                            // A file that fails the check is deleted, and prefs
                                            // are left as they were.
                                            DiskIOUtils.deleteFileOrDir(file_full_path);
                                        }
                                    }
                                    
                                    @Override
                                    public void onError(int error_code) {
                                        Log.i(TAG,"file download error, error_code=" + error_code);
                                        // A partial file left by a failed download is removed.
                                        DiskIOUtils.deleteFileOrDir(file_full_path);
                                    }
                                });
                            }
                        });
                    }
                }
            }
	    }).start();
	}
	
    /**
     * Acts only when checkResourceTimestamp reports a marker that does not exist yet. It then
     * deletes the stored file and sets the md5 to a value that forces the next update to download
     * again. Finally it creates the marker, so later starts of the same build skip this step.
     */
    public static void clearFileForFirstStartup(Context ctx, String path,
                                         SharedPreferences prefs) {
        if (ctx == null || path == null || prefs == null) {
            Log.e(TAG, "clearFileForFirstStartup(): parameters is null");
            return ;
        }
	    String timestamp = checkResourceTimestamp(ctx,path);
	    if(timestamp != null){
	        DiskIOUtils.deleteFileOrDir(prefs.getString(FILE_NAME, null));
	        prefs.edit().putString(MD5, "RESET").commit();

	        try {
                File ts = new File(path,timestamp);
                ts.createNewFile();
            } catch (IOException e) {
                Log.e(TAG,"clearFileForFirstStartup(): Failed to write timestamp!");
            }
	    }
	}
	
	/**
	 * Returns the marker name when no marker for this build exists, and null otherwise. It also
	 * returns null when the directory cannot be made or the package info cannot be read. Example:
	 * versionCode 12 and lastUpdateTime 5000 give config_timestamp-12-5000.
	 */
	private static String checkResourceTimestamp(Context ctx, String path) {
		File f = new File(path);
		if (!f.exists()) {
			if (!f.mkdirs()) {
				Log.e(TAG, "Unable to create resources directory!");
				return  null;
			}
		}
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = SeldaNixPackageInfo.getSelfPackageInfo(ctx);
		} catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"checkResourceTimestamp(): NameNotFoundException");
			return null;
		}
		if (pkgInfo != null) {
			String timestamp = "config_timestamp-" + pkgInfo.versionCode
					+ "-" + pkgInfo.lastUpdateTime;
			// Only files with the marker prefix are considered.
			String[] ts_files = f.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith("config_timestamp-");
				}
			});
			boolean clear = true;
			// Each non-matching marker is deleted as the loop reaches it, and the loop stops at
			// the matching one, so markers listed after the match stay.
			for (int i = 0; i < ts_files.length; i++) {
				if (timestamp.equals(ts_files[i])) {
					clear = false;
					break;
				} else {
					DiskIOUtils.deleteFileOrDir(path + "/" + ts_files[i]);
				}
			}

			return clear ? timestamp : null;
		} else {
            Log.e(TAG,"checkResourceTimestamp(): getPackageInfo error");
			return  null;
		}
	}
}
