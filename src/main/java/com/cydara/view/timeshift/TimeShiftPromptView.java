/*
 * Drives time shifting of the live stream. show resizes the shared fragment container into a
 * 270-unit bottom strip and attaches a TimeShiftPromptFragment; hide clears handler messages 8 and
 * 9, the pending offset and the fragment. handleKey moves a pending offset back or forward in
 * 10-second steps that grow under quick repeated presses. The offset is clamped so that start plus
 * offset stays between 0 and 24 hours, and every left or right press re-arms messages 8 and 9.
 * setEpg reduces a day-grouped programme list to today's and the previous day's entries with
 * parsed dates.
 */
package com.cydara.view.timeshift;

import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.SeldanixView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 时移显示
 */

public class TimeShiftPromptView extends SeldanixView {

    private MainActivity activity;
    private TimeShiftPromptFragment fragment;
    private FrameLayout fragmentContainer;

    /**
     * Pending shift in milliseconds on top of the controller's time-shift start; a larger value
     * means further into the past, and it can go negative down to minus the start.
     */
    private long timeOffset;
    private JSONArray epgData;

    /**
     * Multiplier of the 10-second step, from 1 to 50, set by accelerate.
     */
    private int seekStep = 1;
    /**
     * Time of the previous left or right press and the count of quick repeats, used only by
     * accelerate.
     */
    private long lastKeyTime;
    private int repeatCount;
    private float sizeRatio;
    private boolean supportTimeShift;

    public TimeShiftPromptView(MainActivity activity) {
        this.activity = activity;
        sizeRatio = this.activity.getSizeRatio();
        fragmentContainer = (FrameLayout) this.activity.findViewById(R.id.fl_fragment_content);
    }

    public void show() {

        // New params are made on every show, dropping any rules left by other overlays; the height
        // of 270 units gives 405 pixels at sizeRatio 1.5.
        RelativeLayout.LayoutParams fragmentContainerLp = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT, (int) (270f * sizeRatio));
        fragmentContainerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fragmentContainer.setLayoutParams(fragmentContainerLp);

        fragment = new TimeShiftPromptFragment();
        // The setters run before commit, so the fragment's view is built from the controller's
        // elapsed time, the trimmed programme list and the flag.
        fragment.setTime(activity.getSourceController().getTimeShiftElapsed());
        fragment.setEpg(epgData);
        fragment.setSupportTimeShift(supportTimeShift);
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_fragment_content, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void hide() {
        activity.getUIHandler().removeMessages(9);
        activity.getUIHandler().removeMessages(8);

        // Resetting the offset makes the next show start from the controller's own start.
        timeOffset = 0;

        if (fragment != null) {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragment = null;
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public boolean handleKey(int keyCode, KeyEvent event) {

        // The controller's current shift start in milliseconds; the clamps below apply to it plus
        // timeOffset.
        long offset = activity.getSourceController().getTimeShiftStart();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:

                if (!supportTimeShift)
                    return true;

                // Each press restarts message 8 at 5000 ms and message 9 at 2000 ms, so during a
                // run of presses they fire only after the last one.
                activity.getUIHandler().removeMessages(8);
                activity.getUIHandler().sendEmptyMessageDelayed(8, 5000);
                activity.getUIHandler().removeMessages(9);
                activity.getUIHandler().sendEmptyMessageDelayed(9, 2000);

                // shift further back, at most 24 hours
                if (timeOffset + offset < 24 * 60 * 60 * 1000) {
                    accelerate();

                    // accelerate runs first, so the new step applies to this press: step 1 adds
                    // 10000 ms, and step 50 adds 500000 ms.
                    timeOffset += seekStep * 10 * 1000;

                    // For example, start 86395000 plus a 10000 ms step overshoots 86400000, so
                    // timeOffset becomes 5000.
                    if (timeOffset + offset > 24 * 60 * 60 * 1000)
                        timeOffset = 24 * 60 * 60 * 1000 - offset;

                    // needs show to have run; the bar shows play time minus the pending
                    // shift
                    fragment.setTime(activity.getSourceController().getTimeShiftElapsed() - timeOffset);
                    fragment.refreshBar();
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if (!supportTimeShift)
                    return true;

                activity.getUIHandler().removeMessages(8);
                activity.getUIHandler().sendEmptyMessageDelayed(8, 5000);
                activity.getUIHandler().removeMessages(9);
                activity.getUIHandler().sendEmptyMessageDelayed(9, 2000);

                // shift forward, not past the live time
                if (timeOffset + offset > 0) {
                    accelerate();

                    timeOffset -= seekStep * 10 * 1000;

                    if (timeOffset + offset < 0)
                        timeOffset = 0 - offset;

                    // Same as the left branch: the bar shows elapsed time minus the pending
                    // offset.
                    fragment.setTime(activity.getSourceController().getTimeShiftElapsed() - timeOffset);
                    fragment.refreshBar();
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:

                // pausing works only in time shift (live state 1) after rendering starts; otherwise
                // the key is still consumed below
                if (activity.getSourceController().getLiveState() != 1 || !activity.isRenderStarted())
                    break;

                // Resuming re-arms message 8 after 5000 ms; pausing removes it so none stays
                // pending while paused.
                if (activity.getLivePlayer().isPause()) {
                    activity.getUIHandler().removeMessages(8);
                    activity.getUIHandler().sendEmptyMessageDelayed(8, 5000);
                    activity.getLivePlayer().start();
                } else {
                    activity.getUIHandler().removeMessages(8);
                    activity.getLivePlayer().pause();
                }

                return true;
            case KeyEvent.KEYCODE_MENU:
                activity.showMenu();
                activity.getChannelController().setFocusId(2);
                return true;
            default:
                return false;
        }
        // Reached only from the Enter branch's break, so the key is consumed even when nothing
        // happened.
        return true;
    }

    /**
     * Clears the pending shift without hiding the panel.
     */
    public void resetOffset() {
        timeOffset = 0;
    }

    // grows the seek step while the key is pressed repeatedly in quick succession
    private void accelerate() {
        // Presses under 200 ms apart raise repeatCount, capped at 20. Counts 3–4 give step 2, 5–7
        // give 6, 8–11 give 12, 12–14 give 20, 15–17 give 32 and 18–20 give 50. The first two
        // quick repeats keep the current step, and a gap of 200 ms or more resets it to 1.
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - lastKeyTime;
        lastKeyTime = currentTime;

        if (interval < 200) {
            if (repeatCount < 20)
                repeatCount++;

            if (repeatCount > 17) {
                seekStep = 50;
            } else if (repeatCount > 14) {
                seekStep = 32;
            } else if (repeatCount > 11) {
                seekStep = 20;
            } else if (repeatCount > 7) {
                seekStep = 12;
            } else if (repeatCount > 4) {
                seekStep = 6;
            } else if (repeatCount > 2) {
                seekStep = 2;
            }
        } else {
            repeatCount = 0;
            seekStep = 1;
        }
    }

    /**
     * The list is searched for the entry whose "Day" equals the current date string; the result
     * holds the previous day's entries, if any, followed by today's. No match, a null list or any
     * exception, such as a missing key or a parse failure, leaves epgData null.
     */
    public void setEpg(JSONArray epg) {

        if (epg != null) {
            try {
                epgData = new JSONArray();
                int j = -1;

                for (int i = 0; i < epg.size(); i++) {
                    JSONObject obj = epg.getJSONObject(i);
                    if (obj.getString("Day").equals(SeldanixLetvTime.getInstance().getDateString())) {
                        j = i;
                        break;
                    }
                }

                // keep today's programmes and the previous day's
                if (j != -1) {
                    if (j != 0)
                        parseEpgDay(epg.getJSONObject(j - 1).getString("Day"), epg.getJSONObject(j - 1).getJSONArray("Data"));

                    parseEpgDay(epg.getJSONObject(j).getString("Day"), epg.getJSONObject(j).getJSONArray("Data"));
                } else {
                    epgData = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                epgData = null;
            }
        } else {
            epgData = null;
        }
    }

    /**
     * Appends to epgData, which must already exist. Each programme's "time" is joined with the day
     * and parsed as yyyy-MM-dd HH:mm in the default time zone; a ParseException reaches setEpg's
     * catch.
     */
    private void parseEpgDay(String day, JSONArray epg) throws ParseException {
        for (int c = 0; c < epg.size(); c++) {
            JSONObject obj = epg.getJSONObject(c);
            JSONObject tmp = new JSONObject();
            tmp.put("title", obj.getString("title"));
            tmp.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + " " + obj.getString("time")));
            epgData.add(tmp);
        }
    }

    /**
     * For example, start 600000 plus timeOffset 30000 returns 630000; the fragment compares this
     * with 0 and 86400000.
     */
    public long getCurrentOffset() {
        return activity.getSourceController().getTimeShiftStart() + timeOffset;
    }

    public void setSupportTimeShift(boolean supportTimeShift) {
        this.supportTimeShift = supportTimeShift;
    }
}
