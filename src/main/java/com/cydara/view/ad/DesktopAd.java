/*
 * Shows a full-screen system-alert overlay that promotes one RecomApp. On click it either launches
 * that app, if it is installed, or downloads its APK into the cache directory and hands the file
 * to PackageUtils for installation. show() records the display, inflates and adds the overlay,
 * wires the key and click handlers, and fires the listener's onClose; dismiss() removes the
 * overlay and fires onShow. The view field doubles as the flag for an attached overlay, so show()
 * builds nothing while one is already up. Each step is tracked through DistributionLog under the
 * "sevice_push" tag.
 */
package com.cydara.view.ad;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.PackageUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cydara.model.ad.DesktopAdManager;
import com.cydara.model.ad.DistributionLog;
import com.cydara.model.bean.RecomApp;
import com.cydara.tv.R;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqProgressCallBack;

import java.io.File;

public class DesktopAd extends Ad {


    private View view;
    private WindowManager windowManager;
    private Context context;

    private RecomApp app;
    /**
     * Main-looper handler used only to delay the dismissal after a failed download. It is kept
     * apart from the inherited handler, which dispatch creates lazily.
     */
    private Handler handler2;

    DesktopAd(Context context, RecomApp app) {
        this.context = context;
        this.app = app;
        handler2 = new Handler(Looper.getMainLooper());
    }

    public void show() {
        // The display is recorded on every call, even when view is non-null and no new overlay
        // appears.
        DesktopAdManager.getInstance(context).recordShown(this.app);
        if (view == null) {
            // onClose fires before the overlay is built. If building fails, the catch block fires
            // onShow, so the listener gets the pair in both the success and the failure path.
            dispatchClose();
            try {
                DistributionLog.track("sevice_push", this.app.getPackageName(), "show", null);
                view = LayoutInflater.from(context).inflate(R.layout.services_window, null);

                final View contentView = view.findViewById(R.id.rl_content);
                final TextView textView = (TextView) view.findViewById(R.id.tv_text);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
                Glide.with(contentView).load(this.app.getImgUrl()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                        contentView.setBackground(drawable);
                    }
                });

                // -1, -1 means MATCH_PARENT for width and height, so the overlay covers the whole
                // screen. TYPE_SYSTEM_ALERT draws above other apps and needs the overlay
                // permission; without it addView throws, and the catch block resets state.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-1, -1,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.CENTER;
                if (windowManager == null) {
                    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                }
                windowManager.addView(view, layoutParams);

                // On key-down, the back key closes the overlay and consumes the event. Every other
                // key returns false and falls through to default handling.
                contentView.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean b = false;
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                    dismiss();
                                    b = true;
                                    break;
                            }
                        }
                        return b;
                    }
                });
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An installed app is opened directly and the overlay closes. Otherwise
                        // the text and progress bar are revealed and the download starts, with the
                        // overlay left up to show progress.
                        boolean packageExisted = PackageUtils.isPackageExisted(context, app.getPackageName());
                        if (packageExisted) {
                            DistributionLog.track("sevice_push", app.getPackageName(), "enter", null);
                            dismiss();
                            Utils.openTarget(context, app.getStartParams(), app.getPackageName());
                        } else {
                            DistributionLog.track("sevice_push", app.getPackageName(), "download", null);
                            textView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);


                            // Every download uses the same file name in the cache directory, so a
                            // new download replaces any earlier file.
                            OkHttpUtil.downloadToPathDefault(app.getUrl(), context.getCacheDir().getPath(), "servicesPush.apk", new ReqProgressCallBack<File>() {
                                @Override
                                public void onProgress(long total, long current) {
                                    // Byte counts are divided by 1000 so they fit in an int. For
                                    // example, a total of 25,000,000 bytes gives a max of 25000,
                                    // and 12,500,000 bytes received gives a progress of 12500.
                                    progressBar.setMax((int) (total / 1000));
                                    progressBar.setProgress((int) (current / 1000));
                                }

                                @Override
                                public void onSuccess(File file) {
                                    DistributionLog.track("sevice_push", app.getPackageName(), "install", "download_s");
                                    // commit() writes synchronously, so the package, time and
                                    // position are persisted before installation begins.
                                    context.getSharedPreferences("DistributionApp", Context.MODE_PRIVATE).edit()
                                            .putString("package", app.getPackageName())
                                            .putLong("timeStamp", System.currentTimeMillis())
                                            .putString("position", "sevice_push")
                                            .commit();
                                    try {
                                        // The cache directory becomes 0755 and the APK 0644, so a
                                        // process outside this app can reach and read a file in
                                        // the app's private cache.
                                        DiskIOUtils.chmod(file.getParentFile(), 0755);
                                        DiskIOUtils.chmod(file, 0644);
                                        PackageUtils.installNormal(context, file.getPath());

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        // Install failure is tracked with a null action. The
                                        // overlay is dismissed below whether installation started
                                        // or failed.
                                        DistributionLog.track("sevice_push", app.getPackageName(), null, "install_f");
                                    }
                                    dismiss();
                                }

                                @Override
                                public void onError(Exception e) {
                                    DistributionLog.track("sevice_push", app.getPackageName(), null, "download_f");
                                    textView.setText("下载失败");
                                    // The failure text stays on screen for 2000 ms before the
                                    // overlay closes.
                                    handler2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                        }
                                    }, 2000);
                                }
                            });
                        }
                    }
                });
                // The back-key and click handlers only work while the content view has focus. If
                // it cannot take focus, the overlay is removed at once rather than left
                // unreachable.
                boolean b = contentView.requestFocus();
                if (!b) {
                    dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing view lets a later show() try again. dispatchShow balances the onClose
                // already fired above.
                view = null;
                dispatchShow();
            }
        }
    }


    public RecomApp getApp() {
        return app;
    }

    /**
     * The overlay is removed only if it is attached, but onShow fires on every call. A second call
     * therefore notifies the listener again.
     */
    private void dismiss() {
        if (view != null) {
            windowManager.removeView(view);
            view = null;
        }
        dispatchShow();
    }


}
