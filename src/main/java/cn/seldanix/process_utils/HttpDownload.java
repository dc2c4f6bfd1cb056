/*
 * Downloads a URL into a file on a background thread that starts as soon as an HttpDownload is
 * constructed, and reports progress, completion or failure through StatusCallback. The callbacks
 * are posted to a Handler, either one passed in or one created on the constructing thread, so they
 * run on that handler's thread and not on the download thread. The caller can set a stop flag with
 * stopDownload, which the copy loop checks before each read. The caller can also block in
 * waitForDone until the worker marks itself finished, then read the final REASON code.
 */
package cn.seldanix.process_utils;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownload {
	
	private static String TAG = "HttpDownload";
	
	public static final int REASON_no_error               = 0;
	public static final int REASON_unknown                = 11;
	public static final int REASON_user_cancel            = 10;
	public static final int REASON_net_issue              = 12;
	public static final int REASON_response_status_error  = 13;
	public static final int REASON_file_length_zero       = 14;
	public static final int REASON_io_failed              = 16;
	
	//for error and percentage of downloading return 
	public interface StatusCallback {
		/**
		 * percent is a fraction of the Content-Length, where 1.0 means complete, not a value out
		 * of 100.
		 */
		void onProgress(double percent);
		/**
		 * reason is one of the REASON codes, including REASON_user_cancel after stopDownload.
		 */
		void onError(int reason);
		void onDone();
	}
	
	/**
	 * Written by the worker thread through reportFatalError and returned by waitForDone; it stays
	 * REASON_no_error after a normal finish.
	 */
	int mErrorStatus = REASON_no_error;
	StatusCallback mStatusCallback = null;
	String mDownloadFullpath = null;
	Handler mMainThreadHandler = null;
	/**
	 * Set by stopDownload from another thread and polled by the copy loop before each read.
	 */
	boolean mStopDownloading = false;
	/**
	 * Set by the worker once its try/catch has finished, whichever branch ran; waitForDone polls
	 * it.
	 */
	boolean mDownloadExcuted = false;
	
	public HttpDownload(String url, String save_full_path, StatusCallback cb) {
		
		// Without a no_cache argument, no_cache is true, so the If-Modified-Since header is not
		// added.
		init(url, save_full_path, true, cb, null);
	}
	
	public HttpDownload(String url, String save_full_path, StatusCallback cb, Handler handler) {
		
		init(url, save_full_path, true, cb, handler);
	}
	
	public HttpDownload(String url, String save_full_path, boolean no_cache, StatusCallback cb) {
		
		init(url, save_full_path, no_cache, cb, null);
	}	
	
	public HttpDownload(String url, String save_full_path, boolean no_cache, StatusCallback cb, Handler handler) {
		
		init(url, save_full_path, no_cache, cb, handler);
	}
	
	private void init(final String url, final String save_full_path, final boolean no_cache, 
			          StatusCallback cb, Handler handler) {
		
		mDownloadFullpath = save_full_path;
		mStatusCallback = cb;
		
		try {
			
			// new Handler() binds to the calling thread's Looper and throws if that thread has
			// none; the catch then leaves mMainThreadHandler null, and every report is skipped.
			if(handler == null) {

				mMainThreadHandler = new Handler();
			}
			else {
				
				mMainThreadHandler = handler;
			}
		}
		catch (Exception e) {
			
			Log.w(TAG, "HttpDownload(): create looper failed");
		}
		
		Log.i(TAG, "HttpDownload(): url=" + url + " save_full_path=" + save_full_path);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				HttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				if (!no_cache) {
					httpGet.setHeader("If-Modified-Since", "0");
				}
				// Starts as REASON_unknown, so a RuntimeException thrown before any code is set
				// reports 11.
				int error_status = REASON_unknown;
				
				Log.i(TAG, "HttpDownload(): downloading url=" + url + " save_full_path=" + save_full_path);
				try {

					final int BUFFER_SIZE = 2048;
					long count = 0;

					double percent = 0.0D;
					double last_percent = 0.0D;
					// For example, with a length of 1,000,000 a new report needs at least 2,000
					// more bytes since the last one, so nearly every full 2048-byte read posts an
					// update.
					final double DELTA_VALVE = 0.002D; // progress is reported at most once per 0.2%
					
					// remove any existing file before downloading
					DiskIOUtils.deleteFileOrDir(mDownloadFullpath);

					HttpResponse response = client.execute(httpGet);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					Log.i(TAG, "downloadThread: download length=" + length);

					if (response.getStatusLine().getStatusCode() != 200) {

						Log.e(TAG, "downloadThread: response failed ResponseCode=" + response.getStatusLine().getStatusCode());
						error_status = REASON_response_status_error;
						throw new RuntimeException("server no response!");
					}

					if (length <= 0) {

						error_status = REASON_file_length_zero;
						throw new RuntimeException("file is incorrect!");
					}

					InputStream isStream = entity.getContent();

					if (isStream == null) {

						error_status = REASON_io_failed;
						throw new RuntimeException("isStream is null");
					}
					FileOutputStream fileOutputStream = null;

					File file = new File(mDownloadFullpath);

					fileOutputStream = new FileOutputStream(file);
					
					byte buf[] = new byte[BUFFER_SIZE];

					// Posts 0.0 before the first read, so the callback gets a start value even for
					// a download that ends at once.
					reportDownloadProgress(0.0D);
					
					do {
						
						// Checked only between reads, so a stop takes effect after the current
						// blocking read returns.
						if(mStopDownloading) {
							
							break;
						}

						int numread = isStream.read(buf);

						if (numread <= 0) {
							break;
						} else {
							Log.i(TAG, "count=" + count);

							count += numread;

							// write the packet to the file
							fileOutputStream.write(buf, 0, numread);
						
							percent = (double)count / length;

							if (percent - last_percent >= DELTA_VALVE) {
								
								reportDownloadProgress(percent);
								last_percent = percent;
							}

						}

					} while (true);
					
					Log.i(TAG, "out of loop");

					//send either finished or user canceled notification
					if(mStopDownloading) {
						    
						// A stop leaves the partly written file in place and reports
						// REASON_user_cancel (10) instead of onDone.
						reportFatalError(REASON_user_cancel);						
					}
					else {
						reportFinished();
					}
					
		            ClientConnectionManager connectionManager = client.getConnectionManager();
		            connectionManager.closeExpiredConnections();
		            connectionManager.shutdown();

					isStream.close();
					Log.i(TAG, " input stream closed");

					fileOutputStream.close();
					Log.i(TAG, " fileOutputStream closed");

				} catch (ClientProtocolException e) {

					Log.e(TAG, "downloadThread: ClientProtocolException");
					reportFatalError(REASON_net_issue);
				} catch (IOException e) {

					Log.e(TAG, "downloadThread: IOException");
					reportFatalError(REASON_io_failed);
				} catch (RuntimeException e) {

					Log.e(TAG, "downloadThread: RuntimeException");
					reportFatalError(error_status);
				} catch (Exception e) {

					Log.e(TAG, "downloadThread: common Exception");
					reportFatalError(REASON_unknown);
				} finally {

					Log.i(TAG, "downloadThread: close connection");

				}

				// Also reached after a caught exception, and reportFatalError has already stored
				// the code, so waitForDone returns the final status.
				mDownloadExcuted = true;
			}
			
		});
		
		thread.start();
	}
	
	//wait for finish, and return current status
	public int waitForDone() {
		
		// Polls every 200 ms. If this is called on the thread the handler posts to, the queued
		// callbacks run only after it returns.
		while(true) {
			
			if(mDownloadExcuted) {
				
				break;
			}
			
			SystemClock.sleep(200);
		}
		
		return mErrorStatus;
	}
	
	public void stopDownload() {
		
		mStopDownloading = true;
	}
	
	private void reportDownloadProgress(final double percent) {
		
		if (mStatusCallback != null && mMainThreadHandler != null) {
			
			mMainThreadHandler.post(new Runnable() {

				public void run() {
					
					Log.i(TAG, "reportDownloadProgress(): persent=" + percent);
					mStatusCallback.onProgress(percent);
				}
			});
		}
	}

	private void reportFinished() {
		
		if (mStatusCallback != null && mMainThreadHandler != null) {
			
			mMainThreadHandler.post(new Runnable() {

				public void run() {

					mStatusCallback.onDone();
				}
			});
		}
	}
	
	private void reportFatalError(final int reason) {
		
		// Stored before posting, so waitForDone sees the code even when there is no callback or
		// handler.
		mErrorStatus = reason;
		
		if(mStatusCallback != null && mMainThreadHandler != null) {
			
			mMainThreadHandler.post(new Runnable(){

				public void run() {
					
					mStatusCallback.onError(reason);
				}
			});
		}
	}

}
