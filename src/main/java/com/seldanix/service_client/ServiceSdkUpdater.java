package com.seldanix.service_client;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;

public class ServiceSdkUpdater
{
	// -------------------------------------------------------------
	
	public interface Controller
	{
		void onWaitDone();
		void onFinish();
	}
	
	// -------------------------------------------------------------
	
	private Controller controller=null;
	private HandlerThread workerThread;
	private Handler workerHandler;
	Context context;
	Handler mainHandler;
	
	// -------------------------------------------------------------
	
	private static ServiceSdkUpdater instance = null;
	
	// -------------------------------------------------------------
	
	public static void waitDone()
	{
		if (instance==null || instance.controller==null)
		{
			Log.e("ServiceSdkUpdater", "waitDone(): update not started");
			return;
		}
		
		instance.controller.onWaitDone();

	}
	
	// -------------------------------------------------------------
	
	final void downloadNewDex(int vercode, String url, final String md5)
	{
		String download_url = url + "?vercode=" + vercode;
		
		final String dest_path = context.getApplicationInfo().dataDir+"/dex/seldanix_sdk_core_client.dex";
		
		final String middleFilePath = dest_path + "_new";
		
		new HttpDownload(download_url, middleFilePath, new HttpDownload.StatusCallback() {

			@Override
			public void onProgress(double perc) {
				Log.i("ServiceSdkUpdater", "downloadNewDex(): file downloading");
			}

			@Override
			public void onDone() {
				Log.i("ServiceSdkUpdater", "downloadNewDex(): file download done");
				
				if (MathProxy.checkMd5sum(middleFilePath, md5))
				{
					// replace the current dex with the downloaded one
					final File dex = new File(dest_path);
					final File dexNew = new File(middleFilePath);
					
					dex.delete();
					dexNew.renameTo(dex);
				}
				
				cleanup();
			}

			@Override
			public void onError(int error_code) {
				Log.i("ServiceSdkUpdater", "downloadNewDex(): file download error, error_code="+error_code);
				DiskIOUtils.deleteFileOrDir(middleFilePath);
				cleanup();
			}

		}, workerHandler);
	}
	
	final void cleanup()
	{
		if (controller!=null)
			controller.onFinish();
		
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				workerHandler=null;
				
				workerThread.quit();
				workerThread=null;
				
				instance=null;
			}
		});
	}
}
