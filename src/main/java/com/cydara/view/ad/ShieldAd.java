/*
 * Shows a promoted app in the activity's floatChannelAd image view, using the
 * ShieldChannelAdManager for the given channel. show() displays the ad at once when the manager is
 * already loaded; otherwise it loads it and, on success, posts showAd to the main thread. hide()
 * sets dismissed, so a load that finishes later shows nothing. Showing fires the listener's
 * onClose and hiding fires onShow. Clicking launches the installed app or starts a DownloadDialog
 * tagged with the manager's source tag.
 */
package com.cydara.view.ad;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import cn.seldanix.process_utils.PackageUtils;

import com.bumptech.glide.Glide;
import com.cydara.model.ManagerLoadCallback;
import com.cydara.model.ad.DistributionLog;
import com.cydara.model.ad.ShieldChannelAdManager;
import com.cydara.model.bean.RecomApp;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.util.Utils;

public class ShieldAd extends Ad {
    private MainActivity activity;
    private String channel;
    private boolean dismissed;
    /**
     * Assigned in show(). showAd and the click handler both read it, so show() must run before
     * either.
     */
    ShieldChannelAdManager channelAdManager;

    public ShieldAd(MainActivity activity, String chanel) {
        this.activity = activity;
        this.channel = chanel;
    }

    public void show() {
        channelAdManager = ShieldChannelAdManager.getInstance(activity.getApplicationContext(), channel);
        boolean isAdLoaded = channelAdManager.isLoaded();

        if (isAdLoaded) {
            showAd();
        } else {

            channelAdManager.load(new ManagerLoadCallback() {
                @Override
                public void onLoadResult(boolean loaded) {
                    if (loaded) {

                        // showAd touches views, so it is posted to the main looper rather than run
                        // inside the load callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showAd();
                            }
                        });
                    }
                }
            });
        }

    }

    private void showAd() {

        // dismissed is never reset, so once hide() has run this instance never shows again.
        if (!dismissed) {
            final RecomApp app = channelAdManager.getTopApp();
            if (app != null) {
                dispatchClose();
                DistributionLog.track(channelAdManager.getSourceTag(), app.getPackageName(), "show", null);

                ImageView adView = (ImageView) activity.findViewById(R.id.floatChannelAd);
                adView.setVisibility(View.VISIBLE);
                Glide.with(activity).load(app.getImgUrl()).into(adView);
                adView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean packageExisted = PackageUtils.isPackageExisted(activity, app.getPackageName());

                        if (packageExisted) {
                            DistributionLog.track(channelAdManager.getSourceTag(), app.getPackageName(), "enter", null);
                            Utils.openTarget(activity, app.getStartParams(), app.getPackageName());
                        } else {
                            // The ad image stays visible while the DownloadDialog panel downloads.
                            DownloadDialog downloadDialog = new DownloadDialog(activity);
                            downloadDialog.setApp(app);
                            downloadDialog.setPosition(channelAdManager.getSourceTag());
                            downloadDialog.show();

                        }
                    }
                });

                adView.requestFocus();
            }
        }

    }


    public void hide() {
        dismissed = true;
        ImageView adView = (ImageView) activity.findViewById(R.id.floatChannelAd);
        // Only a visible ad is cleared and reported, so repeated hide() calls fire onShow at most
        // once.
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setImageDrawable(null);
            adView.setVisibility(View.GONE);
            dispatchShow();
        }

    }
}
