/*
 * Shows the time-shift prompt panel: a TimeShiftBar for the shifted position, a line with the time
 * and programme text, and key prompts. The owning view passes in the time, programme list and
 * support flag before the fragment is attached. onCreateView copies them into the bar and hides
 * the cursor, programme line and key prompts when shifting is unsupported. The bar reports back
 * through onProgressUpdate, which formats the time with a day label. It then picks the programme
 * text, reading the owner's current offset to detect the live edge or the maximum shift.
 */
package com.cydara.view.timeshift;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONArray;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.widget.TimeShiftBar;

import java.util.Date;

/**
 * 时移提示
 */

public class TimeShiftPromptFragment extends Fragment implements TimeShiftBar.OnRefreshListener {

    private MainActivity activity;
    private TimeShiftBar timeShiftBar;
    private long time;
    private JSONArray epg;
    private TextView timeText, epgText;
    private LinearLayout epgLayout;
    private View cursorView;
    private boolean supportTimeShift;
    private float sizeRatio;

    /**
     * time, epg and support flag must be set before the view is created; later setEpg or
     * setSupportTimeShift calls do not reach the bar
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_time_shift_prompt, null);

        // The host must be MainActivity; it supplies sizeRatio here and the time-shift view read
        // in onProgressUpdate.
        activity = (MainActivity) getActivity();
        sizeRatio = activity.getSizeRatio();
        epgLayout = (LinearLayout) v.findViewById(R.id.ll_time_shift_epg);
        epgText = (TextView) v.findViewById(R.id.tv_time_shift_prompt_epg);
        timeText = (TextView) v.findViewById(R.id.tv_time_shift_prompt_time);
        timeShiftBar = (TimeShiftBar) v.findViewById(R.id.time_shift_bar);
        cursorView = v.findViewById(R.id.v_guangbiao);

        timeShiftBar.setTime(time);
        timeShiftBar.setEpg(epg);
        timeShiftBar.setSupportTimeShift(supportTimeShift);
        timeShiftBar.setOnRefreshListener(this);

        LinearLayout keyPromptLayout = (LinearLayout) v.findViewById(R.id.ll_time_shift_key_prompt);
        // Every child must be a TextView with a left compound drawable, which is scaled to 24
        // units square.
        for (int i = 0; i < keyPromptLayout.getChildCount(); i++) {
            TextView keyPrompt = (TextView) keyPromptLayout.getChildAt(i);
            Drawable drawable = keyPrompt.getCompoundDrawables()[0];
            drawable.setBounds(0, 0, (int) (24f * sizeRatio), (int) (24f * sizeRatio));
            keyPrompt.setCompoundDrawables(drawable, null, null, null);
        }

        // Unsupported shifting leaves only the bar and the time line visible.
        if (!supportTimeShift) {
            cursorView.setVisibility(View.GONE);
            epgLayout.setVisibility(View.GONE);
            keyPromptLayout.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Unlike setEpg, this also reaches a bar that already exists. Before onCreateView the value is
     * only stored.
     */
    public void setTime(long time) {
        this.time = time;

        if (timeShiftBar != null)
            timeShiftBar.setTime(this.time);
    }

    public void setEpg(JSONArray epg) {
        this.epg = epg;
    }

    /**
     * Asks the bar to redraw with its latest time; this does nothing before the view exists.
     */
    public void refreshBar() {
        if (timeShiftBar != null)
            timeShiftBar.invalidate();
    }

    public void setSupportTimeShift(boolean supportTimeShift) {
        this.supportTimeShift = supportTimeShift;
    }

    /**
     * offset is a time in milliseconds; the day label is "今天", "昨天" (the calendar day before now,
     * also across a month boundary) or the day of month
     */
    @Override
    public void onProgressUpdate(long offset, String epg) {
        Date offsetDate = new Date(offset);
        long now = SeldanixLetvTime.getInstance().getCurrentTimeMillis();

        Date nowDate = new Date(now);

        StringBuilder sb = new StringBuilder();

        // Only the day of the month is compared. With now on the 5th at 10:00 and an offset on the
        // 4th at 23:50:07, the text is "昨天 23:50:07"; two days back it is "3号" plus the time.
        if (nowDate.getDate() == offsetDate.getDate()) {
            sb.append("今天 ");
        } else if (new Date(now - 24 * 3600 * 1000L).getDate() == offsetDate.getDate()) {
            sb.append("昨天 ");
        } else {
            sb.append(offsetDate.getDate());
            sb.append("号");
        }


        // The Date getters use the device's default time zone.
        int hour = offsetDate.getHours();

        if (hour < 10) {
            sb.append("0");
        }

        sb.append(hour);

        sb.append(":");

        int min = offsetDate.getMinutes();

        if (min < 10)
            sb.append("0");

        sb.append(min);

        sb.append(":");

        int sec = offsetDate.getSeconds();

        if (sec < 10)
            sb.append("0");

        sb.append(sec);

        timeText.setText(sb);

        // An offset of zero means the live edge is reached, and 86400000 ms (24 hours) or more
        // means the maximum shift. Otherwise the bar's programme text is shown, or nothing.
        if (activity.getTimeShiftPromptView().getCurrentOffset() == 0) {
            epgText.setText("已达到当前直播时间");
        } else if (activity.getTimeShiftPromptView().getCurrentOffset() >= 86400000) {
            epgText.setText("已达到最大时移限制");
        } else if (epg != null) {
            epgText.setText(epg);
        } else {
            epgText.setText("");
        }
    }

}
