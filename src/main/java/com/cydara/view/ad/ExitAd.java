/*
 * Exit confirmation dialog that can also promote an app chosen by ExitAdManager. The constructor
 * takes the manager's current app. show() records and tracks that app only when it has a download
 * URL, then opens ExitDialog, which uses the same test to choose between a plain exit layout and
 * one with a download button. The download button launches the app if it is installed, or
 * otherwise hands it to a DownloadDialog at the "app_exit" position. The exit button calls
 * release() on the host MainActivity.
 */
package com.cydara.view.ad;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.seldanix.process_utils.PackageUtils;

import com.bumptech.glide.Glide;
import com.cydara.model.ad.DistributionLog;
import com.cydara.model.ad.ExitAdManager;
import com.cydara.model.bean.RecomApp;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.util.Utils;
import com.cydara.util.WarnLog;

public class ExitAd extends Ad {
    private FragmentManager fragmentManager;

    private RecomApp app;

    private ExitAdManager manager;

    ExitAd(Context context, FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        manager = ExitAdManager.getInstance(context);
        this.app = manager.getCurrentApp();
    }

    public void show() {
        // This test matches the one in onCreateView, so a show is recorded only when the download
        // button will actually appear.
        if (app != null && app.getUrl() != null) {
            manager.recordShown(app);
            DistributionLog.track("app_exit", app.getPackageName(), "show", null);
        }
        ExitDialog exitDialog = new ExitDialog();
        exitDialog.setExitAd(this);
        exitDialog.show(fragmentManager, "ExitDialog");
    }


    public RecomApp getApp() {
        return app;
    }

    public static class ExitDialog extends DialogFragment implements View.OnClickListener {

        /**
         * Control that receives focus in onStart: the exit button when there is no ad, the
         * download button otherwise.
         */
        private View view;
        /**
         * Set through a setter rather than fragment arguments. If the fragment is recreated this
         * stays null, and onCreateView falls back to the plain exit layout.
         */
        private ExitAd exitAd;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.ExitDialogTheme);
        }

        public void setExitAd(ExitAd exitAd) {
            this.exitAd = exitAd;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View inflate = inflater.inflate(R.layout.dialog_exit, null);
            ImageView img = (ImageView) inflate.findViewById(R.id.iv_img);
            TextView exit = (TextView) inflate.findViewById(R.id.tv_exit);
            TextView download = (TextView) inflate.findViewById(R.id.tv_downLoad);
            TextView cancel = (TextView) inflate.findViewById(R.id.tv_cancel);


            // No-ad layout: the download button is hidden, the exit button's left margin is zeroed
            // so it sits flush, and a bundled default image is shown.
            if (exitAd == null || exitAd.getApp() == null || exitAd.getApp().getUrl() == null) {
                view = exit;
                download.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) exit.getLayoutParams();
                layoutParams.leftMargin = 0;
                exit.setLayoutParams(layoutParams);

                img.setBackgroundResource(R.mipmap.default_exit);
            } else {
                view = download;
                Glide.with(this).load(exitAd.getApp().getImgUrl()).into(img);
            }

            download.setOnClickListener(this);
            exit.setOnClickListener(this);
            cancel.setOnClickListener(this);
            return inflate;
        }

        @Override
        public void onStart() {
            super.onStart();
            view.requestFocus();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            view = null;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_exit) {
                WarnLog.onSourceReady();
                ((MainActivity) getActivity()).release();
                dismissAllowingStateLoss();
            } else if (v.getId() == R.id.tv_downLoad) {

                boolean packageExisted = PackageUtils.isPackageExisted(getContext(), exitAd.getApp().getPackageName());

                if (packageExisted) {
                    DistributionLog.track("app_exit", exitAd.getApp().getPackageName(), "enter", null);

                    Utils.openTarget(getActivity(), exitAd.getApp().getStartParams(), exitAd.getApp().getPackageName());
                    dismissAllowingStateLoss();
                } else {
                    // DownloadDialog keeps the activity rather than this fragment, so its panel
                    // and download continue after this dialog is dismissed.
                    DownloadDialog downloadDialog = new DownloadDialog(getActivity());

                    downloadDialog.setPosition("app_exit");
                    dismissAllowingStateLoss();
                    downloadDialog.setApp(exitAd.getApp());
                    downloadDialog.show();
                }
            } else if (v.getId() == R.id.tv_cancel) {
                dismissAllowingStateLoss();
            }
        }
    }


}
