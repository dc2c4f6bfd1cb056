package com.cydara.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seldanix.live_utils.NetSpeed;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

/**
 * 缓冲提示：卡顿时显示在画面中央，带频道、源、已缓冲秒数和当前网速。
 */
public class BufferPromptView {
    private MainActivity activity;
    private View rootView;
    private TextView infoView;
    private String channelCode;
    private int srcid;
    private long showTime;
    private boolean showing;

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            refreshTimer();
        }
    };

    public BufferPromptView(MainActivity activity) {
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.layout_buffer_prompt, null);
        infoView = (TextView) rootView.findViewById(R.id.tv_buffer_prompt_info);
    }

    public void setSourceInfo(String channelCode, int srcid) {
        this.channelCode = channelCode;
        this.srcid = srcid;
    }

    public void show() {
        if (rootView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            activity.getRootView().addView(rootView, params);
        }
        showTime = System.currentTimeMillis();
        showing = true;
        refreshTimer();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * 刷新已缓冲时间与网速，显示期间每秒自动刷新一次。
     */
    public void refreshTimer() {
        activity.getUIHandler().removeCallbacks(tick);
        if (!showing) {
            return;
        }
        long seconds = (System.currentTimeMillis() - showTime) / 1000;
        int speed = (int) NetSpeed.getInstance().getSpeed();
        infoView.setText(activity.getString(R.string.tv_buffer_prompt_info, channelCode, srcid, (int) seconds, speed));
        activity.getUIHandler().postDelayed(tick, 1000);
    }

    public void hide() {
        activity.getUIHandler().removeCallbacks(tick);
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        showing = false;
    }
}
