package com.cydara.view;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

/**
 * 数字键选台：收集最多 3 位频道号并显示在右上角，停止输入 2 秒或输满 3 位后按频道号播放。
 */
public class ChidSelectView {
    private static final int MAX_DIGITS = 3;
    private static final long INPUT_DELAY = 2000;

    private MainActivity activity;
    private TextView numberView;
    private StringBuilder number = new StringBuilder();

    private Runnable commit = new Runnable() {
        @Override
        public void run() {
            playInput();
        }
    };

    public ChidSelectView(MainActivity activity) {
        this.activity = activity;
        numberView = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_chid_select, null);
    }

    /**
     * 只处理数字键，其它按键返回 false 交给后续处理。
     */
    public boolean handleKey(int keyCode, KeyEvent event) {
        int digit;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            digit = keyCode - KeyEvent.KEYCODE_0;
        } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        } else {
            return false;
        }
        number.append(digit);
        numberView.setText(number);
        if (numberView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            activity.getRootView().addView(numberView, params);
        }
        activity.getUIHandler().removeCallbacks(commit);
        if (number.length() >= MAX_DIGITS) {
            playInput();
        } else {
            activity.getUIHandler().postDelayed(commit, INPUT_DELAY);
        }
        return true;
    }

    private void playInput() {
        activity.getUIHandler().removeCallbacks(commit);
        String chid = number.toString();
        number.setLength(0);
        if (numberView.getParent() != null) {
            ((ViewGroup) numberView.getParent()).removeView(numberView);
        }
        if (!activity.getChannelController().playByChid(chid)) {
            activity.showToast(activity.getString(R.string.tv_chid_not_found, chid));
        }
    }
}
