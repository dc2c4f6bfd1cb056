package com.cydara.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

/**
 * 播放状态提示：画面左上角显示“正在加载”或“播放失败”。
 */
public class PlayStatePromptView {
    private MainActivity activity;
    private TextView promptView;

    public PlayStatePromptView(MainActivity activity) {
        this.activity = activity;
        promptView = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_play_state_prompt, null);
    }

    public void showLoading() {
        promptView.setTextColor(activity.getResources().getColor(R.color.tv_text_primary));
        show(R.string.tv_play_state_loading);
    }

    public void showFailed() {
        promptView.setTextColor(activity.getResources().getColor(R.color.tv_text_error));
        show(R.string.tv_play_state_failed);
    }

    private void show(int textId) {
        promptView.setText(textId);
        if (promptView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            activity.getRootView().addView(promptView, params);
        }
    }

    public void hide() {
        if (promptView.getParent() != null) {
            ((ViewGroup) promptView.getParent()).removeView(promptView);
        }
    }
}
