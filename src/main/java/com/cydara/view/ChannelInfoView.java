package com.cydara.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

/**
 * 频道信息条：频道号、频道名、当前与下一节目、是否支持时移。显示在画面底部，hide() 时移除。
 */
public class ChannelInfoView extends SeldanixView {
    private MainActivity activity;
    private View rootView;
    private TextView numberView;
    private TextView nameView;
    private TextView currentView;
    private TextView nextView;
    private TextView timeShiftView;

    private String channelNumber;
    private String channelName;
    private boolean supportTimeShift;
    private String currentProgram;
    private String nextProgram;
    private boolean showing;

    public ChannelInfoView(MainActivity activity) {
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.layout_channel_info, null);
        numberView = (TextView) rootView.findViewById(R.id.tv_channel_info_number);
        nameView = (TextView) rootView.findViewById(R.id.tv_channel_info_name);
        currentView = (TextView) rootView.findViewById(R.id.tv_channel_info_current);
        nextView = (TextView) rootView.findViewById(R.id.tv_channel_info_next);
        timeShiftView = (TextView) rootView.findViewById(R.id.tv_channel_info_time_shift);
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setSupportTimeShift(boolean supportTimeShift) {
        this.supportTimeShift = supportTimeShift;
    }

    public void setCurrentProgram(String currentProgram) {
        this.currentProgram = currentProgram;
    }

    public void setNextProgram(String nextProgram) {
        this.nextProgram = nextProgram;
    }

    /**
     * 显示信息条，不设自动隐藏；首帧渲染后由 MainActivity 再 show() 并定时隐藏。
     */
    public void showDefault() {
        refresh();
        show();
    }

    public void show() {
        if (rootView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            activity.getRootView().addView(rootView, params);
        }
        rootView.setVisibility(View.VISIBLE);
        showing = true;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * 把保存的频道信息写到界面上。
     */
    public void refresh() {
        numberView.setText(channelNumber);
        nameView.setText(channelName);
        String noProgram = activity.getString(R.string.no_channel_info);
        currentView.setText(activity.getString(R.string.tv_channel_info_current,
                currentProgram == null ? noProgram : currentProgram));
        nextView.setText(activity.getString(R.string.tv_channel_info_next,
                nextProgram == null ? noProgram : nextProgram));
        timeShiftView.setVisibility(supportTimeShift ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hide() {
        activity.getUIHandler().removeMessages(MainActivity.MSG_HideChannelInfoView);
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        showing = false;
    }
}
