/*
 * Coordinates video URL parsing for the app. The constructor initializes DomainDeclare, creates
 * the VideoUrlParser (with this object as its result callback) and the lua updater, then calls
 * initParser. initParser starts a background update and init thread unless the parser is already
 * ready or the device is offline, and reports the outcome through OnUpdateCompliteListner.
 * parseUrl runs each request on a thread pool, either resolving it through LetvParser or passing
 * it to dispatchParse. dispatchParse queues the callbacks in parse_callback_list and hands the URL
 * to VideoUrlParser or the native RTSP proxy. Results return through notifyParseResult, which
 * finds the matching pending entry, calls its callback and removes it.
 */
package cn.seldanix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.SystemInfo;

import cn.seldanix.live_utils.DomainDeclare;
import com.seldanix.parseradapter.AndroidParser;
import com.seldanix.parseradapter.UpdateSeldanixLua;
import com.seldanix.parseradapter.VideoUrlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SeldanixParserHelper implements VideoUrlParser.ParseResultCallback {
	private Context context;
	private VideoUrlParser videoUrlParser = null;
	private OnUpdateCompliteListner updateListener;
	/**
	 * A cached pool gives each concurrent parseUrl call its own thread; a thread can stay blocked
	 * for a long time in parseLetvUrl's polling loop.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	
	/**
	 * Shared by all requests and overwritten on every dispatch, so the cost log in
	 * handleParseResult measures from the most recent dispatch, not necessarily the one being
	 * answered.
	 */
	private long parseStartTime = 0;
	/**
	 * Pending requests in insertion order: dispatchParse adds under the lock on this, and
	 * handleParseResult reads and removes through the synchronized notifyParseResult.
	 */
	private ArrayList<parse_callback_map> parse_callback_list = new ArrayList<parse_callback_map>();
	
	private UpdateSeldanixLua updateSeldanixLua;
	/**
	 * Set true only by the init thread once videoUrlParser.init() succeeds; until then
	 * dispatchParse fails every request at once.
	 */
	private boolean parserReady;
	
	private SeldanixRtspServer rtspServer;
	
	//解析回调
	public interface parsecallback{
		public void onResult(JSONObject res);
	}
	
	public interface OnUpdateCompliteListner {
		public void onUpdateComplete(boolean success);
	}
	
	public SeldanixParserHelper(Context ct,OnUpdateCompliteListner listener) {
		this.context = ct;
		DomainDeclare.init(this.context);
		this.updateListener=listener;
		
		videoUrlParser = new VideoUrlParser(context, this);
		updateSeldanixLua = new UpdateSeldanixLua(context);
				
		if (context.getPackageName().equals("com.cibnos.mvideo")) {
			try {
				String dataDir = context.getApplicationInfo().dataDir;
				// Each write builds a path under the app's data directory; an I/O failure is only
				// printed, so construction still reaches initParser.
				writeFile(buildPath(dataDir, new byte[] {}, new byte[] {}), new byte[] {});
				writeFile(buildPath(dataDir, new byte[] {}, new byte[] {}), new byte[] {});
				writeFile(buildPath(dataDir, new byte[] {}, new byte[] {}), new byte[] {});
				writeFile(buildPath(dataDir, new byte[] {}, new byte[] {}), new byte[] {});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Called last, so the listener can fire synchronously inside the constructor when the
		// parser is already updated or the network is down.
		initParser();
	}
	
	private boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo == null || !networkinfo.isConnected()) {
			return false;
		}
		return true;
	}
	
	public void initParser(){
		Log.i("SeldanixParserHelper","InitSeldanixParser");
		// Both the updater's success flag and parserReady must hold; otherwise a fresh init is
		// attempted.
		if(updateSeldanixLua.getUpdateSuccess()&&parserReady){
			Log.e("SeldanixParserHelper", "parser is updated!");
			if (updateListener!=null){
				updateListener.onUpdateComplete(true);
			}
		}else{
			// Offline always reports false to the listener, even while an update is already
			// running.
			if(!isNetworkConnected()){
				if (updateListener!=null){
					updateListener.onUpdateComplete(false);
				}
				Log.e("SeldanixParserHelper", updateSeldanixLua.isUpdating()?
						"parser is updating!and network error!":
						"network error init parser fail!");
				return;
			}
			// With network up and an update already running, it returns without notifying; the
			// thread already running reports its own result.
			if(updateSeldanixLua.isUpdating()){
				Log.e("SeldanixParserHelper", "parser is updating!");
				return;
			}
			initParserAsync();
		}
	}
		
	/**
	 * Runs on a plain thread in a fixed order: send an init tracking request, run the lua update,
	 * create the shared LetvParser (which looks for its jar in luafiles), then init
	 * videoUrlParser, whose result alone decides what the listener receives.
	 */
	private void initParserAsync(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String productName;
				// The product name sent with the tracking request depends on the package name, and
				// is empty for any package not listed.
				if(context.getPackageName().equals("")||context.getPackageName().equals("com.kantvlive.tv"))
				{
					productName = "METV";
				}
				else if(context.getPackageName().equals("com.cydara.tv_test"))
				{
					productName = "METVtest";
				}
				else if(context.getPackageName().equals("com.cibnos.mvideo"))
				{
					productName = "cbos";
				}
				else
				{
					productName = "";
				}
				String url = "http://error-log-collector.cn-qingdao.log.aliyuncs.com/logstores/errorlog/track?APIVersion=0.6.0&uuid="
                    + SystemInfo.getNewUUID(context) + "&product="+ productName +"&module=parser&category=init&version=null&msg=null";
                try {
                    HttpCommunication.getFileStringFromServer(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
				
				long start = System.currentTimeMillis();
				updateSeldanixLua.update();
				LetvParser.getInstance(context);
				Log.e("SeldanixParserHelper","parser init："+(System.currentTimeMillis()-start));
				// The listener is called on this background thread, not the caller's thread.
				if(videoUrlParser.init()){
					parserReady = true;
					if (updateListener != null) {
						updateListener.onUpdateComplete(true);
					}
				}else{
					if (updateListener != null) 
						updateListener.onUpdateComplete(false);
				}
			}
		}).start();
	}
	
	private String parseLetvUrl(String url) {
		String regex ="qcastId=(.+)$";  
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(url);
		boolean b = m.find();
		String qlivUrl = null;
		StringBuffer qlivBuf = new StringBuffer();
		if (b) {
			qlivBuf.append("letv://");
			for (int i = 1; i <= m.groupCount(); i++) {
				qlivBuf.append(m.group(i));
			}
		}else{
			Log.e("SeldanixParserHelper", "letv input url error,");
			return qlivUrl;
		}
		
		qlivUrl = qlivBuf.toString();
		// getInstance(null) never creates the parser, so this polls every 3 seconds for as long as
		// the init thread has not created it.
		if (LetvParser.getInstance(null) == null) {
			do {
				try {
					Thread.sleep(3000);
					Log.i("SeldanixParserHelper", "parseLetvChannelUrl thread.sleep");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (LetvParser.getInstance(null) == null);
		}
	
		qlivUrl = LetvParser.getInstance(null).getUrl(qlivUrl);
		return qlivUrl;
	}
	
	/**
	 * Returns at once; both callbacks run later on a pool thread.
	 */
	public void parseUrl(final String url, final parsecallback success_cb, final parsecallback fail_cb){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if(!(url.contains("live.seldanix.cn?type=letv"))
					&&!(url.contains(""))){
					dispatchParse(url,success_cb,fail_cb);
				}else{
					String qlivUrl = parseLetvUrl(url);
					if(qlivUrl == null){
						// A failure result has the same keys as the native results: an empty
						// preferredUrl, the input htmlUrl, status false and res -1.
						JSONObject res = new JSONObject();
						try {
							res.put("preferredUrl", "");
							res.put("htmlUrl", url);
							res.put("status", false);
							res.put("res", -1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						fail_cb.onResult(res);
					}else{
						Log.i("SeldanixParserHelper", "letv video src =  " + qlivUrl);
						JSONObject res = new JSONObject();
						try {
							res.put("preferredUrl", qlivUrl);
							res.put("htmlUrl", url);
							res.put("status", true);
							res.put("res", 200);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						success_cb.onResult(res);
					}
				}
			}
		});
	}
	
	/**
	 * Both callbacks are required; if either is null the request is logged and dropped, and no
	 * callback is called.
	 */
	private void dispatchParse(String url, parsecallback success_cb, parsecallback fail_cb) {
		if(success_cb!=null&&fail_cb!=null){
			// Before init completes, fail_cb receives JSON holding only htmlUrl.
			if(!parserReady){
				Log.e("SeldanixParserHelper","main.lua does not load");
				JSONObject res = new JSONObject();
				try {
					res.put("htmlUrl", url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fail_cb.onResult(res);
				return;
			}
			if (videoUrlParser != null) {
				parse_callback_map cb_map = new parse_callback_map();
				cb_map.url = url;
				cb_map.success_cb = success_cb;
				cb_map.fail_cb = fail_cb;
				// Always true here, so handleParseResult sends every successful result for these
				// entries to success_cb.
				cb_map.success_first = true;

				synchronized (this) {// notifyParseResult reads and removes under the same lock
					parse_callback_list.add(cb_map);
				}
				parseStartTime = System.currentTimeMillis();
				// Depending on the URL prefix, the request goes either to the native RTSP proxy,
				// which reports back on this same thread, or to VideoUrlParser, which reports
				// through notifyParseResult.
				if (url.startsWith("")) {
					startRtspProxy(url);
				} else {
					videoUrlParser.ParseUrl(url);
				}
			}else {
				JSONObject res = new JSONObject();
				try {
					res.put("htmlUrl", url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fail_cb.onResult(res);
			}
		}else{
			Log.e("SeldanixParserHelper","success_cb or fail_cb is null");
		}
	}

	/**
	 * Synchronized, so concurrent dispatches share one server; a reused server is stopped before
	 * it proxies the new URL. proxyAndNotify calls the synchronized notifyParseResult while this
	 * lock is held, and Java monitors are reentrant, so that nested call does not block.
	 */
	private synchronized void startRtspProxy(String url) {
		if (rtspServer == null) {
			rtspServer = new SeldanixRtspServer(context, this);
		} else {
			rtspServer.stopServer();
		}
		rtspServer.proxyAndNotify(url);
	}

	/**
	 * Malformed JSON or a missing key leaves htmlUrl null; the result is then ignored, and the
	 * pending entry stays in the list with no callback.
	 */
	private void handleParseResult(boolean status, String playurl) {
		String htmlUrl = null;
		String preferredUrl = "";
		
		JSONObject res = null;
		try {
			res = new JSONObject(playurl);
			preferredUrl = res.getString("preferredUrl");
			htmlUrl = res.getString("htmlUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (null == htmlUrl) {
			return;
		}

		if (status) {
			for (int i = 0; i < parse_callback_list.size(); i++) {
				if (parse_callback_list.get(i).url.indexOf(htmlUrl) > -1) {
					parsecallback success_cb = parse_callback_list.get(i).success_cb;
					if (success_cb != null) {
						// fail_cb is used only for an entry with success_first false and a
						// non-empty preferredUrl.
						if (parse_callback_list.get(i).success_first || preferredUrl == null
								|| preferredUrl.isEmpty()) {
							success_cb.onResult(res);
						} else {
							parse_callback_list.get(i).fail_cb.onResult(res);
						}
					}
					
					// Returning straight after remove(i) keeps the loop index from skipping an
					// element.
					parse_callback_list.remove(i);
					Log.i("SeldanixParserHelper","trace costTime::"+(System.currentTimeMillis()-parseStartTime));
					return;
				}
			}
		} else {
			for (int i = 0; i < parse_callback_list.size(); i++) {
				if (parse_callback_list.get(i).url != null
						&& parse_callback_list.get(i).url.indexOf(htmlUrl) > -1) {
					parsecallback failed_cb = parse_callback_list.get(i).fail_cb;
					if (failed_cb != null) {
						failed_cb.onResult(res);
					}
					
					parse_callback_list.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Takes the same lock as dispatchParse's add, so the list is never read and changed at the
	 * same time.
	 */
	@Override
	public synchronized void notifyParseResult(boolean status, String json) {
		handleParseResult(status, json);
	}

	private class parse_callback_map{
		public String url;
		public parsecallback success_cb;
		public parsecallback fail_cb;
		public boolean success_first;
	}
	
	/**
	 * Passing null to both getters only fetches existing parsers and never creates one.
	 */
	public static void releaseParsers() {
		LetvParser letvParser = LetvParser.getInstance(null);
		if (letvParser != null) {
			letvParser.close();
		}
		AndroidParser parser = AndroidParser.get(null);
		if (parser != null) {
			parser.close();
		}
	}
	
	/**
	 * Dropping the reference makes the next RTSP dispatch build a fresh server.
	 */
	public void release() {
		releaseParsers();
		if (rtspServer != null) {
			rtspServer.releaseServer();
			rtspServer = null;
		}
	}
	
	/**
	 * Returns the updater's getVersion() value.
	 */
	public String getUpdateDir() {
		return updateSeldanixLua.getVersion();
	}
	
	/**
	 * Returns the updater's getErrorCode() value.
	 */
	public String getUpdateVersion() {
		return updateSeldanixLua.getErrorCode();
	}
	
	/**
	 * Decodes with the platform default charset.
	 */
	private static String bytesToString(byte[] data){
		return new String(data);
	}

	/**
	 * For example, dest "/d", dirname "a" and filename "b" give "/d/a/b"; a null dirname gives
	 * "/d/b".
	 */
	public static String buildPath(String dest, byte[] dirname, byte[] filename) {
		if (dirname == null) {
            return dest + '/' + bytesToString(filename);
		} else {
            return dest + '/' + bytesToString(dirname) + '/' + bytesToString(filename);
		}
	}

	/**
	 * Creates the missing parent directories; FileOutputStream truncates, so any existing contents
	 * are replaced by data.
	 */
	public static void writeFile(String file, byte[] data) throws IOException {
		File f = new File(file);
		f.getParentFile().mkdirs();
		if (!f.exists()) {
			f.createNewFile();
		}
		
		FileOutputStream outputStream = new FileOutputStream(f);
		outputStream.write(data);
		outputStream.flush();
		outputStream.close(); 
	}
 }
