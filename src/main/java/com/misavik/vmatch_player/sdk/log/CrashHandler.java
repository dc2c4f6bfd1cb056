package com.misavik.vmatch_player.sdk.log;

import android.content.Context;

import com.google.gson.JsonObject;
import com.misavik.vmatch_player.sdk.BuildConfig;
import com.misavik.vmatch_player.sdk.UpdateSDKThread;
import com.misavik.vmatch_player.sdk.VMatch_Player;
import com.misavik.vmatch_player.sdk.http.OKUtils;
import com.misavik.vmatch_player.sdk.http.RequestParams;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Process-wide uncaught-exception handler installed by VMatch_Player.init. It logs the crash,
 * sends it to the crash server of the current update server (built by the loaded SDK's
 * getCrashReportParams), then hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashHandler.class.getSimpleName();
    /** Time the asynchronous report gets before the previous handler ends the process. */
    private static final long REPORT_WAIT_MS = 2000;

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashHandler(Context context) {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            pw.flush();
            String reportMsg = "thread=" + thread.getName() + "\n" + sw.toString();
            LogRecorder.e(TAG, reportMsg);

            JsonObject params = VMatch_Player.getCrashReportParams(BuildConfig.VMatchHostBuildVersionCode, reportMsg);
            if (params != null && UpdateSDKThread.mStaticCrashServerUrl.length() > 0) {
                RequestParams requestParams = new RequestParams();
                requestParams.setRequestParams(params);
                OKUtils.getInstance().sendLogDataInThread(UpdateSDKThread.mStaticCrashServerUrl, requestParams, null);
                Thread.sleep(REPORT_WAIT_MS);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if (mDefaultHandler != null && mDefaultHandler != this) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
