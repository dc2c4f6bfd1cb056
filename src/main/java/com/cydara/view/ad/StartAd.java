/*
 * Shows the launch splash ad, first trying the Dangbei splash container and falling back to a
 * locally drawn splash with its own countdown when that is disabled or fails. The fallback picks
 * either a recommended app from StartUpAdManager or an image from StartAdManager, adds the view
 * straight to the activity's window and counts down one second at a time through the handler. The
 * Dangbei callbacks and the ADEventListener callbacks share adSource, which dispatchClose logs
 * before calling the base class. show must run first, since it starts the chain that reaches every
 * callback and showStartAd.
 */
package com.cydara.view.ad;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.PackageUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dangbei.euthenia.manager.DangbeiAdManager;
import com.dangbei.euthenia.manager.OnAdDisplayListener;
import com.dangbei.euthenia.ui.IAdContainer;
import com.veldenia.adview.callback.ADEventListener;
import com.cydara.model.ad.AdLog;
import com.cydara.model.ad.DistributionLog;
import com.cydara.model.ad.JDPLiveAdControl;
import com.cydara.model.ad.StartAdManager;
import com.cydara.model.ad.StartUpAdManager;
import com.cydara.model.bean.RecomApp;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.util.Utils;

import java.io.File;

/**
 * 启动广告
 */
public class StartAd extends Ad implements OnAdDisplayListener, ADEventListener {
    private MainActivity activity;
    private View splashView;
    private TextView countdownText;
    private int countdown;

    /**
     * Label passed to AdLog.logSplashAd on each dispatchClose; the Dangbei and ADEventListener
     * success callbacks set it to "dangbei" and "huoqiang", and onAdFailed sets it back to "null".
     */
    private String adSource = "null";

    StartAd(MainActivity activity) {
        this.activity = activity;
        // Message 1 drives the fallback countdown: each tick lowers countdown by one and shows it,
        // and at zero the splash is removed and dispatchShow fires instead of another tick being
        // queued.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        // Returns when showStartAd has never inflated the view, so a stray tick
                        // does nothing.
                        if (null == countdownText) {
                            return;
                        }
                        // With countdown 5 the text goes 4, 3, 2, 1, 0, and the fifth tick, about
                        // five seconds after the first was queued, removes the splash.
                        countdown--;
                        countdownText.setText(countdown + "");
                        if (countdown <= 0) {
                            removeStartAdView();
                            dispatchShow();
                        } else {
                            sendEmptyMessageDelayed(1, 1000);
                        }
                        break;
                }
            }
        };
    }

    public void show() {
        Log.d("StartAd", "open()");
        loadSplashAd();
    }

    /**
     * The Dangbei container reports through this object's OnAdDisplayListener methods; a null
     * container and a disabled Dangbei both go to onFailed, which draws the fallback splash.
     */
    public void loadSplashAd() {
        if (StartAdManager.getInstance(activity.getApplicationContext()).isDangbeiEnabled()) {
            // 首先加载当贝开屏。
            IAdContainer splashAdContainer = DangbeiAdManager.getInstance().createSplashAdContainer(activity);
            // 需要手动设置 setOnAdDisplayListener
            if (null == splashAdContainer) {
                onFailed(new Exception("dangbei is null"));
            } else {
                splashAdContainer.setOnAdDisplayListener(this);
                splashAdContainer.open();
            }
        } else {
            onFailed(new Exception("dangbei disable"));
        }
    }

    /**
     * Builds the fallback splash, sets countdown from the chosen source, attaches the view full
     * screen and queues the first countdown tick.
     */
    private void showStartAd() {
        splashView = LayoutInflater.from(activity).inflate(R.layout.layout_start_ad, null);
        countdownText = (TextView) splashView.findViewById(R.id.tv_countdown);

        final StartUpAdManager sam = StartUpAdManager.getInstance(activity.getApplicationContext());
        final RecomApp app = sam.getCurrentApp();
        // True when the background is already set here, so dispatchClose can fire as soon as the
        // view is attached; stays false only when the app image must be fetched by Glide.
        boolean isDispared = false;
        if (app == null) {
            StartAdManager sadm = StartAdManager.getInstance(activity.getApplicationContext());
            String img = sadm.getCurrentAdPath();
            Log.d("StartAd", "img:" + img);
            if (img != null) {
                Drawable drawable = BitmapDrawable.createFromPath(img);
                splashView.setBackground(drawable);
                // The path from StartAdManager also sets the duration; with no path the bundled
                // image is used for 5 seconds.
                countdown = sadm.getAdDuration();
            } else {
                splashView.setBackgroundResource(R.mipmap.live_loading);
                countdown = 5;
            }
            isDispared = true;
        } else {
            DistributionLog.track(sam.getSourceTag(), app.getPackageName(), "show", null);
            sam.recordShown(app);
            countdown = 7; //默认值
            // The cached image is looked up in the folder from readCachedApps under the MD5 of the
            // image URL, so the same URL always maps to the same file name.
            File imgFile = new File(sam.readCachedApps(), MathProxy.getMd5(app.getImgUrl()));
            if (imgFile.exists()) {
                Drawable drawable = BitmapDrawable.createFromPath(imgFile.getPath());
                splashView.setBackground(drawable);
                isDispared = true;
            } else {
                // No cached file: the image is loaded asynchronously and dispatchClose waits for
                // it to arrive.
                Glide.with(activity).load(app.getImgUrl()).into(new SimpleTarget() {
                    @Override
                    public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                        applyResource((Drawable) resource, transition);
                    }

                    public void applyResource(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // splashView is null once the splash has been removed, so an image that
                        // arrives late is dropped and dispatchClose is not fired for it.
                        if (null != splashView) {
                            splashView.setBackground(resource);
                            dispatchClose();
                        }
                    }
                });
            }

            if (!android.text.TextUtils.isEmpty(app.getUrl())) {
                splashView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pending ticks are cancelled first so the countdown cannot remove the
                        // view or call dispatchShow a second time after the click.
                        handler.removeMessages(1);
                        removeStartAdView();
                        dispatchShow();
                        // An installed app is opened and logged as "enter"; otherwise a download
                        // dialog is shown with the same source tag.
                        if (PackageUtils.isPackageExisted(activity, app.getPackageName())) {
                            DistributionLog.track(sam.getSourceTag(), app.getPackageName(), "enter", null);
                            Utils.openTarget(activity, app.getStartParams(), app.getPackageName());
                        } else {
                            final DownloadDialog dialog = new DownloadDialog(activity);
                            dialog.setApp(app);
                            dialog.setPosition(sam.getSourceTag());
                            dialog.show();
                        }
                    }
                });
            }
        }

        countdownText.setText(countdown + "");

        WindowManager.LayoutParams viewLp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        viewLp.flags = 0x00000400;
        viewLp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // The view goes into the activity's window manager, not into a layout, so
        // removeStartAdView must take it out the same way.
        activity.getWindowManager().addView(splashView, viewLp);

        if (isDispared) {
            dispatchClose();
        }

        // Focus is requested so the attached view receives remote input such as the click above.
        splashView.requestFocus();
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * Clearing splashView makes a second call do nothing and lets the Glide callback see that the
     * splash is gone.
     */
    public void removeStartAdView() {
        if (splashView != null) {
            activity.getWindowManager().removeView(splashView);
            splashView = null;
        }
    }

    /**
     * 当贝
     */
    @Override
    public void onDisplaying() {
        Log.d("StartAd", "onDisplaying()");
        // The Dangbei ad is on screen, so the source is recorded before dispatchClose logs it.
        adSource = "dangbei";
        dispatchClose();
    }

    @Override
    public void onFailed(Throwable throwable) {
        throwable.printStackTrace();
        Log.d("StartAd", "onFailed()");
        // Any Dangbei failure, including the two raised in loadSplashAd, ends in the fallback
        // splash.
        showStartAd();
    }

    /**
     * Finishing, terminating, skipping and triggering the Dangbei ad all lead to dispatchShow;
     * onClosed only logs.
     */
    @Override
    public void onFinished() {
        Log.d("StartAd", "onFinished()");
        dispatchShow();
    }

    @Override
    public void onClosed() {
        Log.d("StartAd", "onClosed()");
    }

    @Override
    public void onTerminated() {
        Log.d("StartAd", "onTerminated()");
        dispatchShow();
    }

    @Override
    public void onSkipped() {
        Log.d("StartAd", "onSkipped()");
        dispatchShow();
    }


    @Override
    public void onTriggered() {
        Log.d("StartAd", "onTriggered()");
        dispatchShow();
    }

    @Override
    public void onAdFailed() {
        Log.e("wxxx", "onAdFailed()");
        // Clears the source and restarts the Dangbei attempt, which can still end in the fallback
        // splash.
        adSource = "null";
        loadSplashAd();
    }

    @Override
    public void onAdClosed() {
        Log.e("wxxx", "onAdClosed()");
        // Runs on the activity's UI handler because it hides the ad view before dispatchShow.
        activity.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                JDPLiveAdControl.hideAd(activity);
                dispatchShow();
            }
        });
    }

    @Override
    public void onAdLoaded() {
        Log.e("wxxx", "onAdLoaded()");
        activity.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // The source is set before dispatchClose so this ad is logged as "huoqiang", and
                // the splash is shown only after that.
                adSource = "huoqiang";
                dispatchClose();
                JDPLiveAdControl.showSplashAd(activity, StartAd.this);
                // 这里获取数据成功，然后展示开屏广告
            }
        });
    }

    @Override
    protected void dispatchClose() {
        // Every close, whichever path leads here, is logged with the current adSource before the
        // base class runs.
        AdLog.logSplashAd(activity, adSource);
        super.dispatchClose();
    }
}
