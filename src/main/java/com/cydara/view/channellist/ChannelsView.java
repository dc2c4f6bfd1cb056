/*
 * Hosts the channel browser panel, building the tab, channel, EPG and day lists over one layout
 * and registering itself as the key and focus listener of each. Focus changes set currentTab, and
 * handleKey routes every key other than back and menu to the list with that index. Each key press
 * reschedules UI message 3 for 7 seconds, and hide removes it. show starts a VoiceController and
 * hide stops it, while onStart and onStop register and clear the paging voice commands.
 */
package com.cydara.view.channellist;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bftv.fui.constantplugin.bean.InterceptorNet;
import com.bftv.fui.thirdparty.InterceptionData;
import com.bftv.fui.thirdparty.VoiceFeedback;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.SeldanixView;
import com.cydara.voice.BfTell;
import com.cydara.voice.VoiceAdapter;
import com.cydara.voice.VoiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelsView extends SeldanixView implements View.OnFocusChangeListener, View.OnKeyListener, VoiceAdapter {
    private MainActivity activity;
    private LinearLayout channelsLayout;
    private TabListView tabList;
    private ChannelListView channelList;
    private EpgListView epgList;
    private DayListView dayList;
    /**
     * Index of the list that has focus: 0 tabs, 1 channels, 2 EPG, 3 days; hide sets it back to 1.
     */
    private int currentTab;
    private VoiceController voiceController;

    public ChannelsView(MainActivity activity) {
        this.activity = activity;
        channelsLayout = (LinearLayout) (this.activity.findViewById(R.id.ll_channels));

        tabList = new TabListView(this.activity, channelsLayout);
        channelList = new ChannelListView(this.activity, channelsLayout);
        epgList = new EpgListView(this.activity, channelsLayout);
        dayList = new DayListView(this.activity, channelsLayout);

        // All four lists report keys and focus here, which keeps currentTab and the message 3
        // timer in step with the user.
        tabList.setOnKeyListener(this);
        tabList.setOnFocusChangeListener(this);

        channelList.setOnKeyListener(this);
        channelList.setOnFocusChangeListener(this);

        epgList.setOnKeyListener(this);
        epgList.setOnFocusChangeListener(this);

        dayList.setOnKeyListener(this);
        dayList.setOnFocusChangeListener(this);
    }

    public boolean handleKey(int keyCode, KeyEvent keyEvent) {
        Log.d("ChannelsView", "onKeyDown");

        boolean ret = true;
        // Any key handled here pushes message 3 back to 7 seconds from now.
        activity.getUIHandler().removeMessages(3);
        activity.getUIHandler().sendEmptyMessageDelayed(3, 7000);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                activity.getUIHandler().removeMessages(3);
                // Back cancels the timer before the panel is cleared, so message 3 does not fire
                // afterwards.
                activity.clearCurrentSeldanixView();

                activity.getChannelController().setFocusId(0);
                break;
            case KeyEvent.KEYCODE_MENU:
                activity.getChannelController().setFocusId(2);
                activity.showMenu();
                break;
            default:
                // A currentTab outside 0 to 3 leaves the key unhandled.
                switch (currentTab) {
                    case 0:
                        ret = tabList.handleKeyEvent(keyCode, keyEvent);
                        break;
                    case 1:
                        ret = channelList.handleKeyDown(keyCode, keyEvent);
                        break;
                    case 2:
                        ret = epgList.handleKeyDown(keyCode, keyEvent);
                        break;
                    case 3:
                        ret = dayList.handleKeyDown(keyCode, keyEvent);
                        break;
                    default:
                        ret = false;
                        break;
                }
                break;
        }

        return ret;
    }

    public void show(int focusTabIndex, int position) {
        // The voice controller is created only once per showing and stopped again in hide.
        if (voiceController == null) {
            voiceController = new VoiceController(this);
            voiceController.start();
        }
        channelsLayout.setVisibility(View.VISIBLE);
        tabList.showTabs(focusTabIndex);
        // With showDefault, position -1 makes the channel list restore the playing channel.
        channelList.loadChannels(position);
    }

    public void showDefault() {
        show(-1, -1);
    }

    public boolean isShowing() {
        return channelsLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hide() {
        activity.getUIHandler().removeMessages(3);
        channelsLayout.setVisibility(View.GONE);
        epgList.hide();
        dayList.hide();
        // Routing is reset to the channel list so the next show starts there.
        resetTabIndex();
        if (voiceController != null) {
            voiceController.stop();
            voiceController = null;
        }
    }

    private void resetTabIndex() {
        currentTab = 1;
    }

    public void setCurrentTab(int tab) {
        currentTab = tab;
    }

    public TabListView getTabList() {
        return tabList;
    }

    public ChannelListView getChannelList() {
        return channelList;
    }

    public EpgListView getEpgList() {
        return epgList;
    }

    public DayListView getDayList() {
        return dayList;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events reset the timer; returning false lets each list still handle the
        // key itself.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.getUIHandler().removeMessages(3);
            activity.getUIHandler().sendEmptyMessageDelayed(3, 7000);
        }

        return false;
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // v is cast to ListView; redrawing its rows on both gain and loss of focus updates the
        // focus-dependent colours.
        ListAdapter adapter = ((ListView) v).getAdapter();
        if (adapter != null)
            ((BaseAdapter) adapter).notifyDataSetChanged();
        if (hasFocus) {
            int viewId = v.getId();
            if (viewId == R.id.lv_tabs) {
                setCurrentTab(0);
            } else if (viewId == R.id.lv_Channels) {
                setCurrentTab(1);
            } else if (viewId == R.id.lv_epg) {
                setCurrentTab(2);
            } else if (viewId == R.id.lv_day) {
                setCurrentTab(3);
            }
        }
    }

    @Override
    public void onStart() {
        // Two phrases map to "pageDown" and one to "pageUp", registered under the activity class
        // name.
        ConcurrentHashMap<String, String> coms = new ConcurrentHashMap<String, String>();
        coms.put("下一页", "pageDown");
        coms.put("换一批", "pageDown");
        coms.put("上一页", "pageUp");
        BfTell.registerViewOrder(activity.getApplication(), coms, activity.getClass().getName());

        ArrayList<InterceptorNet> interceptors = new ArrayList<>();
        // The id 12345423 given to the pattern is the one onVoiceInterception checks when f is 8.
        interceptors.add(new InterceptorNet("第.*.*", 12345423));
        BfTell.registerInterceptors(activity.getApplication(), interceptors, activity.getClass().getName());
    }

    @Override
    public void onStop() {
        // Passes null under the same activity class name used in onStart.
        BfTell.registerViewOrder(activity.getApplication(), (ConcurrentHashMap<String, String>) null, activity.getClass().getName());
        BfTell.registerInterceptors(activity.getApplication(), (List<InterceptorNet>) null, activity.getClass().getName());

    }

    @Override
    public VoiceFeedback onVoiceInterception(InterceptionData data) {
        // When f is 2, j is matched against the values registered in onStart; paging runs on the
        // activity's UI handler. Returning null always gives no voice feedback.
        if (data.f == 2) {
            Log.d("ChannelsView", "界面指令词");
            if (data.j.equals("pageDown")) {
                activity.getUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        channelList.scrollPageDown();
                    }
                });
            } else if (data.j.equals("pageUp")) {
                activity.getUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        channelList.scrollPageUp();
                    }
                });
            }
        } else if (data.f == 8) {
            if (data.l == 12345423) {
                int index = data.c;
            }
        }
        return null;
    }
}
