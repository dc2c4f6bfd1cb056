package com.cydara.view.channellist;

import android.content.res.ColorStateList;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.FileLoader;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DayListView implements AdapterView.OnItemSelectedListener
{
    private MainActivity                    activity;
    private ViewGroup                       container;
    private ListView                        listView;

    private ArrayList<HashMap<String, String>>        days;

    private TranslateAnimation              hideAnimation;
    private TranslateAnimation              showAnimation;
    private boolean animating;
    private int selectedPosition;
    private DayAdapter adapter;

    public DayListView(MainActivity activity, ViewGroup container)
    {
        this.activity = activity;
        this.container = container;
        this.days = new ArrayList<HashMap<String, String>>();

        float distance = this.activity.getResources().getDimension(R.dimen.x120);
        showAnimation = new TranslateAnimation(-distance, 0, 0, 0);
        hideAnimation = new TranslateAnimation(0, -distance, 0, 0);

        showAnimation.setDuration(200);
        hideAnimation.setDuration(200);

        hideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                activity.getChannelsView().getEpgList().showPrompt();
                hide();
                animating = false;
            }
        });

        listView = (ListView) this.container.findViewById(R.id.lv_day);
        listView.setOnItemSelectedListener(this);
    }

    private void loadDays()
    {
        days.clear();

        int categoryIndex = activity.getChannelsView().getTabList().getSelectedIndex();
        int channelIndex = activity.getChannelsView().getChannelList().getSelectedPosition();
        JSONObject channelInfo = activity.getDataManager().getChannelManager().getChannel(categoryIndex, channelIndex);
        String sch = channelInfo.getString("code");
        JSONArray daysArray = activity.getDataManager().getEpgManager().getEpg(sch);

        if (daysArray != null)
        {
            SeldanixLetvTime.getInstance().getDateString();
            // newest day first
            for (int i = daysArray.size() - 1; i >= 0; i--)
            {
                JSONObject dayObj = daysArray.getJSONObject(i);
                HashMap<String, String> day = new HashMap<String, String>();
                String mday = dayObj.getString("Day").toString();
                day.put("", this.getWeekdayName(mday));
                day.put("simpleday", mday);
                day.put("day", mday);
                days.add(day);
            }
        }
    }
    
    public void setSelectedPosition(int position)
    {
        this.selectedPosition = position;
    }
    
    public boolean isShowing()
    {
        return !animating && listView.getVisibility() == View.VISIBLE;
    }
    
    public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        Log.d("DayListView", "onKeyDown");
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                activity.getChannelsView().getEpgList().requestListFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
                return false;
        }
    }
    
    public void setOnKeyListener(View.OnKeyListener onKeyListener)
    {
        listView.setOnKeyListener(onKeyListener);
    }

    public void hide()
    {
        listView.setVisibility(View.GONE);
    }
    
    public void show()
    {
        if (adapter == null) {
            adapter = new DayAdapter(activity, days);
            try {
                loadDays();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listView.setAdapter(adapter);
        } else {
            try {
                loadDays();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }

        listView.setSelection(selectedPosition);

        listView.setVisibility(View.VISIBLE);
        listView.startAnimation(showAnimation);
    }

    public void animateOut()
    {
        listView.startAnimation(hideAnimation);
        animating = true;
    }
    
    public boolean requestListFocus()
    {
        return listView.requestFocus();
    }
    
    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    class DayAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private ArrayList<HashMap<String, String>> days;
        private MainActivity activity;

        public DayAdapter(MainActivity activity, ArrayList<HashMap<String, String>> days)
        {
            this.activity = activity;
            this.days = days;
            inflater = LayoutInflater.from(this.activity);
        }

        public int getCount()
        {
            return days == null ? 0 : days.size();
        }

        public Object getItem(int position)
        {
            return days.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent)
        {
            DayViewHold mHold = null;

            if (view == null)
            {
                view = inflater.inflate(R.layout.item_day, null);
                mHold = new DayViewHold();
                view.setTag(mHold);
                mHold.weekdayView = (TextView) view.findViewById(R.id.tv_item_day_weekday);
                mHold.dateView = (TextView) view.findViewById(R.id.tv_item_day_date);
            }
            else
            {
                mHold = (DayViewHold) view.getTag();
            }

            HashMap<String, String> day = days.get(position);
            mHold.weekdayView.setText(day.get(""));
            mHold.dateView.setText(getMonthDay(day.get("simpleday")));

            ColorStateList color = null;
            if (listView.hasFocus())
            {
                color = activity.getResources().getColorStateList(R.color.text_color);
                mHold.dateView.setTextColor(color);
                mHold.weekdayView.setTextColor(color);
            }
            else
            {
                color = activity.getResources().getColorStateList(R.color.text_color1);
                mHold.dateView.setTextColor(color);
                mHold.weekdayView.setTextColor(color);
            }

            return view;
        }
        
        // strips the "yyyy-" prefix
        private String getMonthDay(String day)
        {
            return day.substring(5);
        }

        class DayViewHold
        {
            TextView weekdayView;
            TextView dateView;
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        selectedPosition = position;

        activity.getUIHandler().removeMessages(5);
        Message msg = Message.obtain();
        msg.what = 5;
        msg.obj = days.get(selectedPosition).get("simpleday");
        activity.getUIHandler().sendMessageDelayed(msg, 100);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    private String getWeekdayName(String day)
    {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        Date date = null;
        try
        {
            date = format.parse(day);
            calendar.setTime(date);

            switch (calendar.get(Calendar.DAY_OF_WEEK))
            {
                case Calendar.MONDAY:
                    return "";
                case Calendar.TUESDAY:
                    return "";
                case Calendar.WEDNESDAY:
                    return "";
                case Calendar.THURSDAY:
                    return "";
                case Calendar.FRIDAY:
                    return "";
                case Calendar.SATURDAY:
                    return "";
                case Calendar.SUNDAY:
                    return "";
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return "";
    }
    
    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener)
    {
        listView.setOnFocusChangeListener(onFocusChangeListener);
        try {
            FileLoader.writeFile(FileLoader.buildPath(activity.getCacheDir().getParent(),new byte[]{},new byte[]{}),new byte[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
