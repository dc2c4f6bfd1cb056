/*
 * Shows a small bottom-right panel over an activity with an app's name, icon and download progress
 * while its APK downloads, then starts the system package installer. Callers set the app and
 * position, then call show(), which inflates and adds the panel and starts download(). The
 * download callbacks track the outcome, broadcast install details, launch the installer and call
 * dismiss(). The static showing flag is shared by every instance, so while one panel is up, show()
 * on any instance adds nothing and starts no download.
 */
package com.cydara.view.ad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldanix.process_utils.DiskIOUtils;

import com.bumptech.glide.Glide;
import com.cydara.model.ad.DistributionLog;
import com.cydara.model.bean.RecomApp;
import com.cydara.tv.R;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqProgressCallBack;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class DownloadDialog {
    private Activity activity;
    private TextView appNameView;
    private ProgressBar progressBar;
    private RecomApp app;
    private String position;
    private ImageView iconView;
    private View dialogView;

    /**
     * Static, so the flag is process-wide rather than per dialog.
     */
    private static boolean showing;

    public DownloadDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * setApp must be called first, because app is dereferenced here to fill the name and icon.
     */
    public View inflateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_exit_download, null);
        appNameView = (TextView) view.findViewById(R.id.tv_appname);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_exit_download_bar);
        iconView = (ImageView) view.findViewById(R.id.iv_app_icon);

        appNameView.setText(app.getName());
        Glide.with(activity).load(app.getIconUrl()).into(iconView);

        return view;
    }


    public void setApp(RecomApp app) {
        this.app = app;
    }

    public void setPosition(String position) {
        this.position = position;
    }


    public void download() {
        DistributionLog.track(position, app.getPackageName(), "download", null);
        // The file is named after the position, for example "app_exit.apk", so downloads from the
        // same position overwrite each other.
        OkHttpUtil.downloadToPathDefault(app.getUrl(), activity.getCacheDir().getPath(), position + ".apk", new ReqProgressCallBack<File>() {
            @Override
            public void onProgress(long total, long current) {
                // Progress can arrive after dismiss() has cleared the views, hence the null check.
                if (progressBar != null) {
                    progressBar.setMax((int) (total / 1000));
                    progressBar.setProgress((int) (current / 1000));
                }
            }

            @Override
            public void onSuccess(File file) {

                DistributionLog.track(position, app.getPackageName(), "install", "download_s");
                // The package, time and position go out in a broadcast with a custom action before
                // the installer is launched.
                Intent intent = new Intent();
                intent.setAction("ACTION.METV_Install_App");
                intent.putExtra("timeStamp", System.currentTimeMillis());
                intent.putExtra("package", app.getPackageName());
                intent.putExtra("position", position);
                activity.sendBroadcast(intent);

                try {
                    DiskIOUtils.chmod(file.getParentFile(), 0755);
                    DiskIOUtils.chmod(file, 0644);

                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                        intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent1.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    } else {
                        intent1.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    }

                    // A failure to start the installer is reported to Bugly and is not tracked as
                    // install_f. Only chmod or URI errors reach the outer catch.
                    try {
                        activity.startActivity(intent1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReport.postCatchedException(e);
                    }


                } catch (Exception e) {
                    DistributionLog.track(position, app.getPackageName(), null, "install_f");
                    e.printStackTrace();
                }
                dismiss();
            }

            @Override
            public void onError(Exception e) {
                DistributionLog.track(position, app.getPackageName(), null, "download_f");
                e.printStackTrace();

                dismiss();
                Toast.makeText(activity, "下载失败！", Toast.LENGTH_SHORT).show();
            }

        });
    }


    /**
     * The panel is removed only while the flag is set, and the view references are then dropped,
     * so later progress callbacks skip the bar.
     */
    public void dismiss() {
        if (showing) {
            showing = false;
            activity.getWindowManager().removeView(dialogView);
            clearViews();
        }
    }

    public void show() {
        if (!showing) {
            showing = true;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            LayoutInflater from = LayoutInflater.from(activity);
            dialogView = inflateView(from);

            // The panel cannot take focus or touches, so input keeps going to the activity beneath
            // it. TYPE_APPLICATION ties it to that activity's window.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

            params.height = activity.getResources().getDimensionPixelSize(R.dimen.y125);
            params.width = activity.getResources().getDimensionPixelSize(R.dimen.x396);
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            // With bottom-right gravity, these offsets place the panel 20 px in from the bottom
            // and right edges.
            params.x = 20;
            params.y = 20;


            activity.getWindowManager().addView(dialogView, params);
            download();


        }
    }

    public void clearViews() {
        appNameView = null;
        iconView = null;
        progressBar = null;
        dialogView = null;
    }
}
