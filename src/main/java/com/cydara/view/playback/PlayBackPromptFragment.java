/*
 * Shows the playback key-prompt overlay: a title, an elapsed/total time line, and a seek bar whose
 * custom thumb shows the wall-clock time at the selected point. The owning view passes in the
 * title, start time, position, duration and key listener before the fragment is attached.
 * onCreateView wires these into the views, and onStart draws any stored progress and focuses the
 * seek bar. Later progress arrives through showProgress. User moves on the bar go through
 * onProgressChanged, which updates both labels and schedules a delayed handler message carrying
 * the chosen position.
 */
package com.cydara.view.playback;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

import java.util.Date;

/**
 * 回看按键提示
 */

public class PlayBackPromptFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {


    private MainActivity activity;

    private float sizeRatio;
    private int position, duration;
    private LinearLayout keyPromptLayout;
    private TextView timeText, titleText;
    private SeekBar seekBar;
    private View.OnKeyListener keyListener;
    private PlayBackSeekBarThumb thumb;
    private String title;
    private Date startTime;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_play_back_prompt, null);

        // The host must be MainActivity; its sizeRatio scales the key icons and is also read by
        // the thumb.
        activity = (MainActivity) getActivity();
        sizeRatio = activity.getSizeRatio();
        // bindViews must run first: setupControls reads thumb, seekBar and keyPromptLayout, and it
        // assigns titleText, which the next line needs.
        bindViews(v);
        setupControls();

        titleText.setText(title);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // When both values are zero, nothing was handed over, so the thumb keeps its "00:00:00"
        // text; showProgress would also return early on a zero duration.
        if (position != 0 || duration != 0)
            showProgress(position, duration);

        // The seek bar takes focus so DPAD presses reach it and its key listener, and it moves by
        // its key progress increment.
        Log.d("PlayBackPromptFragment", "requestFocus:" + seekBar.requestFocus());
    }

    private void bindViews(View v) {
        // The thumb needs the activity, so this must run after the activity is set in
        // onCreateView.
        thumb = new PlayBackSeekBarThumb(activity);
        keyPromptLayout = (LinearLayout) v.findViewById(R.id.ll_key_prompt);
        seekBar = (SeekBar) v.findViewById(R.id.sb_play_back_seek_bar);
        timeText = (TextView) v.findViewById(R.id.tv_play_back_time);
    }

    private void setupControls() {
        thumb.setText("00:00:00");
        seekBar.setThumb(thumb);
        // Half the thumb width keeps the drawable centred on the progress point; with sizeRatio 1
        // the width is 100, so the offset is 50.
        seekBar.setThumbOffset(thumb.getIntrinsicWidth() / 2);
        seekBar.setOnKeyListener(keyListener);

        // Every child must be a TextView; index 0 becomes the title label.
        for (int i = 0; i < keyPromptLayout.getChildCount(); i++) {
            TextView keyPrompt = ((TextView) keyPromptLayout.getChildAt(i));
            LinearLayout.LayoutParams keyPromptLp = (LinearLayout.LayoutParams) keyPrompt.getLayoutParams();

            // the first child shows the title, the others carry a key icon
            if (i == 0)
                titleText = keyPrompt;
            else {
                // Index 0 is the left compound drawable; each non-title prompt must have one.
                Drawable drawable = keyPrompt.getCompoundDrawables()[0];
                // The icon is 24 units square after scaling; at sizeRatio 1.5 it is 36 by 36
                // pixels.
                drawable.setBounds(0, 0, (int) (24f * sizeRatio), (int) (24f * sizeRatio));
                keyPrompt.setCompoundDrawables(drawable, null, null, null);
            }

            keyPrompt.setLayoutParams(keyPromptLp);
        }

        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Values are in milliseconds. For example, position 65000 and duration 3725000 show
     * "01:05/01:02:05".
     */
    public void showProgress(int position, int duration) {

        // A zero duration gives nothing to scale against, and timeText is null until onCreateView
        // has run, so calls made before the view exists are dropped.
        if (duration == 0 || timeText == null)
            return;

        //格式化时间
        timeText.setText(formatDuration(position) + "/" + formatDuration(duration));


        // The max and step change only when the duration changes. The step is 1% of the duration
        // and at least 1: 3725000 gives 37250 ms per key press, and a duration of 50 gives 1.
        if (seekBar.getMax() != duration) {
            seekBar.setMax(duration);
            seekBar.setKeyProgressIncrement(Math.max(1, duration / 100));
        }


        // The thumb text is set before setProgress, so the bar's redraw already carries the new
        // clock time.
        thumb.setText(formatClockTime(position));

        seekBar.setProgress(position);
    }

    /**
     * Splits milliseconds into h/m/s and leaves out the hour field when it is zero. Hours do not
     * wrap, so 100 hours prints "100:00:00".
     */
    private String formatDuration(int duration) {
        int s = duration / 1000 % 60;
        int m = (duration / 1000 / 60) % 60;
        int h = duration / 1000 / 3600;

        StringBuilder sb = new StringBuilder();

        if (h != 0) {
            if (h < 10)
                sb.append("0");

            sb.append(h);
            sb.append(":");
        }

        if (m < 10)
            sb.append("0");

        sb.append(m);
        sb.append(":");

        if (s < 10)
            sb.append("0");

        sb.append(s);

        return sb.toString();
    }

    /**
     * Adds the position to startTime, which must be set, and reads the fields in the default time
     * zone. The result is always HH:mm:ss and wraps at midnight: 23:59:30 plus 45000 ms gives
     * "00:00:15".
     */
    private String formatClockTime(int position) {
        Date thumbTime = new Date(startTime.getTime() + position);
        int h = thumbTime.getHours();
        int m = thumbTime.getMinutes();
        int s = thumbTime.getSeconds();

        StringBuilder sb = new StringBuilder();

        if (h < 10)
            sb.append("0");

        sb.append(h);
        sb.append(":");

        if (m < 10)
            sb.append("0");

        sb.append(m);
        sb.append(":");

        if (s < 10)
            sb.append("0");

        sb.append(s);

        return sb.toString();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOnKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from showProgress arrive with fromUser false and are ignored here. A
        // max of 0 means showProgress has not yet sized the bar.
        if (fromUser && seekBar.getMax() != 0) {
            timeText.setText(formatDuration(progress) + "/" + formatDuration(seekBar.getMax()));
            thumb.setText(formatClockTime(progress));

            // The thumb text changed without its bounds moving, so the bar is repainted
            // explicitly.
            this.seekBar.invalidate();

            // The chosen position travels in arg1 under message code 11.
            Message message = Message.obtain();
            message.arg1 = progress;
            message.what = 11;

            // Removing the pending 11 first restarts the 2000 ms wait on every move, so only the
            // last position of a burst of key presses is sent.
            activity.getUIHandler().removeMessages(11);
            activity.getUIHandler().sendMessageDelayed(message, 2000);
        }
    }

    /**
     * Touch tracking needs no handling; only key-driven changes are acted on.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
