/*
 * Lets callers wait for a package to be installed or replaced. Each callback registered for a
 * package name runs once when a matching broadcast arrives, unless its timeout passes first. The
 * constructor registers the receiver and becomes the static instance that setLogger uses, and
 * onTearDown undoes both. mLoggers maps each package name to a Logger that holds its pending
 * callbacks with their timeouts. On a matching broadcast that Logger is removed and all its
 * callbacks run.
 */
package cn.seldanix.process_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ApkInstallStatusLogger {

    final private static String TAG = "ApkInstallStatusLogger";
    
    private Context mContext = null;
    private ApkChangeReceiver mApkChangeReceiver = null;
    private HashMap<String,Logger> mLoggers = new HashMap<String,Logger>();
    Handler mMainThreadHandler = null;
    private PackageManager mPackageManager;
    
    public ApkInstallStatusLogger(Context ctx) {
    	mContext = ctx;
        // The Handler binds to the looper of the constructing thread, so the constructor must run
        // on a thread that has one. Registrations and timeouts all run on that thread.
        mMainThreadHandler = new Handler();
        mPackageManager = mContext.getPackageManager();
        registerReceiver();
        // Only the first live instance is used by setLogger. A later one still registers its
        // receiver, but it never becomes mInstance, so its map stays empty and the receiver does
        // nothing.
        if(mInstance == null) {
            mInstance = this;
        }else {
            Log.e(TAG,"ApkInstallStatusLogger(): initial twice");
        }
        Log.i(TAG,"ApkInstallStatusLogger(): created");
    }
    
    public void onTearDown(){
        unregisterReceiver();
        if(mInstance == this) {
            mInstance = null;
        }
    }
    
    /**
     * Logs an error and drops the request when no instance exists. The timeout is in milliseconds,
     * as given to postDelayed, and a null callback is ignored.
     */
    public static void setLogger(String package_name,int timeout,Runnable callback){
        Log.i(TAG,"setLogger(): package name=" + package_name);
        if(mInstance == null){
            Log.e(TAG,"setLogger(): not initialized...");
        }else {
            mInstance.setLoggerInternal(package_name,timeout, callback);
        }
    }
    
    private static class Logger {
        public ArrayList<LoggerCallback> callbacks = new ArrayList<LoggerCallback>();
        private Handler taskHanlder = null;
        private String pname = null;
        public Logger(String name,Handler handler) {
            pname = name;
            taskHanlder = handler;
        }
        /**
         * Cancels each pending timeout before running its callback, so a callback cannot run a
         * second time through its timeout. The list is cleared after the loop rather than during
         * it.
         */
        public void invokeAll(){
            for(final LoggerCallback logger_callback : callbacks){
                taskHanlder.removeCallbacks(logger_callback.timeoutFunc);
                logger_callback.timeoutFunc = null;
                logger_callback.callback.run();
                logger_callback.callback = null;
            }
            callbacks.clear();
        }
        /**
         * Adding the same Runnable again replaces the earlier entry and restarts its timeout. When
         * a timeout fires, the entry is only dropped from the list, so its callback never runs,
         * and the Logger stays in mLoggers even when it is empty.
         */
        public void addCallback(Runnable callback,int timeout){
            removeCallback(callback);
            final LoggerCallback logger_callback = new LoggerCallback();
            logger_callback.callback = callback;
            logger_callback.timeoutFunc = new Runnable(){
                @Override
                public void run() {
                    Log.d(TAG,"package name=[" + pname + "] timeout fired time=" + logger_callback.timeout);
                    callbacks.remove(logger_callback);
                }
            };
            logger_callback.timeout = timeout;
            taskHanlder.postDelayed(logger_callback.timeoutFunc,timeout);
            callbacks.add(logger_callback);
        }
        /**
         * Matches by reference. The break also ends the loop right after the removal, so iteration
         * never continues over the list it has just changed.
         */
        private void removeCallback(Runnable runnable){
            for(LoggerCallback loggerCallback : callbacks){
                if(loggerCallback.callback == runnable){
                    taskHanlder.removeCallbacks(loggerCallback.timeoutFunc);
                    callbacks.remove(loggerCallback);
                    break;
                }
            }
        }
        
        /**
         * Pairs a callback with its timeout runnable so both can be cancelled together; timeout is
         * kept only for the log line.
         */
        private class LoggerCallback {
            Runnable callback = null;
            Runnable timeoutFunc = null;
            int timeout = 0;
        }
    }
    
    private static ApkInstallStatusLogger mInstance = null;
    
    private void setLoggerInternal(final String package_name,final int timeout,final Runnable callback){
        if(callback != null){
            // Posting moves every change to mLoggers onto the handler's thread, the same thread
            // that runs the timeouts.
            mMainThreadHandler.post(new Runnable(){
                @Override
                public void run() {
                    Logger logger = mLoggers.get(package_name);
                    if(logger == null){
                        logger = new Logger(package_name,mMainThreadHandler);
                        mLoggers.put(package_name, logger);
                    }
                    logger.addCallback(callback, timeout);
                }
            });
        }
    }
    
    private void registerReceiver() {
    	// Package broadcasts carry the name in a data URI with the package scheme, and without
    	// that scheme in the filter they would not match.
    	IntentFilter intent = new IntentFilter(); 
        intent.addAction(Intent.ACTION_PACKAGE_ADDED);
        intent.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intent.addDataScheme("package");
        
        mApkChangeReceiver = new ApkChangeReceiver();
        mContext.registerReceiver(mApkChangeReceiver, intent); 
    }
    
    private void unregisterReceiver() {
    	if(mApkChangeReceiver != null) {
    	    mContext.unregisterReceiver(mApkChangeReceiver);
    	    mApkChangeReceiver = null;
    	}
    }
    private class ApkChangeReceiver extends BroadcastReceiver  {

		@Override
		public void onReceive(Context context, Intent intent) {
		    // Does nothing while no callbacks are waiting.
		    if(!mLoggers.isEmpty()){
		        Log.i(TAG,"ApkChangeReceiver(): detect apk changed action=" + intent.getAction());
                if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
                    // The scheme-specific part of that URI is the bare package name.
                    String pkgName = intent.getData().getSchemeSpecificPart();
                    // The keys are copied into an array first, so entries can be removed from the
                    // map during the loop.
                    Object[] keys = mLoggers.keySet().toArray();
                    for(int k = keys.length - 1;k >= 0;--k){
                        if(keys[k].equals(pkgName)){
                            Log.i(TAG,"ApkChangeReceiver(): found waiting item, package name=" + keys[k]);
                            Logger logger = mLoggers.remove(keys[k]);
                            // The Logger leaves the map before its callbacks run, so registering
                            // the same package again afterwards creates a fresh Logger.
                            logger.invokeAll();
                        }
                    }
                }
		    }
		}
    }
}
