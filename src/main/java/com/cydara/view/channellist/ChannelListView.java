/*
 * Drives the channel column of the channel browser: a ListView whose rows come from the channel
 * list of the tab the channel controller holds. loadChannels fills and positions it, the ListView
 * callbacks record selectedPosition and play a clicked channel through the controller, and
 * handleKeyDown moves focus left to the tab list or right to the EPG list held by ChannelsView.
 * ChannelAdapter reads each row from JSON, fetches a missing EPG title asynchronously, marks the
 * playing channel with an animation and picks text colours by whether the list has focus.
 * loadChannels must run before setData, because the adapter is created there.
 */
package com.cydara.view.channellist;

import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.cydara.model.EPGManager;
import com.cydara.model.bean.ChannelList;
import com.cydara.model.bean.ChannelTab;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.util.Utils;

import java.util.ArrayList;

public class ChannelListView implements View.OnFocusChangeListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {
    private static final String TAG = "ChannelListView";
    /**
     * Screen size ratio from the activity, used to scale the prompt drawable.
     */
    private float scaleRatio = 1.0f;

    private MainActivity activity;
    private ViewGroup container;

    private TextView rightPromptText;

    private RelativeLayout promptLayout;
    private TextView emptyText;

    private View channelLine;

    private ListView channelListView;
    private ChannelAdapter adapter;
    /**
     * Last selected or clicked row; setData resets it to 0 when the data changes.
     */
    private int selectedPosition;

    public ChannelListView(MainActivity activity, ViewGroup container) {
        this.activity = activity;
        scaleRatio = this.activity.getSizeRatio();

        this.container = container;

        bindViews();
        setupViews();
    }

    private void bindViews() {
        channelListView = (ListView) container.findViewById(R.id.lv_Channels);
        rightPromptText = (TextView) container.findViewById(R.id.tv_prompt_right0);
        promptLayout = (RelativeLayout) container.findViewById(R.id.rl_prompt0);
        emptyText = (TextView) container.findViewById(R.id.tv_channels_empty);
        channelLine = container.findViewById(R.id.v_channel_line);
    }

    private void setupViews() {
        // Index 3 of getCompoundDrawables is the bottom drawable; it is given explicit bounds of
        // 20 × scaleRatio pixels square and set back as the bottom drawable, because
        // setCompoundDrawables draws only with the bounds already set.
        Drawable drawableRight = rightPromptText.getCompoundDrawables()[3];
        drawableRight.setBounds(0, 0, (int) (20 * scaleRatio), (int) (20 * scaleRatio));
        rightPromptText.setCompoundDrawables(null, null, null, drawableRight);

        channelListView.setOnItemSelectedListener(this);
        channelListView.setOnFocusChangeListener(this);
        channelListView.setOnItemClickListener(this);

        // With no rows the ListView shows emptyText instead.
        channelListView.setEmptyView(emptyText);
    }

    public void setOnKeyListener(View.OnKeyListener onKeyListener) {
        channelListView.setOnKeyListener(onKeyListener);
    }

    public void showPromptLayout() {
        // In touch mode the prompt is never shown, and the channel line stays as it was.
        if (activity.getWindow().getDecorView().isInTouchMode())
            return;

        channelLine.setVisibility(View.GONE);
        promptLayout.setVisibility(View.VISIBLE);
    }

    public void showChannelLine() {
        channelLine.setVisibility(View.VISIBLE);
        promptLayout.setVisibility(View.GONE);
    }

    /**
     * position -1 restores the controller's channel index; any other value selects that row
     * directly.
     */
    public void loadChannels(int position) {
        if (activity.getWindow().getDecorView().isInTouchMode()) {
            showChannelLine();
        }
        ChannelList channels = activity.getDataManager().getChannelManager().getTabs()
                .get(activity.getChannelController().getTabIndex()).getChannelList();
        // The adapter is created once and then only given new channels, so the ListView keeps its
        // adapter.
        if (adapter == null) {
            adapter = new ChannelAdapter(activity, channels);
            channelListView.setAdapter(adapter);
        } else {
            adapter.setChannels(channels);
            adapter.notifyDataSetChanged();
        }

        int selectedIndex = activity.getChannelController().getChannelIndex();
        if (position == -1) {
            // The playing channel is placed the y300 dimension below the top of the list instead
            // of at the very top.
            channelListView.setSelectionFromTop(selectedIndex, (int) activity.getResources().getDimension(R.dimen.y300));
        } else {
            channelListView.setSelection(position);
        }
        requestListFocus();
    }

    public boolean requestListFocus() {
        if (!channelListView.requestFocus()) {
            Log.e(TAG, "channel list requst foucs failed!");
            return false;
        }

        return true;
    }

    /**
     * Replaces the rows only when a different ChannelList object is passed, so calling again with
     * the same list keeps the current scroll and selection.
     */
    public void setData(ChannelList channelList) {
        if (channelList != adapter.getChannels()) {
            adapter.setChannels(channelList);
            // notifyDataSetInvalidated is used rather than notifyDataSetChanged, since the rows
            // now belong to another list.
            adapter.notifyDataSetInvalidated();

            // The list is scrolled to the top only in touch mode, but selectedPosition is reset in
            // every case.
            if (activity.getWindow().getDecorView().isInTouchMode()) {
                channelListView.setSelection(0);
            }
            selectedPosition = 0;
        }
    }

    /**
     * Returns true for the four direction keys and false for any other key, so only those count as
     * handled by this column.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
        Log.d(TAG, "onKeyDown");
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The EPG list is animated out only after focus has moved to the tab list; if the
                // focus request fails it stays.
                if (activity.getChannelsView().getTabList().requestListFocus()) {
                    if (activity.getChannelsView().getEpgList().isShowing()) {
                        activity.getChannelsView().getEpgList().animateOut();
                    }
                }

                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showChannelLine();
                // Right always hides the prompt, opens the EPG list when it is closed, then gives
                // it focus.
                boolean epgShowing = activity.getChannelsView().getEpgList().isShowing();
                if (!epgShowing) {
                    activity.getChannelsView().getEpgList().show();
                }
                // 获取焦点
                activity.getChannelsView().getEpgList().requestListFocus();
                break;
            // Up and down are claimed without any action here.
            case KeyEvent.KEYCODE_DPAD_UP:
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * 事件监听
     */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemSelected position:" + position);
        // While the EPG list is open, any pending message 5 is removed before a new one is queued,
        // so quick scrolling leaves a single message 100 ms after the last selection.
        selectedPosition = position;

        ChannelsView mChannelsView = activity.getChannelsView();
        if (mChannelsView.getEpgList().isShowing()) {
            activity.getUIHandler().removeMessages(5);
            activity.getUIHandler().sendEmptyMessageDelayed(5, 100);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d(TAG, "onNothingSelected:" + parent);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        Log.d(TAG, "onFocusChange:" + view + " has:" + hasFocus);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick:" + position);
        selectedPosition = position;

        // The tab is taken from the tab list's selection, which may differ from the controller's
        // current tab.
        int selectedTabIndex = activity.getChannelsView().getTabList().getSelectedIndex();
        int tabIndex = activity.getChannelController().getTabIndex();
        int selectedChannelIndex = activity.getChannelController().getChannelIndex();
        // Clicking the channel already playing in the same tab does nothing; any other row is
        // played through the controller.
        if (selectedTabIndex == tabIndex && selectedPosition == selectedChannelIndex) {
        } else {
            activity.getChannelController().setFocusId(0);

            try {
                activity.getChannelController().playChannel(selectedTabIndex, selectedPosition, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /***********
     * adapter
     *************/
    class ChannelAdapter extends BaseAdapter {
        private MainActivity activity;
        private ChannelList channels;
        private LayoutInflater inflater;

        public ChannelAdapter(MainActivity activity, ChannelList channels) {
            super();
            this.activity = activity;
            this.channels = channels;
            this.inflater = LayoutInflater.from(this.activity);
        }

        public void setChannels(ChannelList channels) {
            this.channels = channels;
        }

        public ChannelList getChannels() {
            return channels;
        }

        @Override
        public int getCount() {
            // With no ChannelList the count is 0, so the ListView shows its empty view.
            return channels == null ? 0 : channels.getChannelCount();
        }

        @Override
        public Object getItem(int position) {
            return channels.getChannel(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            class ChannelViewHold {
                TextView channelIdView;
                TextView nameView;
                TextView epgView;
                ImageView adIconView;
                ImageView playingView;
            }

            // A new row caches its child views in the tag; a recycled row reuses them.
            ChannelViewHold hold = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_channel, null);

                hold = new ChannelViewHold();
                hold.channelIdView = (TextView) convertView.findViewById(R.id.tv_item_channel_chid);
                hold.nameView = (TextView) convertView.findViewById(R.id.tv_item_channel_name);
                hold.epgView = (TextView) convertView.findViewById(R.id.tv_item_channel_epg);
                hold.adIconView = (ImageView) convertView.findViewById(R.id.iv_ad);
                hold.playingView = (ImageView) convertView.findViewById(R.id.iv_playing);
                convertView.setTag(hold);
            } else {
                hold = (ChannelViewHold) convertView.getTag();
            }

            JSONObject channel = channels.getChannel(position);
            // A missing channel or a JSON error sets convertView to null, but hold is still used
            // for the colours below.
            if (channel == null) {
                convertView = null;
            } else {
                try {
                    String chid = Utils.padChannelNumber(channel.getString("chid"));
                    String chname = channel.getString("name");
                    final String chcode = channel.getString("code");
                    String adImg = channel.getString("adUrl");
                    String epg = channel.getString("epg");
                    final ChannelViewHold viewHolder = hold;
                    // The EPG view is tagged with this channel's code so a reply for a channel
                    // that left this row can be recognised.
                    hold.epgView.setTag(chcode);

                    if (TextUtils.isEmpty(epg)) {
                        activity.getDataManager().getEpgManager().requestPrograms(activity.getUIHandler(),
                                activity.getThreadPool(), chcode, new EPGManager.ProgramCallBack() {
                                    @Override
                                    public void onPrograms(ArrayList<JSONObject> programs) {
                                        // If the row was reused, for example for channel B before
                                        // channel A's programs arrived, the tag is B's code and
                                        // A's result is ignored.
                                        if (!chcode.equals(viewHolder.epgView.getTag())) {
                                            return;
                                        }
                                        // No programs shows the no-info text; otherwise the first
                                        // program's title is shown.
                                        if (programs == null || programs.size() == 0) {
                                            viewHolder.epgView.setText(R.string.no_channel_info);
                                        } else {
                                            viewHolder.epgView.setText(programs.get(0).getString("title"));
                                        }
                                    }
                                });
                    } else {
                        hold.epgView.setText(epg);
                    }
                    hold.channelIdView.setText(chid);
                    hold.nameView.setText(chname);


                    // An empty URL or the literal text "null" hides the ad icon.
                    if (TextUtils.isEmpty(adImg) || adImg.equals("null")) {
                        hold.adIconView.setVisibility(View.GONE);
                    } else {
                        Glide.with(activity).load(adImg).into(hold.adIconView);
                        hold.adIconView.setVisibility(View.VISIBLE);
                    }
                    // The playing marker is shown only when the tab list's selected tab is the
                    // controller's tab and this row is the controller's channel.
                    if (activity.getChannelsView().getTabList().getSelectedIndex() == activity.getChannelController().getTabIndex()
                            && position == activity.getChannelController().getChannelIndex()) {
                        hold.playingView.setVisibility(View.VISIBLE);
                        hold.playingView.setBackgroundResource(R.drawable.fram_anim_playing);
                        AnimationDrawable animationDrawable = (AnimationDrawable) hold.playingView.getBackground();
                        animationDrawable.start();
                    } else {
                        // A recycled row may still run the animation, so it is stopped and the
                        // background cleared before the row is hidden.
                        if (hold.playingView.getBackground() != null) {
                            ((AnimationDrawable) hold.playingView.getBackground()).stop();
                            hold.playingView.setBackground(null);
                        }
                        hold.playingView.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    convertView = null;
                }
            }

            // Colours follow list focus, so ChannelsView redraws the list on every focus change to
            // switch between the two colour sets.
            if (channelListView.hasFocus()) {
                ColorStateList csl = activity.getResources().getColorStateList(R.color.text_color);
                hold.channelIdView.setTextColor(csl);
                hold.epgView.setTextColor(csl);
                hold.nameView.setTextColor(csl);
                hold.channelIdView.setBackgroundResource(R.drawable.bg_channel_item_chid);
            } else {
                ColorStateList csl = activity.getResources().getColorStateList(R.color.text_color1);
                hold.channelIdView.setTextColor(csl);
                hold.epgView.setTextColor(csl);
                hold.nameView.setTextColor(csl);
                hold.channelIdView.setBackgroundResource(R.drawable.bg_channel_item_chid_no_focus);
            }
            return convertView;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Redraws the rows, so the playing marker and the focus colours follow the current state.
     */
    public void refresh() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * 设置频道列表的焦点监听
     */
    public void setOnFocusChangeListener(View.OnFocusChangeListener channelInListOnFocusChangeListener) {
        channelListView.setOnFocusChangeListener(channelInListOnFocusChangeListener);
    }

    /**
     * 点击上翻页
     */
    public void scrollPageUp() {
        // For rows 10 to 17 visible, pageSize is 7 and row 3 is selected; with row 4 first, 4 − 7
        // = −3 is raised to 0.
        int lastVisible = channelListView.getLastVisiblePosition();
        int firstVisible = channelListView.getFirstVisiblePosition();
        int pageSize = lastVisible - firstVisible;
        int pos = firstVisible - pageSize;
        if (pos < 0)
            pos = 0;

        channelListView.setSelection(pos);
    }

    /**
     * 点击下翻页
     */
    public void scrollPageDown() {
        // Selects the last visible row, so the list advances by the rows that were on screen.
        int count = channelListView.getLastVisiblePosition();
        channelListView.setSelection(count);
    }
}
