/*
 * Drives the tab column of the channel list: it binds a ListView of channel tabs to the tab list
 * held by the activity's channel manager, draws each row as a picture or a name, and reports
 * selection changes to the activity's UI handler. showTabs must run before rows appear, since it
 * builds the adapter on its first call and later only refreshes it. Selections and clicks both go
 * through onItemSelected, which toggles the down prompt and posts a delayed message. Key and focus
 * listeners are handed straight to the inner ListView.
 */
package com.cydara.view.channellist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydara.model.bean.ChannelTab;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

import java.util.ArrayList;

public class TabListView implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener{

    private MainActivity activity;

    private TabAdapter adapter;

    private ViewGroup rootView;

    private ImageView promptDown;

    private ListView tabList;

    /**
     * Last selected tab position; seeded from the channel controller in showTabs and overwritten
     * on every selection or click.
     */
    private int selectedIndex;


    public TabListView(MainActivity activity,ViewGroup root){
        this.activity = activity;
        this.rootView = root;
        findViews();
        bindListeners();
    }

    private void findViews(){
        tabList = (ListView) rootView.findViewById(R.id.lv_tabs);
        promptDown = (ImageView) rootView.findViewById(R.id.iv_prompt_down);
    }

    private void bindListeners(){
        tabList.setOnItemSelectedListener(this);
        tabList.setOnItemClickListener(this);
    }

    public void setOnKeyListener(View.OnKeyListener listener){
        tabList.setOnKeyListener(listener);
    }

    public void showPromptDown(){
        if(promptDown.getVisibility() != View.VISIBLE)
            promptDown.setVisibility(View.VISIBLE);
    }

    public void hidePromptDown(){
        promptDown.setVisibility(View.INVISIBLE);
    }

    public void showTabs(int i){
        Log.d("wccc", "show!!!");
        // In touch mode the list gets the taller y720 height and the prompt's parent container is
        // removed from layout; otherwise the list is shorter, y680, leaving room for the visible
        // prompt container.
        if (activity.getWindow().getDecorView().isInTouchMode()) {
            tabList.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.y720);
            ((ViewGroup) promptDown.getParent()).setVisibility(View.GONE);
        } else {
            tabList.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.y680);
            ((ViewGroup) promptDown.getParent()).setVisibility(View.VISIBLE);
        }
        selectedIndex = activity.getChannelController().getTabIndex();
        // The adapter is created once and keeps the tab list it was given, so later calls only
        // notify it and changes show up only if they were made to that same list object.
        if(adapter == null){
            adapter = new TabAdapter(activity,activity.getDataManager().getChannelManager().getTabs());
            tabList.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
        // A value of -1 means no explicit target: the controller's current tab is scrolled to sit
        // y249 below the top of the list. Any other value is selected directly.
        if (i == -1)
            tabList.setSelectionFromTop(activity.getChannelController().getTabIndex(), (int) activity.getResources().getDimension(R.dimen.y249));
        else
            tabList.setSelection(i);
    }
        

    /**
     * Up and down are reported as handled without any action here, right moves focus to the
     * channel list, and every other key returns false so the caller can handle it.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                activity.getChannelsView().getChannelList().requestListFocus();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Log.d("TabListView","onItemSelected position:"+i);

        selectedIndex = i;
        // Reaching the last tab hides the down prompt because nothing lies below it; any other tab
        // shows it.
        if(selectedIndex == activity.getDataManager().getChannelManager().getTabs().size()-1){
            hidePromptDown();
        }else{
            showPromptDown();
        }
        // Any pending message with code 4 is dropped before a new one is posted 100 ms later, so
        // fast scrolling delivers only the final position: moving across tabs 2, 3 and 4 within
        // 100 ms sends one message with arg1 = 4.
        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = selectedIndex;
        activity.getUIHandler().removeMessages(4);
        activity.getUIHandler().sendMessageDelayed(msg, 100);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Log.d("TabListView","onNothingSelected:"+adapterView);
    }

    public boolean requestListFocus(){
        return tabList.requestFocus();
    }


    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener){
        tabList.setOnFocusChangeListener(listener);
    }

    class TabAdapter extends BaseAdapter{

        private ArrayList<ChannelTab> tabs;
        private LayoutInflater inflater;
        private Context context;

        public TabAdapter(Context context,ArrayList<ChannelTab> tabs) {
            this.tabs = tabs;
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // A null tab list gives an empty list instead of failing in getCount.
            return tabs == null ? 0 : tabs.size();
        }

        @Override
        public Object getItem(int i) {
            return tabs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHold holder = null;
            // Rows are inflated once and then reused through the holder stored in the tag, so each
            // field set below is set on both branches of each choice to avoid showing a previous
            // row's state.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_tab,null);
                holder = new ViewHold();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_tab_name);
                holder.bgView = (ImageView) convertView.findViewById(R.id.iv_tab_bg);
                convertView.setTag(holder);
            }else{
                holder = (ViewHold) convertView.getTag();
            }

            String iconUrl = tabs.get(position).getPic();
            // Tabs without a picture show their name and hide the background view; tabs with one
            // clear the name and let Glide load the picture into the background view.
            if(iconUrl == null){
                holder.bgView.setImageDrawable(null);
                holder.bgView.setVisibility(View.INVISIBLE);
                holder.nameView.setText(tabs.get(position).getTagName());
            }else{
                holder.nameView.setText("");
                holder.bgView.setVisibility(View.VISIBLE);
                Glide.with(context).load(iconUrl).into(holder.bgView);
            }

            // The colour list depends on whether the tab list has focus at bind time, so a focus
            // change only recolours rows once they are bound again, for example after
            // notifyDataSetChanged.
            if (tabList.hasFocus()) {
                ColorStateList csl = activity.getResources().getColorStateList(R.color.text_color);
                holder.nameView.setTextColor(csl);
            } else {
                ColorStateList csl = activity.getResources().getColorStateList(R.color.text_color1);
                holder.nameView.setTextColor(csl);
            }
            return convertView;
        }

        class ViewHold{
            ImageView bgView;
            TextView nameView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Clicks reuse the selection path, so touch input updates the prompt and posts the same
        // delayed message as D-pad movement.
        onItemSelected(adapterView, view, i, l);
    }
}
