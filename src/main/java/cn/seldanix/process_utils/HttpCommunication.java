/*
 * Fetches text and files over HTTP with the Apache client on Android. The two GET text methods
 * clean the URL with stripUrl, set a 3 s connect timeout and a 5 s read timeout, accept status 200
 * or 304 and read the body line by line as UTF-8. getStringFromPost form-encodes its parameters
 * and returns null when the request fails. SyncDownloadFile streams a GET body into a file and
 * returns one of the REASON codes. Each call builds its own DefaultHttpClient, so calls share no
 * state.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpCommunication {

	private static String TAG = "HttpCommunication";
	
	/**
	 * Result codes returned by SyncDownloadFile; zero means the file was written, and each other
	 * value names the stage that failed.
	 */
	public static final int REASON_no_error               = 0;
	public static final int REASON_unknown                = 11;
	public static final int REASON_net_issue              = 12;
	public static final int REASON_response_status_error  = 13;
	public static final int REASON_file_length_zero       = 14;
	public static final int REASON_io_failed              = 16;	
    /**
     * Get file string data from server by request url
     * @param url server address
     * @return the response text, or null if the status is neither 200 nor 304
     */

    public static String getFileStringFromServer(String url){
    	
        // Repeated slashes in the path are collapsed before the request is built.
        String serverPath = stripUrl(url);
        
    	Log.i(TAG, "getFileStringFromServer(): serverPath="+serverPath);
        StringBuilder builder = new StringBuilder();

        HttpClient client = new DefaultHttpClient();
        
        HttpParams httpParams = client.getParams();
        // The read timeout of 5000 ms applies to each wait for data, not to the whole transfer.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
		
        HttpGet httpGet = new HttpGet(serverPath);
        
        try {
            HttpResponse response = client.execute(httpGet);
            
            int statuscode = response.getStatusLine().getStatusCode();
            Log.i(TAG, "getFileStringFromServer(): statuscode="+statuscode);
            
		    // A 304 is handled like a 200: any entity that comes with it is read, and with no
		    // entity the method returns an empty string rather than null.
		    if (statuscode == 200 || statuscode == 304) {
		    	
		        HttpEntity entity = response.getEntity();
                if(entity != null){
                	// Each line gets a newline appended, so CRLF endings become LF and a final
                	// newline is always present; for example "a\r\nb" comes back as "a\nb\n".
                	final BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8* 1024 );
                	String line = null;
                	while (( line = reader.readLine())!= null){
                		builder.append(line + "\n");
                	}
                	
                	// The reader is closed on a separate thread, so the method returns without
                	// waiting for the close, and a close failure is only logged.
                	new Thread(new Runnable() {
						public void run() {
			                try {                    // Close the Reader
			                	reader.close();
							} catch (IOException e) {
			                	Log.e(TAG, "getFileStringFromServer(): close reader failed");
							}
			                
						}
                	}).start();
                }
		    } 
		    else {
                return null;                
		    }
		} 
        catch (IOException e) {
            // Rethrows the IOException unchanged even though the method declares no checked
            // exception, so callers can only catch it as Exception or Throwable.
            throw HttpCommunication.<RuntimeException>sneakyThrow(e);
        } 
        
        return builder.toString();
    }
    
    /**
     * Get file string data from server by request url
     * @param url server address
     * @return the response text, or null if the status is neither 200 nor 304
     */
    public static String getFileStringFromServerNoCache(String url){
       
        String serverPath = stripUrl(url);
    	
    	Log.i(TAG, "getFileStringFromServerNoCache(): serverPath="+serverPath);
        StringBuilder builder = new StringBuilder();

        HttpClient client = new DefaultHttpClient();
        
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);        
        
        HttpGet httpGet = new HttpGet(serverPath);
		// The only difference from getFileStringFromServer is this If-Modified-Since header with
		// the value "0"; the 304 handling and reading are the same.
		httpGet.setHeader("If-Modified-Since", "0");
        try {
            HttpResponse response = client.execute(httpGet);
            
            int statuscode = response.getStatusLine().getStatusCode();
            Log.i(TAG, "getFileStringFromServerNoCache(): statuscode="+statuscode);
            
		    if (statuscode == 200 || statuscode == 304) {
		    	
		        HttpEntity entity = response.getEntity();
                if(entity != null){
                	final BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8* 1024 );
                	String line = null;
                	while (( line = reader.readLine())!= null){
                		builder.append(line + "\n");
                	}
                	
                	new Thread(new Runnable() {
						public void run() {
			                try {                    // Close the Reader
			                	reader.close();
							} catch (IOException e) {
			                	Log.e(TAG, "getFileStringFromServer(): close reader failed");
							}
			                
						}
                	}).start();
                }
		    } 
		    else {
                return null;                
		    }
		} 
        catch (IOException e) {
            throw HttpCommunication.<RuntimeException>sneakyThrow(e);
        } 
        
        return builder.toString();
    }



    
    //fill url with post request data
    public static String getStringFromPost(String url, List<NameValuePair> param){
    	
    	
        // The url is used as given, without stripUrl. Parameters are URL-encoded as UTF-8 into the
        // body, and if that fails null is returned before any request is made.
        HttpPost httpPost = new HttpPost(url);
        
        try {
			httpPost.setEntity(new UrlEncodedFormEntity(param,"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
        	Log.e(TAG, "getStringFromPost(): UnsupportedEncodingException");
			return null;
		}  
    	
    	StringBuilder builder = new StringBuilder();
    	
    	// This client gets no timeouts, unlike the GET methods, and the response status is never
    	// checked, so any body the server sends is returned.
    	HttpClient client = new DefaultHttpClient();      
        HttpResponse response;
		try {
			// Failures while sending the request return null, but failures while reading the body
			// below are only printed, and the text read so far is returned.
			response = client.execute(httpPost);
		} catch (ClientProtocolException e) {
        	Log.e(TAG, "getStringFromPost(): ClientProtocolException");
			return null;
		} catch (IOException e) {
        	Log.e(TAG, "getStringFromPost(): IOException");
			return null;
		}  
        
        // With no entity the result is an empty string, not null.
        HttpEntity entity = response.getEntity();
        if(entity != null){       
               BufferedReader reader;
			try {
				reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8* 1024 );
                String line = null;
                while (( line = reader.readLine())!= null){
                	builder.append(line + "\n");
                }
                
            	new Thread(new Runnable() {
					public void run() {
		                try {                    // Close the Reader
		                	reader.close();
						} catch (IOException e) {
		                	Log.e(TAG, "getFileStringFromServer(): close reader failed");
						}
		                
					}
            	}).start();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
   		   	
        }
        return builder.toString();
    }
	
    /**
     * Downloads url into save_full_path on the calling thread and returns a REASON code. The
     * If-Modified-Since "0" header is added only when no_cache is false. deleteFileOrDir runs on
     * the path before the request is sent, even if the download then fails.
     */
    public static int SyncDownloadFile(String url, String save_full_path, boolean no_cache) {
    	
    	ClientConnectionManager connectionManager;
    	long count = 0;
    	int error_status = REASON_no_error;
    	HttpClient client = new DefaultHttpClient();
    	
    	HttpGet httpGet = new HttpGet(url);
    	if(!no_cache){
    		httpGet.setHeader("If-Modified-Since", "0");
    	}
		Log.i(TAG, "HttpDownload(): downloading url=" + url + " save_full_path=" + save_full_path);
		
		try {
    		final int BUFFER_SIZE = 2048;
			
    		// remove any existing file before downloading
    		DiskIOUtils.deleteFileOrDir(save_full_path);
    		
    		HttpResponse response = client.execute(httpGet);    		
    		HttpEntity entity = response.getEntity();
    		// getContentLength is negative when the length is unknown, so a response without
    		// Content-Length fails with REASON_file_length_zero even if it carries data. The
    		// status check comes first, so a non-200 status takes priority.
    		long length = entity.getContentLength();
    		
    		Log.i(TAG, "downloadThread: download length=" + length);

    		if(response.getStatusLine().getStatusCode() != 200) {

    			Log.e(TAG, "downloadThread: response failed ResponseCode=" + response.getStatusLine().getStatusCode());
    			error_status = REASON_response_status_error;
    			throw new RuntimeException("server no response!");
    		}

    		if(length <= 0) {

    			error_status = REASON_file_length_zero;
    			throw new RuntimeException("file is incorrect!");
    		}
    		
    		InputStream isStream = entity.getContent();
    		
    		if(isStream == null) {
    			
    			error_status = REASON_io_failed;    			
    			throw new RuntimeException("isStream is null");
    		}
    		FileOutputStream fileOutputStream = null;

    		File file = new File(save_full_path);

    		fileOutputStream = new FileOutputStream(file);
 
    		byte buf[] = new byte[BUFFER_SIZE];
    		// Copies in 2048-byte chunks until read returns -1; a zero-byte read also ends the
    		// loop.
    		do {
    			int numread = isStream.read(buf);

    			if(numread <= 0) {
    				break;
    			}
    			else {
    				Log.i(TAG, "count=" + count);  
    				
    				count += numread;

    				// write the packet to the file  
    				fileOutputStream.write(buf, 0, numread);    				
    			}
    			
   	         } while (true);
    		
    		Log.i(TAG, "out of loop");        
    		
            connectionManager = client.getConnectionManager();
            // Shutting down the connection manager releases the connections of this per-call
            // client, which is not used again.
            connectionManager.closeExpiredConnections();
            connectionManager.shutdown();
    		
    		isStream.close();
    		Log.i(TAG, " input stream closed");
    		
   		    fileOutputStream.close();
    		Log.i(TAG, " fileOutputStream closed");
    		
    	} catch (ClientProtocolException e) {
    		
    		Log.e(TAG, "downloadThread: ClientProtocolException");
    		error_status = REASON_net_issue;
    	} catch (IOException e) {
    		
    		Log.e(TAG, "downloadThread: IOException");
    		error_status = REASON_io_failed;    		
    	} catch (RuntimeException e) {
    		
    		Log.e(TAG, "downloadThread: RuntimeException");
    		
    		// Keeps the specific code set just before a deliberate throw (13, 14 or 16); only a
    		// RuntimeException thrown elsewhere becomes REASON_unknown (11).
    		if(error_status == REASON_no_error) {
    			
    			error_status = REASON_unknown;
    		}
    		
    	} catch (Exception e) {
    		
    		Log.e(TAG, "downloadThread: common Exception");
    		error_status = REASON_unknown;
    	}
    	finally {
    		
    		Log.i(TAG, "downloadThread: close connection");
    		
    	}
    	
    	return error_status;
    }

	/**
     * Collapses repeated slashes in the path while keeping the scheme
     * separator and the query string untouched, e.g.
     * http://host.example:8080/webapp//server//img
     * becomes
     * http://host.example:8080/webapp/server/img
     * @param url url to clean up, may be null
     * @return the cleaned url, or null if url is null
     */
    private static String stripUrl(String url) {
        String updatedUrl = null;
        if(url != null){
            String paramsString = null;
            // The query string is split off first so that slashes inside it are kept; a "?" at
            // index 0 does not count as the start of a query.
            if (url.indexOf("?") > 0) {
            	paramsString = url.substring(url.indexOf("?"));
            	url = url.substring(0, url.indexOf("?"));
            }
            url = url.replaceFirst("://", "@56#").replaceAll("//+", "/").replaceFirst("@56#", "://");
            if(paramsString != null){
            	url = url + paramsString;
            }

            updatedUrl = url;
        }
        return updatedUrl;
    }
    
    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the Throwable is rethrown as is. The
        // RuntimeException return type only lets callers write throw so the compiler sees the path
        // end; the method never returns normally.
        throw (T) thrown;
    }
    
}
