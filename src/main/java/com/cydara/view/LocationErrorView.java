package com.cydara.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

/**
 * 地区变化提示：告诉用户已按新定位切换线路，可直接去修改位置或关闭。
 */
public class LocationErrorView extends SeldanixView implements View.OnClickListener {
    private MainActivity activity;
    private View rootView;
    private View setButton;
    private View okButton;

    public LocationErrorView(MainActivity activity) {
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.layout_location_error, null);
        setButton = rootView.findViewById(R.id.tv_location_error_set);
        okButton = rootView.findViewById(R.id.tv_location_error_ok);
        setButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    public void show() {
        if (rootView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            activity.getRootView().addView(rootView, params);
        }
        okButton.requestFocus();
    }

    @Override
    public void onClick(View view) {
        activity.clearCurrentSeldanixView();
        if (view == setButton) {
            // The operator view is shown with focus 4, as the settings menu does.
            activity.getChannelController().setFocusId(4);
            activity.showSetOperatorView();
        } else {
            activity.getChannelController().setFocusId(0);
        }
    }

    @Override
    public void hide() {
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }
}
