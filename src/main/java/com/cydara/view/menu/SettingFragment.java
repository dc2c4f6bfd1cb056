/*
 * Builds the settings menu list and carries out its actions. onAttach picks which rows exist, four
 * in lite mode and six otherwise, stored as type codes in itemTypes so each list position maps to
 * a row type. SettingAdapter draws each row from live state (current source, sort mode, whether
 * the playing channel is collected), while clicks and left or right presses change that state
 * through the activity's controllers, the shared Settings instance and the collection database,
 * then refresh the list. Feedback and simple-setting rows open new pages through the menu view.
 */
package com.cydara.view.menu;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.seldanix.sql.CollectionDao;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.ChannelList;
import com.cydara.model.bean.ChannelTab;
import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.tv.Settings;
import com.cydara.util.Utils;

import java.util.HashMap;

public class SettingFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Row type for each list position; the TYPE constants are not positions, so every lookup goes
     * through this array. Filled in onAttach, before the adapter counts rows.
     */
    private int[] itemTypes;

    private MainActivity activity;

    private View rootView;

    private ListView settingList;

    private SettingAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (METV.isLiteMode()) {
            itemTypes = new int[]{
                    SettingAdapter.TYPE_SOURCE,
                    SettingAdapter.TYPE_COLLECTION,
                    SettingAdapter.TYPE_CHANGE_SOURCE,
                    SettingAdapter.TYPE_SIMPLE_SETTING
            };
        } else {
            itemTypes = new int[]{
                    SettingAdapter.TYPE_SOURCE,
                    SettingAdapter.TYPE_COLLECTION,
                    SettingAdapter.TYPE_CHANGE_SOURCE,
                    SettingAdapter.TYPE_ACCELERATE,
                    SettingAdapter.TYPE_FEEDBACK,
                    SettingAdapter.TYPE_SIMPLE_SETTING
            };
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e("SettingFragment", "onCreateView");
        // The inflated view is kept across calls, so returning to this page reuses the same list
        // and adapter; only setAdapter runs again each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_setting,null);
            activity = (MainActivity)getActivity();
            settingList = (ListView) rootView.findViewById(R.id.lv_setting);
            adapter = new SettingAdapter(activity);
            settingList.setOnItemClickListener(this);
        }
        settingList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus goes to the list and rows are rebuilt on each start so source counts and
        // collection state are current.
        settingList.requestFocus();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 重新设置列表的布局动画
        settingList.setLayoutAnimation(settingList.getLayoutAnimation());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i is a list position and is first turned into a row type; both source rows reuse the
        // right-arrow action.
        switch (itemTypes[i]) {
            case SettingAdapter.TYPE_SOURCE:
            case SettingAdapter.TYPE_CHANGE_SOURCE:
                onRightClick(i);
                break;
            case SettingAdapter.TYPE_COLLECTION:
                // The currently playing channel is identified by its code; collection state is
                // stored by code, and tab 0 is treated as the collection tab.
                int tabIndex = activity.getChannelController().getTabIndex();
                int channelIndex = activity.getChannelController().getChannelIndex();
                JSONObject channelJson = activity.getDataManager().getChannelManager().getChannel(tabIndex, channelIndex);
                String code = "null";
                try {
                    code = channelJson.getString("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CollectionDao colDao = new CollectionDao(activity);
                // The toggle relies on the collected flag from the adapter's last drawing of the
                // collection row.
                if (adapter.isCollected()) {
                    colDao.deleteChannel(code);
                    ChannelList collectionList = activity.getDataManager().getChannelManager().getTabs().get(0).getChannelList();
                    // Only the first entry with the same code is removed from tab 0's list, and a
                    // JSON error stops the search.
                    for (int j = 0; j < collectionList.getChannelCount(); j ++) {
                        try {
                            if (code.equals(collectionList.getChannel(j).getString("code"))) {
                                collectionList.removeChannel(j);
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    // When the channel was playing from the collection tab itself, its old
                    // position there no longer holds, so the selection is saved at the tab and
                    // channel where Utils.findChannelIndexes finds the code.
                    if (tabIndex == 0) {
                        HashMap<String, Integer> result = Utils.findChannelIndexes(activity.getDataManager().getChannelManager(), code);
                        int collectionTabIndex = result.get("tabIndex");
                        int collectionChannelIndex = result.get("channelIndex");
                        activity.getChannelController().saveSelection(collectionTabIndex, collectionChannelIndex);
                    }
                } else {
                    // Adding stores the code with the tab and channel indexes it was collected
                    // from and appends the channel's JSON to the end of tab 0's list.
                    colDao.addChannel(code, tabIndex, channelIndex);
                    activity.getDataManager().getChannelManager().getTabs().get(0).getChannelList().addChannel(channelJson);
                }
                // Redrawing the rows flips the collection row's icon and title and updates the
                // collected flag.
                adapter.notifyDataSetChanged();
                break;
            case SettingAdapter.TYPE_ACCELERATE:
                activity.getChannelController().setFocusId(4);
                activity.showSetOperatorView();
                break;
            case SettingAdapter.TYPE_FEEDBACK:
                UserFeedbackFragment currentFragment = new UserFeedbackFragment();
                activity.getMenuView().showFragment(currentFragment);
                break;
            case SettingAdapter.TYPE_SIMPLE_SETTING:
                SimpleSettingFragment simpleSettingFragment = new SimpleSettingFragment();
                activity.getMenuView().showFragment(simpleSettingFragment);
                break;
        }
    }

    /**
     * notifyDataSetInvalidated makes the list drop and rebuild its views, while refreshChanged
     * below only rebinds them; both do nothing until onCreateView has created the list.
     */
    public void refresh() {
        if (settingList != null) {
            Log.e("SettingFragment", "refresh");
            adapter.notifyDataSetInvalidated();
        }
    }

    public void refreshChanged() {
        if (settingList != null) {
            Log.e("SettingFragment", "refreshChange");
            adapter.notifyDataSetChanged();
        }
    }

    public int getSelectedPosition() {
        if (settingList != null) {
            return settingList.getSelectedItemPosition();
        }
        // -999 marks that the list does not exist yet; onLeftClick and onRightClick ignore it
        // because they accept only positions from 0 to the row count minus one.
        return -999;
    }

    /**
     * Steps the source sort mode backwards through 0, 1 and 2 with wraparound, so 0 becomes -1 and
     * wraps to 2; the activity's default source map is cleared first.
     */
    public void cycleBack() {
        activity.clearDefaultSourceMap();
        Settings settings = Settings.getInstance(activity);
        int mode = settings.getSourceSortMode();
        mode --;
        if (mode < 0) {
            mode = 2;
        }
        settings.setSourceSortMode(mode);
    }

    /**
     * Forward counterpart of cycleBack: 2 becomes 3 and wraps to 0.
     */
    public void cycleForward() {
        activity.clearDefaultSourceMap();
        Settings settings = Settings.getInstance(activity);
        int mode = settings.getSourceSortMode();
        mode ++;
        if (mode > 2) {
            mode = 0;
        }
        settings.setSourceSortMode(mode);
    }

    public void onLeftClick(int pos) {
        // Only source and change-source rows react to left and right; other row types and
        // out-of-range positions do nothing. Pending UI message 13 is removed before the source is
        // switched.
        if (itemTypes != null && pos < itemTypes.length && pos >= 0) {
            switch (itemTypes[pos]) {
                case SettingAdapter.TYPE_SOURCE:
                    activity.getUIHandler().removeMessages(13);
                    activity.getSourceController().previousSource(true);
                    break;
                case SettingAdapter.TYPE_CHANGE_SOURCE:
                    cycleBack();
                    refreshChanged();
                    break;
            }
        }
    }

    /**
     * Mirror of onLeftClick: moves to the next source, or to the next sort mode followed by a row
     * refresh.
     */
    public void onRightClick(int pos) {
        if (itemTypes != null && pos < itemTypes.length && pos >= 0) {
            switch (itemTypes[pos]) {
                case SettingAdapter.TYPE_SOURCE:
                    activity.getUIHandler().removeMessages(13);
                    activity.getSourceController().nextSource(true);
                    break;
                case SettingAdapter.TYPE_CHANGE_SOURCE:
                    cycleForward();
                    refreshChanged();
                    break;
            }
        }
    }

    class SettingAdapter extends BaseAdapter {

        /**
         * Row type codes stored in itemTypes; getView and the click handlers switch on them.
         */
        public static final int TYPE_SOURCE = 0;
        public static final int TYPE_COLLECTION = 1;
        public static final int TYPE_CHANGE_SOURCE = 2;
        public static final int TYPE_ACCELERATE = 3;
        public static final int TYPE_FEEDBACK = 4;
        public static final int TYPE_SIMPLE_SETTING = 5;

        private MainActivity activity;

        /**
         * Set while drawing the collection row and read through isCollected, so it is only as
         * fresh as that row's last getView.
         */
        private boolean collected;

        private LayoutInflater inflater;

        public SettingAdapter(MainActivity activity) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(this.activity);
        }

        @Override
        public int getCount() {
            // Row count follows itemTypes, which onAttach fills before onCreateView creates this
            // adapter.
            return itemTypes.length;
        }

        @Override
        public Object getItem(int i) {
            // Rows carry no item object; getView reads all its data from the activity at bind
            // time.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            SettingViewHold vh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_setting, null);
                vh = new SettingViewHold();
                convertView.setTag(vh);
                vh.iconView = convertView.findViewById(R.id.v_image);
                vh.titleView = (TextView) convertView.findViewById(R.id.tv_setting_item_title);
                vh.promptLayout = (LinearLayout) convertView.findViewById(R.id.ll_setting_iem_prompt);
                vh.promptView = (TextView) convertView.findViewById(R.id.tv_setting_item_prompt);
                vh.leftArrow = (ImageView) convertView.findViewById(R.id.iv_left);
                vh.rightArrow = (ImageView) convertView.findViewById(R.id.iv_right);
            } else {
                vh = (SettingViewHold) convertView.getTag();
            }
            int iconId = 0, titleId = 0;
            boolean showPrompt = false;
            switch (itemTypes[position]) {
                case TYPE_SOURCE:
                    // The prompt shows a 1-based index over a count capped at 100: index 4 of 150
                    // sources reads 5/100, and no sources reads 0/0.
                    int sourceIndex = activity.getSourceController().getCurrentIndex() + 1;
                    int sourceCount = activity.getSourceController().getSourceCount();
                    sourceCount = sourceCount > 100 ? 100 : sourceCount;
                    if (sourceCount == 0) {
                        vh.promptView.setText("0/0");
                    } else {
                        vh.promptView.setText(sourceIndex + "/" + sourceCount);
                    }
                    iconId = R.drawable.selector_setting_source;
                    titleId = R.string.change_source;
                    showPrompt = true;
                    break;
                case TYPE_CHANGE_SOURCE:
                    iconId = R.drawable.selector_setting_accelerate;
                    titleId = R.string.intelligence_change_source;
                    int modeId = 0;
                    // Sort modes 0, 1 and 2 select the default, HD and SD labels; cycleBack and
                    // cycleForward keep the stored mode within that range.
                    switch (Settings.getInstance(activity).getSourceSortMode()) {
                        case 0:
                            modeId = R.string.default_first;
                            break;
                        case 1:
                            modeId = R.string.hd_first;
                            break;
                        case 2:
                            modeId = R.string.sd_first;
                            break;
                    }
                    vh.promptView.setText(modeId);
                    showPrompt = true;
                    break;
                case TYPE_ACCELERATE:
                    iconId = R.drawable.selector_setting_location;
                    titleId = R.string.channel_accelerate;
                    break;
                case TYPE_FEEDBACK:
                    iconId = R.drawable.selector_setting_user_feedback;
                    titleId = R.string.user_feedback;
                    break;
                case TYPE_SIMPLE_SETTING:
                    iconId = R.drawable.selector_setting_simple_setting;
                    titleId = R.string.simple_setting;
                    break;
                case TYPE_COLLECTION:
                    int tabIndex = activity.getChannelController().getTabIndex();
                    int channelIndex = activity.getChannelController().getChannelIndex();
                    JSONObject channelJson = activity.getDataManager().getChannelManager().getChannel(tabIndex, channelIndex);
                    String code = "null";
                    try {
                        code = channelJson.getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Queries the collection database on every bind of this row and keeps the
                    // answer for onItemClick.
                    collected = new CollectionDao(activity).hasChannel(code);
                    if (collected) {
                        iconId = R.drawable.selector_setting_collection_true;
                        titleId = R.string.collection_true;
                    } else {
                        iconId = R.drawable.selector_setting_collection_false;
                        titleId = R.string.collection_false;
                    }
                    break;
            }
            // Arrow listeners are bound again on every bind with this row's position, and cleared
            // in the else branch, because recycled views can move between rows with and without a
            // prompt.
            if (showPrompt) {
                vh.promptLayout.setVisibility(View.VISIBLE);
                vh.leftArrow.setClickable(true);
                vh.rightArrow.setClickable(true);
                vh.leftArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onLeftClick(position);
                    }
                });
                vh.rightArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRightClick(position);
                    }
                });
            } else {
                vh.promptLayout.setVisibility(View.GONE);
                vh.leftArrow.setOnClickListener(null);
                vh.leftArrow.setClickable(false);
                vh.rightArrow.setOnClickListener(null);
                vh.rightArrow.setClickable(false);
            }
            vh.iconView.setBackgroundResource(iconId);
            vh.titleView.setText(titleId);
            return convertView;
        }

        /**
         * Holds the row's child views so recycled rows skip repeated lookups.
         */
        class SettingViewHold {
            View iconView;
            TextView titleView;
            TextView promptView;
            LinearLayout promptLayout;
            ImageView leftArrow, rightArrow;
        }

        public boolean isCollected() {
            return collected;
        }
    }
}
