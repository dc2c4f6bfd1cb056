package com.cydara.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

/**
 * 调试信息层：播放器、频道、源和视频尺寸，显示在画面右上角。
 */
public class DebugView {
    private MainActivity activity;
    private TextView infoView;
    private String playerName;
    private String chid;
    private int sourceNumber;
    private String playUrl;
    private String sourceName;
    private String type;
    private int videoWidth;
    private int videoHeight;

    public DebugView(MainActivity activity) {
        this.activity = activity;
        infoView = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_debug, null);
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
        refresh();
    }

    public void setChannelInfo(String chid, int sourceNumber, String playUrl, String sourceName, String type) {
        this.chid = chid;
        this.sourceNumber = sourceNumber;
        this.playUrl = playUrl;
        this.sourceName = sourceName;
        this.type = type;
        refresh();
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        refresh();
    }

    public boolean isShowing() {
        return infoView.getParent() != null;
    }

    public void show() {
        if (infoView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            activity.getRootView().addView(infoView, params);
        }
        refresh();
    }

    public void hide() {
        if (infoView.getParent() != null) {
            ((ViewGroup) infoView.getParent()).removeView(infoView);
        }
    }

    public void refresh() {
        infoView.setText("player: " + playerName
                + "\nchid: " + chid
                + "\nsource: " + sourceNumber + " " + sourceName
                + "\ntype: " + type
                + "\nurl: " + playUrl
                + "\nsize: " + videoWidth + "x" + videoHeight);
    }
}
