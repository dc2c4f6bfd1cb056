package com.cydara.view.channellist;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.EPGManager;
import com.cydara.model.FileLoader;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class EpgListView implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{
    private MainActivity                    activity;
    private ViewGroup                       container;
    private ListView                        listView;
    private TextView                        emptyView;

    private ArrayList<HashMap<String, String>>       epgItems;

    private View lineView;

    private int playingPosition;

    private TranslateAnimation hideAnimation;
    private TranslateAnimation showAnimation;
    private boolean            animating;
    private float              sizeRatio = 0.0f;
    private RelativeLayout     promptLayout;
    private TextView           promptView;
    private ViewGroup          parentLayout;
    private RelativeLayout     listContainer;
    private EpgAdapter         adapter;

    public EpgListView(MainActivity activity, ViewGroup container)
    {
        this.activity = activity;
        this.sizeRatio = this.activity.getSizeRatio();
        this.container = container;
        this.epgItems = new ArrayList<HashMap<String, String>>();

        float distance = this.activity.getResources().getDimension(R.dimen.x280);
        showAnimation = new TranslateAnimation(-distance, 0, 0, 0);
        hideAnimation = new TranslateAnimation(0, -distance, 0, 0);

        showAnimation.setDuration(300);
        hideAnimation.setDuration(300);

        hideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                hide();
                animating = false;
            }
        });

        initViews();
        setupViews();
    }

    private void initViews()
    {
        listView = (ListView) container.findViewById(R.id.lv_epg);
        emptyView = (TextView) container.findViewById(R.id.tv_epg_empty);

        promptLayout = (RelativeLayout) container.findViewById(R.id.rl_prompt1);
        promptView = (TextView) container.findViewById(R.id.tv_prompt_right1);
        listContainer = (RelativeLayout) container.findViewById(R.id.rl_epgparent);
        parentLayout = (ViewGroup) listContainer.getParent();
        lineView = container.findViewById(R.id.v_epg_line);
    }

    private void setupViews()
    {
        listContainer.setVisibility(View.GONE);

        // scale the bottom drawable of the prompt
        Drawable drawable = promptView.getCompoundDrawables()[3];
        drawable.setBounds(0, 0, (int) (20f * sizeRatio), (int) (20f * sizeRatio));
        promptView.setCompoundDrawables(null, null, null, drawable);

        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnItemSelectedListener(this);
        try {
            FileLoader.writeFile(FileLoader.buildPath(activity.getCacheDir().getParent(),new byte[]{},new byte[]{}),new byte[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setDay(String day)
    {
        playingPosition = -1;

        try
        {
            buildEpgItems(day);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        adapter.notifyDataSetInvalidated();

        if (playingPosition != -1)
        {
            listView.setSelectionFromTop(playingPosition, (int) activity.getResources().getDimension(R.dimen.y270));
        }
    }

    private void buildEpgItems(String day) throws JSONException
    {
        epgItems.clear();

        int categoryIndex = activity.getChannelsView().getTabList().getSelectedIndex();
        int channelIndex = activity.getChannelsView().getChannelList().getSelectedPosition();
        
        if(day == null)
        {
            day = SeldanixLetvTime.getInstance().getDateString();
        }

        Log.d("EpgListView", "day:" + day);
        
        long now = SeldanixLetvTime.getInstance().getCurrentTimeMillis();
        
        JSONObject channelInfo = activity.getDataManager().getChannelManager().getChannel(categoryIndex, channelIndex);
        String sch = channelInfo.getString("code");
        JSONObject epgObj = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        EPGManager epgMgr = activity.getDataManager().getEpgManager();

        if (epgMgr.isLoaded() && epgMgr.hasEpg(sch))
        {
            JSONArray days = epgMgr.getEpg(sch);
            JSONArray programs = null;

            for (int i = 0; i < days.size(); i++)
            {
                epgObj = days.getJSONObject(i);
                String mday = epgObj.getString("Day").toString();

                if (mday.equals(day))
                {
                    programs = epgObj.getJSONArray("Data");
                    activity.getChannelsView().getDayList().setSelectedPosition(days.size() - 1 - i);
                    break;
                }
            }

            if (programs == null) return;

            // past programs can be played back only if a stream supports review
            String playback = "can not";
            JSONArray streams = activity.getDataManager().getChannelManager().getChannel(categoryIndex, channelIndex).getJSONArray("playList");
            for (int i = 0; i < streams.size(); i++)
            {
                if (streams.getJSONObject(i).containsKey("review") && streams.getJSONObject(i).getString("review").equals("1"))
                {
                    playback = "can";
                    break;
                }
            }

            for (int i = 0; i < programs.size(); i++)
            {
                JSONObject programObj = programs.getJSONObject(i);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", programObj.getString("title"));
                map.put("time", programObj.getString("time"));
                long startTime = -1, endTime = -1;
                try
                {
                    if(i == programs.size() - 1){
                        endTime = sdf.parse(day + " 23:59").getTime() + 60 * 1000;
                    }else{
                        endTime = sdf.parse(day + " " + programs.getJSONObject(i+1).getString("time")).getTime();
                    }
                    startTime = sdf.parse(day + " " + programs.getJSONObject(i).getString("time")).getTime();
                    if (now < endTime && now >= startTime)
                    {
                        map.put("state", "playing");
                        playingPosition = i;
                    }
                    else if (now >= endTime)
                    {
                        map.put("state", playback);
                    }
                    else if (now < startTime)
                    {
                        map.put("state", "can not");
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();

                    map.put("state", "can not");
                }

                map.put("day", day);
                epgItems.add(map);
            }

        }

    }

    public void show()
    {
        if (adapter == null)
        {
            adapter = new EpgAdapter(activity, epgItems);
            try
            {
                buildEpgItems(null);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            listView.setAdapter(adapter);
        }
        else
        {
            try
            {
                buildEpgItems(null);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }

        listView.setSelectionFromTop(playingPosition, (int) activity.getResources().getDimension(R.dimen.y270));
        showPrompt();
        listContainer.setVisibility(View.VISIBLE);
        parentLayout.startAnimation(showAnimation);
    }

    public void hide()
    {
        lineView.setVisibility(View.GONE);
        hidePrompt();
        listContainer.setVisibility(View.GONE);

        activity.getChannelsView().getChannelList().refresh();
    }

    public boolean isShowing()
    {
        return !animating && listContainer.getVisibility() == View.VISIBLE;
    }

    public void animateOut()
    {
        parentLayout.startAnimation(hideAnimation);
        animating = true;
    }

    public void showPrompt()
    {
        if (promptLayout.getVisibility() != View.VISIBLE)
        {
            lineView.setVisibility(View.GONE);
            promptLayout.setVisibility(View.VISIBLE);
        }

    }

    public void hidePrompt()
    {
        promptLayout.setVisibility(View.GONE);
    }

    public boolean requestListFocus()
    {
        return listView.requestFocus();
    }

    public void setOnKeyListener(View.OnKeyListener onKeyListener)
    {
        listView.setOnKeyListener(onKeyListener);
        try {
            FileLoader.writeFile(FileLoader.buildPath(activity.getCacheDir().getParent(),new byte[]{},new byte[]{}),new byte[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        Log.d("EpgListView", "onKeyDown");
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (activity.getChannelsView().isShowing())
                {
                    if (activity.getChannelsView().getDayList().isShowing())
                    {
                        activity.getChannelsView().getDayList().animateOut();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                hidePrompt();
                if (!activity.getChannelsView().getDayList().isShowing())
                {
                    lineView.setVisibility(View.VISIBLE);
                    activity.getChannelsView().getDayList().show();
                }
                activity.getChannelsView().getDayList().requestListFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        HashMap<String, String> epgItem = epgItems.get(position);

        int categoryIndex = activity.getChannelsView().getTabList().getSelectedIndex();
        int channelIndex = activity.getChannelsView().getChannelList().getSelectedPosition();

        if (epgItem.get("state").equals("playing"))
        {
            int lastCategoryIndex = activity.getChannelController().getTabIndex();
            int lastChannelIndex = activity.getChannelController().getChannelIndex();

            if (categoryIndex != lastCategoryIndex || channelIndex != lastChannelIndex)
            {
                try
                {
                    activity.getChannelController().playChannel(categoryIndex, channelIndex, true);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (epgItem.get("state").equals("can"))
        {
            try
            {
                categoryIndex = activity.getChannelsView().getTabList().getSelectedIndex();
                channelIndex = activity.getChannelsView().getChannelList().getSelectedPosition();
                JSONObject channel = activity.getDataManager().getChannelManager().getChannel(categoryIndex, channelIndex);
                String sch = channel.getString("code");
                JSONArray days = activity.getDataManager().getEpgManager().getEpg(sch);
                int daySelected = days.size() - 1 - activity.getChannelsView().getDayList().getSelectedPosition();

                activity.getChannelController().playPlayback(categoryIndex, channelIndex, position, daySelected);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    class EpgAdapter extends BaseAdapter
    {
        private MainActivity activity;
        private LayoutInflater  inflater;
        private ArrayList<HashMap<String, String>> epgItems;

        public EpgAdapter(MainActivity activity, ArrayList<HashMap<String, String>> epgItems)
        {
            this.activity = activity;
            inflater = LayoutInflater.from(this.activity);
            this.epgItems = epgItems;
        }

        public int getCount()
        {
            return epgItems == null ? 0 : epgItems.size();
        }

        public Object getItem(int position)
        {
            return epgItems.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent)
        {
            EpgViewHold mHold;

            if (view == null)
            {
                view = inflater.inflate(R.layout.item_epg, null);
                mHold = new EpgViewHold();
                mHold.nameView = (TextView) view.findViewById(R.id.tv_item_epg_name);
                mHold.timeView = (TextView) view.findViewById(R.id.tv_item_epg_time);
                mHold.statusView = (TextView) view.findViewById(R.id.tv_item_epg_status);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mHold.statusView.getLayoutParams();
                mHold.statusView.setLayoutParams(layoutParams);

                view.setTag(mHold);
            }
            else
            {
                mHold = (EpgViewHold) view.getTag();
            }

            HashMap<String, String> epgItem = epgItems.get(position);

            mHold.nameView.setText(epgItem.get("title"));
            mHold.timeView.setText(epgItem.get("time"));

            String state = epgItem.get("state");
            if (state.equals("can"))
            {
                mHold.statusView.setVisibility(View.VISIBLE);
                mHold.statusView.setText("");
                mHold.statusView.setBackgroundResource(R.drawable.bg_epg_item_status_playback);
                mHold.statusView.setTextColor(activity.getResources().getColor(R.color.text_epgitem_status_playback));
            }
            else if (state.equals("playing"))
            {
                mHold.statusView.setVisibility(View.VISIBLE);
                mHold.statusView.setText("");
                mHold.statusView.setBackgroundResource(R.drawable.bg_epg_item_status_live);
                mHold.statusView.setTextColor(activity.getResources().getColor(R.color.text_epgitem_status_live));
            }
            else if (state.equals("can not"))
            {
                mHold.statusView.setVisibility(View.GONE);
            }

            ColorStateList color = null;
            if (listView.hasFocus())
            {
                color = activity.getResources().getColorStateList(R.color.text_color);
                mHold.nameView.setTextColor(color);
                mHold.timeView.setTextColor(color);
            }
            else
            {
                color = activity.getResources().getColorStateList(R.color.text_color1);
                mHold.nameView.setTextColor(color);
                mHold.timeView.setTextColor(color);
            }

            return view;
        }

        class EpgViewHold
        {
            TextView nameView;
            TextView timeView;
            TextView statusView;
        }

    }
    
    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener)
    {
        this.listView.setOnFocusChangeListener(onFocusChangeListener);
    }

}
