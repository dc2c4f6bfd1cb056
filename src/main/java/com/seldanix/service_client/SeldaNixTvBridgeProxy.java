package com.seldanix.service_client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.SystemInfo;

import dalvik.system.DexClassLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class SeldaNixTvBridgeProxy
{
	public static String TAG="SeldaNixTvBridgeProxy";
	private Object bridgeInstance;
	private Class<?> bridgeClass=null;
	private Runnable onLoadCallback=null;
	private boolean inited=false;
	private String serviceName=null;
	public Context context=null;
	
	private LocalDexLibInfo dexLibInfo=null;
	
	private Handler mainHandler=new Handler(Looper.getMainLooper());
	
	public SeldaNixTvBridgeProxy(
			Context context,
			LocalDexLibInfo dexLibInfo,
			String service_name,
			final Runnable onload_callback)
	{
		if (onload_callback==null)
		{
			Log.e(TAG, "SeldaNixTvBridgeProxy(): onload callback is null");
			return;
		}
		
		this.onLoadCallback=onload_callback;
		

		this.context=context;
		
		this.serviceName=service_name;
		
		this.dexLibInfo=dexLibInfo;
		
		Log.i(TAG, "SeldaNixTvBridgeProxy(): start to init");
		
		String dex_output_dir=context.getApplicationInfo().dataDir+"/dex_output/";
		

		String libPath=dexLibInfo.getLibPath();
		
		try
		{
			DiskIOUtils.createDir(dex_output_dir);
		}
		catch (IOException e)
		{
			Log.e(TAG, "SeldaNixTvBridgeProxy(): createDir failed path="+dex_output_dir);
		}
		
		ClassLoader originClassLoader=ClassLoader.getSystemClassLoader();
		
		DexClassLoader dxCL=new DexClassLoader(libPath, dex_output_dir, null, originClassLoader);
		
		try
		{
			//load Class
			bridgeClass = dxCL.loadClass("org.chromium.content.browser.service_public.SeldaNixTvBridge");

			Log.i(TAG, "SeldaNixTvBridgeProxy(): load class success");
		} catch (Exception e)
		{
			e.printStackTrace();
			
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer, true));
			String str = writer.toString();
			
			Log.e(TAG, "==========");
			Log.e(TAG, str);
			
			Log.e(TAG, "Class error");
		}
		
		Log.i(TAG, "SeldaNixTvBridgeProxy(): init done");
		
		inited=true;

		notifyLoaded();
	}
	
	public void createBridge(Activity activity, String service_name)
	{
		if (!inited)
		{
			Log.e(TAG, "SeldaNixTvBridge() 1: SeldaNixTvBridgeProxy not inited");
			return;
		}
		
		try
		{
			Constructor<?> cst1 = bridgeClass.getConstructor(new Class[] { Application.class,
					Activity.class, String.class,
					Object.class });

			bridgeInstance = cst1.newInstance(
					new Object[] { activity.getApplication(), activity,
							service_name, null});
			
			//send client info
			sendDeviceInfo();

		} catch (Exception e)
		{
			e.printStackTrace();
			
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer, true));
			String str = writer.toString();
			
			Log.e(TAG, "==========");
			Log.e(TAG, str);
			
			Log.e(TAG, "SeldaNixTvBridge() 1: create Class error");
		}
	}
	
	private Method startBridgeMethod=null;
	
	/**
	 * start bridge service
	 */
	public void startBridge(IBinder sdk)
	{
		if (!inited)
		{
			Log.e(TAG, "startBridge(): SeldaNixTvBridgeProxy not inited");
			return;
		}
		try
		{
			if (startBridgeMethod==null)
			{
				startBridgeMethod = bridgeClass.getDeclaredMethod("startBridge", IBinder.class);
				startBridgeMethod.setAccessible(true);
				
				Log.i(TAG, "startBridge(): function init success");
			}
			
			startBridgeMethod.invoke(bridgeInstance, new Object[] { sdk });

		} catch (Exception e)
		{
			Log.e(TAG, "startBridge(): invoke function error");
			
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer, true));
			String str = writer.toString();
			
			Log.e(TAG, "==========");
			Log.e(TAG, str);
			Log.e(TAG, "++++++++++");
		}
	}
	
	private Method spareMethodK=null;
	
	/**
	 * stop bridge service
	 */
	private Method endBridgeMethod=null;
	
	public void endBridge()
	{
		if (!inited)
		{
			Log.e(TAG, "endBridge(): SeldaNixTvBridgeProxy not inited");
			return;
		}
		try
		{
			if (endBridgeMethod==null)
			{
				endBridgeMethod = bridgeClass.getDeclaredMethod("endBridge");
				endBridgeMethod.setAccessible(true);
				
				Log.i(TAG, "endBridge(): function init success");
			}

			endBridgeMethod.invoke(bridgeInstance);

		} catch (Exception e)
		{
			Log.e(TAG, "endBridge(): invoke function error");
			
			return;
		}
	}
	
	private Method setMainServiceBridgeMethod=null;
	/**
	 * pass the main service bridge object to the loaded bridge
	 */
	public void setMainServiceBridge(Object sdk)
	{
		if (!inited)
		{
			Log.e(TAG, "setMainServiceBridge(): SeldaNixTvBridgeProxy not inited");
			return;
		}
		try
		{
			if (setMainServiceBridgeMethod==null)
			{
				setMainServiceBridgeMethod = bridgeClass.getDeclaredMethod("setMainServiceBridge", Object.class);
				setMainServiceBridgeMethod.setAccessible(true);
				
				Log.i(TAG, "setMainServiceBridge(): function init success");
			}
			setMainServiceBridgeMethod.invoke(bridgeInstance, new Object[] { sdk });
		} catch (Exception e)
		{
			Log.e(TAG, "setMainServiceBridge(): invoke function error");
			e.printStackTrace();
			
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer, true));
			String str = writer.toString();
			
			Log.e(TAG, "==========");
			Log.e(TAG, str);
			
			Log.e(TAG, "Class error");
			
			return;
		}
	}
	
	private Method logActionMethod=null;
	
	public String logAction(String s1, String s2)
	{
		String result=null;

		if (!inited)
		{
			Log.e(TAG, "logAction(): SeldaNixTvBridgeProxy not inited");
			return result;
		}
		
		try
		{
			if (logActionMethod==null)
			{
				logActionMethod=bridgeClass.getDeclaredMethod("logAction", new Class[]{String.class,String.class});
				logActionMethod.setAccessible(true);
				Log.i(TAG, "logAction(): function init success");
			}

			result=(String) logActionMethod.invoke(bridgeInstance, s1, s2);


		}catch (Exception e)
		{
			Log.e(TAG, "logAction(): invoke function error");
			return result;
		}
		return result;
	}
	
	private void sendDeviceInfo()
	{
		try
		{
			//send client info
			Method m=bridgeClass.getDeclaredMethod("setDeviceInfo", new Class[]{String.class});
			
			JSONObject info=new JSONObject();
			String uuid=SystemInfo.getNewUUID(context);
			info.put("uuid", uuid);
			m.invoke(bridgeInstance, new Object[]{info.toString()});
		}
		catch(Exception e){}
	}
	
	private Method disableSdkAutoUpdateMethod=null;
	
	public void disableSdkAutoUpdate()
	{
		if (!inited)
		{
			Log.e(TAG, "disableSdkAutoUpdate(): SeldaNixTvBridgeProxy not inited");
			return;
		}
		
		try
		{
			if (disableSdkAutoUpdateMethod==null)
			{
				disableSdkAutoUpdateMethod=bridgeClass.getDeclaredMethod("disableSdkAutoUpdate");
				Log.i(TAG, "disableSdkAutoUpdate(): function init success");
			}

			disableSdkAutoUpdateMethod.invoke(bridgeInstance);

		}catch (Exception e)
		{
			Log.e(TAG, "disableSdkAutoUpdate(): invoke function error");
			return;
		}
	}
	
	private void notifyLoaded()
	{
		mainHandler.post(onLoadCallback);
	}
}
