package com.veldenia.adview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counts down from a number of seconds, showing the seconds left and telling the listener on
 * every tick, the last one at zero.
 */
public class ChronometerView extends TextView {

    public interface OnTickChangeListener {
        void onTickChanged(ChronometerView chronometer, long remainSeconds);
    }

    private int baseSeconds;
    private long remainSeconds;
    private OnTickChangeListener listener;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            remainSeconds--;
            update();
            if (remainSeconds > 0) {
                postDelayed(this, 1000);
            } else {
                running = false;
            }
        }
    };

    public ChronometerView(Context context) {
        super(context);
    }

    public ChronometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBaseSeconds(int seconds) {
        baseSeconds = seconds;
        remainSeconds = seconds;
        setText(String.valueOf(seconds));
    }

    public void setOnTickChangeListener(OnTickChangeListener listener) {
        this.listener = listener;
    }

    public void start() {
        removeCallbacks(tick);
        remainSeconds = baseSeconds;
        running = true;
        setText(String.valueOf(remainSeconds));
        postDelayed(tick, 1000);
    }

    private void update() {
        setText(String.valueOf(remainSeconds));
        if (listener != null) {
            listener.onTickChanged(this, remainSeconds);
        }
    }
}
