/*
 * Bound service that exposes IUtilInterface to clients and forwards each call to a reporting, HTTP
 * or app-management helper. The binder field receives the IPC calls, parses JSON string arguments
 * into request beans where needed and delegates to a private method. That method in turn calls a
 * static manager method. While the service exists, a package broadcast receiver also removes
 * entries from AppManager's install and uninstall time maps as packages are added or removed.
 */
package com.veldenia.business;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.veldenia.base.AppUrl;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.bean.nms.request.DeviceInfo;
import com.veldenia.bean.nms.request.HeartBeatInfo;
import com.veldenia.bean.nms.request.LagInfo;
import com.veldenia.bean.nms.request.LogInfo;
import com.veldenia.bean.nms.request.ServiceAlarmInfo;
import com.veldenia.business.appmanager.AppManager;
import com.veldenia.business.post.PubPostManager;
import com.veldenia.business.post.report.UMSPostManager;
import com.veldenia.business.post.report.YNMPostManager;

import java.io.File;
import java.util.Map;

public class UtilService extends Service {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Registered without a Handler, so onReceive runs on the main thread for each package
     * broadcast.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getData() != null) {
                // For a data URI such as "package:pkg.name", the scheme-specific part is the bare
                // package name, which is used as the map key.
                String pkg = intent.getData().getSchemeSpecificPart();
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                    // An install removes the package from installTimes, and a removal removes it
                    // from uninstallTimes. Other actions and intents without data are ignored.
                    AppManager.installTimes.remove(pkg);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                    AppManager.uninstallTimes.remove(pkg);
                }
            }
        }
    };


    /**
     * Calls from other processes arrive on Binder threads, not the main thread, so each delegate
     * below runs on the calling Binder thread.
     */
    public final IUtilInterface.UtilInterfaceStub binder = new IUtilInterface.UtilInterfaceStub() {
        @Override
        public void uploadLog(String logInfo, String filePath) {
            LogInfo log = JsonUtil.getInstance().fromJson(logInfo, LogInfo.class);
            File file = new File(filePath);
            UtilService.this.uploadLog(log, file);

        }

        @Override
        public void initBaseUrl() {
            UtilService.this.initBaseUrl();
        }

        @Override
        public void uploadDeviceFile(String mac, String fileUrl, String filePath) {
            DeviceInfo info = JsonUtil.getInstance().fromJson(mac, DeviceInfo.class);
            File file = new File(filePath);
            UtilService.this.uploadDeviceFile(info,fileUrl, file);
        }

        @Override
        public void uploadDeviceInfo(String macInfo, ICallback callback) {
            DeviceInfo info = JsonUtil.getInstance().fromJson(macInfo, DeviceInfo.class);
            UtilService.this.uploadDeviceInfo(info, callback);
        }

        @Override
        public void reportHeartbeat(String info) {
            HeartBeatInfo heartBeatInfo = JsonUtil.getInstance().fromJson(info, HeartBeatInfo.class);
        }

        @Override
        public void reportLag(String lagStr) {
            LagInfo lag = JsonUtil.getInstance().fromJson(lagStr, LagInfo.class);
            UtilService.this.reportLag(lag);
        }

        @Override
        public void reportAlarm(String alarmStr) {
            ServiceAlarmInfo alarm = JsonUtil.getInstance().fromJson(alarmStr, ServiceAlarmInfo.class);
            UtilService.this.reportAlarm(alarm);
        }

        @Override
        public void registerCallback(ICallback cb) {
            UtilService.this.registerCallback(cb);
        }

        @Override
        public void unregisterCallback(ICallback cb) {
            UtilService.this.unregisterCallback(cb);
        }

        @Override
        public void queryWithCallback(String uri, String query, String query1, ICallback callback) {
            UtilService.this.queryWithCallback(uri,query,query1,callback);
        }

        @Override
        public void queryAppStatus(String pkg, ICallback callback) {
            UtilService.this.queryAppStatus(pkg, callback);
        }

        @Override
        public void removeApp(String pkg) {
            UtilService.this.removeApp(pkg);
        }

        @Override
        public void reportEvent(String cls, String pkg, String version, String type, String url) {
            // The second and third arguments change places here: inputs (a, b, c, d, e) become
            // reportEvent(a, c, b, d, e). reportEvent then swaps them back when calling
            // AppManager.installOrDownload, so the manager receives (a, b, c, d, e). Both swaps
            // must be changed together.
            UtilService.this.reportEvent(cls,version,pkg,type,url);
        }

        @Override
        public void requestWithParams(String uri, ICallback callback) {
            // No HTTP parameter map can be passed over this interface, so null is sent.
            UtilService.this.requestWithParams(uri, null, callback);
        }

        @Override
        public void postWithCallback(String uri, String params, String arg2, ICallback callback) {
            UtilService.this.postWithCallback(uri,params,arg2,callback);
        }

        @Override
        public void postWithParams(String uri, ICallback callback) {
            UtilService.this.postWithParams(uri, null, callback);
        }

        @Override
        public void postDataWithCallback(String uri, String uzip1, String path, ICallback callback) {
            UtilService.this.postDataWithCallback(uri,uzip1,path,callback);
        }

        @Override
        public void requestWithCallback(String uri, String uzip1, ICallback callback) {
            UtilService.this.requestWithCallback(uri,uzip1,callback);
        }
    };

    /**
     * Points AppUrl at the fixed default address, the same one BootService uses when /sdcard/iepg
     * is empty, without reading that file.
     */
    private void initBaseUrl() {
        String iepg = "http://iepg.example:8088/iepg";
        AppUrl.init(iepg);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.debug("UtilService", "onCreate");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // The package data scheme is required: package broadcasts carry a package: URI, and a
        // filter with no data scheme would not match them.
        registerReceiver(packageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would leak once the
        // service is destroyed.
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not restart the service for start requests; it
        // stays alive only while clients are bound.
        return START_NOT_STICKY;
    }

    private void uploadDeviceInfo(DeviceInfo info, @NonNull ICallback callback) {
        YNMPostManager.postBoxInfo(info, callback);
    }

    private void uploadDeviceFile(DeviceInfo deviceInfo, String fileUrl, File file) {
        UMSPostManager.postDeviceLog(deviceInfo, fileUrl, file);
    }

    private void reportLag(@NonNull final LagInfo lag) {
        YNMPostManager.postLagInfo(lag);
    }

    private void uploadLog(@NonNull final LogInfo log, File file) {
        YNMPostManager.postLogInfo(log, file);
    }

    private void reportAlarm(@NonNull final ServiceAlarmInfo alarm) {
        YNMPostManager.postServiceAlarmInfo(alarm);
    }

    private void registerCallback(ICallback callback) {
        PubPostManager.fetchIpInfo(callback);
    }

    private void unregisterCallback(ICallback callback) {

    }

    private void queryWithCallback(String productCode, String verCode, String md5, ICallback callback) {

    }

    private void queryAppStatus(String clsName, ICallback callback) {

    }

    private void removeApp(String url) {
        // The uninstall is requested first and then a cleanup is scheduled; reportEvent follows
        // the same two-step order.
        AppManager.uninstallApp(url);
        AppManager.scheduleCleanup();
    }

    private void reportEvent(String action, String url, String clsName, String name, String pkg) {
        AppManager.installOrDownload(action, clsName, url, name, pkg);
        AppManager.scheduleCleanup();
    }

    private void requestWithParams(String defParams, Map<String, String> httpParams, ICallback callback) {
        PubPostManager.getRequest(defParams, httpParams, callback);
    }

    private void postWithParams(String defParams, Map<String, String> httpParams, ICallback callback) {
        PubPostManager.postRequest(defParams, httpParams, callback);
    }

    private void requestWithCallback(String url, String uzip, ICallback callback) {
        PubPostManager.postString(url, uzip, callback);
    }

    private void postWithCallback(String uri, String params, String append, ICallback callback) {
        // postWithCallback and postDataWithCallback both end in downloadFile with a null second
        // argument and pass their remaining strings and callback through unchanged.
        PubPostManager.downloadFile(uri, null, params, append, callback);
    }

    private void postDataWithCallback(String uri, String uzip, String path, ICallback callback) {
        PubPostManager.downloadFile(uri, null, uzip, path, callback);
    }

}
