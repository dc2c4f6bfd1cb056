/*
 * Blocking and threaded HTTP helpers built on HttpURLConnection, plus a retrying file fetch
 * through HttpCommunication. httpGetWithHeaders and httpGet block the caller and throw
 * IOException. httpPost and fetchFileString each run on a new thread and post their results
 * through mainHandler, so their callbacks run on the main looper. readStream serves both paths and
 * decodes the whole body as UTF-8, optionally through gzip.
 */
package cn.seldanix.live_utils;

import android.os.Handler;
import android.os.Looper;

import cn.seldanix.process_utils.HttpCommunication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class SuperHttpUtil {
	/**
	 * Bound to the main Looper, so anything posted here runs on the UI thread whichever thread
	 * posts it; HttpGetThread posts through it too.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 以get方式，请求服务器，并返回服务器响应字符串
	 *
	 * @param headers
	 *            http请求头参数
	 * @param urlString
	 *            请求地址
	 * @param isGunzip
	 *            是否需要解压gzip数据（在服务器传输经过gzip压缩的数据时设置为true）
	 * @param useCaches
	 *            是否使用缓存
	 * */
	public static String httpGetWithHeaders(Map<String, String> headers, String urlString, boolean isGunzip, boolean useCaches)
			throws IOException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urlString)
					.openConnection();
			connection.setRequestMethod("GET");
			// Both timeouts are 10 s, whereas httpPost sets only the connect timeout.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setUseCaches(useCaches);
			connection.setRequestProperty("Charset", "utf-8");
			// Caller headers are applied after the defaults, so a "Charset" key in the map
			// replaces the default value.
			if (headers != null) {
				Set<String> keys = headers.keySet();
				for (String key : keys) {
					connection.setRequestProperty(key, headers.get(key));
				}
			}
			// Any status other than 200, including other 2xx codes, becomes an IOException that
			// carries the code.
			if (connection.getResponseCode() != 200) {
				throw new IOException("ResponseCode:"
						+ connection.getResponseCode());
			}
			InputStream inputStream = connection.getInputStream();
			String response = readStream(inputStream, isGunzip);
			connection.disconnect();
			return response;
		} catch (IOException e) {
			if (connection != null) {
				connection.disconnect();
			}
			throw e;
		}
	}

	/**
	 * 以get方式，请求服务器，并返回服务器响应字符串
	 *
	 * @param urlString
	 *            请求地址
	 * @param isGunzip
	 *            是否需要解压gzip数据（在服务器传输经过gzip压缩的数据时设置为true）
	 * @param useCaches
	 *            是否使用缓存
	 * */
	public static String httpGet(String urlString, boolean isGunzip, boolean useCaches)
			throws IOException {
		return httpGetWithHeaders(null, urlString, isGunzip, useCaches);
	}

	/**
	 * 以Post方式，请求服务器，服务器响应字符串通过回调返回
	 *
	 * @param dataStr
	 *            post数据字符串
	 * @param urlString
	 *            请求地址
	 * @param callback
	 *            请求结果回调接口
	 * */
	public static void httpPost(final String dataStr, final String urlString,
						 final HttpCallBack callback) {
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream inputStream = null;
				OutputStream outputStream = null;
				try {
					connection = (HttpURLConnection) new URL(urlString)
							.openConnection();
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(10000);
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches(false);
					connection.setRequestProperty("Charset", "utf-8");
					connection.connect();
					outputStream = connection.getOutputStream();
					// getBytes() uses the platform default charset, which on Android is UTF-8.
					outputStream.write(dataStr.getBytes());
					outputStream.flush();
					// A non-200 status throws a plain Exception, which the catch below hands to
					// onError.
					if (connection.getResponseCode() != 200) {
						throw new Exception("ResponseCode:"
								+ connection.getResponseCode());
					}
					inputStream = connection.getInputStream();
					final String result = readStream(inputStream, false);
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							callback.onSuccess(result);
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							callback.onError(e);
						}
					});
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					try {
						if (inputStream != null) {
							inputStream.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// onComplete is posted after cleanup, so it always follows onSuccess or
					// onError.
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							callback.onComplete();
						}
					});
				}

			}
		}.start();
	}

	/**
	 * 读取输入流为字符串
	 */
	public static String readStream(InputStream is, boolean isGunzip) throws IOException {
		InputStream inputStream = null;
		// GZIPInputStream reads the gzip header in its constructor, so a body that is not gzip
		// fails here with an IOException.
		if (isGunzip) {
			inputStream = new GZIPInputStream(is);
		} else {
			inputStream = is;
		}
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length = -1;
		// Copies the body in 1024-byte chunks until read returns -1, holding the whole body in
		// memory.
		while ((length = inputStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, length);
		}
		outStream.flush();
		outStream.close();
		byte[] data = outStream.toByteArray();
		// The caller's stream is not closed here; httpPost closes it in its finally block.
		String result = new String(data, "UTF-8");
		return result;
	}

	public static boolean fetchFileString(final String path,final int retryCount,final boolean canCache, final AjaxCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				// Up to retryCount attempts, with no delay between them, stopping at the first
				// non-null result; a retryCount of 0 or less makes no attempt and delivers
				// onFailure("error").
				for(int i=0;i<retryCount;i++)
				{
					if (canCache)
					{
						try {
							result = HttpCommunication.getFileStringFromServer(path);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else
					{
						try {
							result = HttpCommunication.getFileStringFromServerNoCache(path);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(result != null) break;
				}
				final String finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if(finalResult == null) {
							callback.onFailure("error");
						} else {
							callback.onSuccess(finalResult);
						}
					}
				});

			}
		}).start();
		// Always returns true; the fetch result arrives only through callback.
		return true;
	}


	/**
	 * For httpPost and HttpGetThread, onComplete is posted after onSuccess or onError.
	 */
	public interface HttpCallBack {
		void onSuccess(String result);
		void onError(Exception e);
		void onComplete();
	}

	public interface AjaxCallBack {
		void onSuccess(String s);
		void onFailure(String s);
	}
}
