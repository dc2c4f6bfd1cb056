package com.seldanix.service_client;

import android.util.Log;

import cn.seldanix.process_utils.HttpCommunication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class VersionChecker implements Runnable
{
	
	ServiceSdkUpdater updater;
	
	@Override
	public void run() {
		/**
		 * step 1. get file local information
		 */
		LocalDexLibInfo local_dex_lib_info=new LocalDexLibInfo(updater.context, 2, 0);
		
		
		String vercode=null;
		String jrequest_str;
		
		/**
		 * step 2. build the request for the server
		 */

		JSONObject jcontent = null;
		try
		{
			// get dex local information
			jcontent = new JSONObject(local_dex_lib_info.getLibInfoJson());

			String vername = jcontent.getString("VersionName");
			vercode = jcontent.getString("VersionCode");

			// build the request
			JSONObject jrequest = new JSONObject();
			jrequest.put("vername", vername);
			jrequest.put("sdktype", "TVService");
			
			jrequest_str = jrequest.toString();
		}
		catch (JSONException e)
		{
			Log.e("ServiceSdkUpdater", "checkNewVersionWithServer(): build request failed");
			return;
		}

		try
		{
			String query;
			
			query = "https://service.dexupdate.example/v1/dex/get_dex_info.php?data="
					+ URLEncoder.encode(jrequest_str, "UTF-8");
			
			Log.d("ServiceSdkUpdater", "checkNewVersionWithServer(): request url="+query);

			// send request and get response
			String return_str = HttpCommunication.getFileStringFromServerNoCache(query);
			
			Log.i("ServiceSdkUpdater", "checkNewVersionWithServer(): return json="+return_str);
			
			/**
			 * step 3. parse file information from server
			 */
			String md5 = null;
			String url = null;
			int new_vercode = 0;

			JSONObject jret = new JSONObject(return_str);

			if (!jret.has("md5"))
				return;
			md5 = jret.getString("md5");
			if (!jret.has("url"))
				return;
			url = jret.getString("url");
			if (!jret.has("vercode"))
				return;
			new_vercode = Integer.parseInt(jret.getString("vercode"));
			
			Log.i("ServiceSdkUpdater", "checkNewVersionWithServer(): parse info success, vercode current="+vercode+" server="+new_vercode);

			/**
			 * step 4. decide whether to download or not
			 */
			if (new_vercode > Integer.parseInt(vercode))
			{
				// we should download
				updater.downloadNewDex(new_vercode, url, md5);
			}
			else
			{
				// we needn't download
				updater.cleanup();
			}
		}
		catch (Exception e)
		{
			Log.e("ServiceSdkUpdater", "checkNewVersionWithServer(): get dex file information from service failed");
			e.printStackTrace();
			
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer, true));
			String str = writer.toString();
			
			Log.e("ServiceSdkUpdater", "==========");
			Log.e("ServiceSdkUpdater", str);
			
			Log.e("ServiceSdkUpdater", "Class error");
			
			updater.cleanup();
		}
	}
	
}
