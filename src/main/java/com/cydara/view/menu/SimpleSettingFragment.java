/*
 * Builds the simple settings menu page: a ListView whose rows come from itemTypes, chosen once in
 * onAttach, and drawn by the inner SimpleSettingAdapter. Item clicks go through onItemClick and
 * D-pad left/right goes through keyListener. Both reach the same step helpers, which cycle the
 * player's screen ratio (0 to 4) or the decode type, toggle the Start_With_Boot flag in
 * SharedPreferences, run an update check, open the speed test or show version info. onAttach must
 * run before onCreateView, because the adapter reads itemTypes and decodeTypeIndex. activity must
 * also be assigned before the adapter is built. The same key listener is handed to the
 * version-info page, so the debug key sequence works there too.
 */
package com.cydara.view.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.seldanix.live_utils.CurrentAppVersion;

import com.cydara.tv.MainActivity;
import com.cydara.tv.SeldanixVersionUpdate;
import com.cydara.tv.R;
import com.cydara.tv.Settings;
import com.cydara.util.Utils;
import com.cydara.view.netspeed.NetSpeedCheckDialog;
import com.cydara.view.widget.MySwitch;

import java.util.List;

public class SimpleSettingFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Host activity, assigned in onCreateView and null until then; the adapter, the step helpers
     * and both listeners all depend on that call having run.
     */
    private MainActivity activity;

    private TextView titleView;

    private ListView listView;

    private SimpleSettingAdapter adapter;

    /**
     * Time of the previous KEYCODE_6 press, compared with the current time to decide whether a
     * press continues the run counted in keyPressCount.
     */
    private long lastKeyTime;

    /**
     * Length of the current run of KEYCODE_6 presses, each within 500 ms of the one before.
     */
    private int keyPressCount;

    // 解码方式：1 默认，2 硬解，3 软解
    private final int[] decodeTypes = new int[]{
            1,
            2,
            3,
    };

    /**
     * Index into decodeTypes of the current decode type; it stays 0 (type 1) when the stored type
     * matches no entry.
     */
    private int decodeTypeIndex;

    /**
     * Row order of the list: the adapter draws row i from itemTypes[i], and the click and key
     * handlers switch on the same entry, so it must be set before the list is bound.
     */
    private int[] itemTypes;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        PackageInfo cydaraPackageInfo = null;

        // Scans installed packages for the launcher package by exact name. cydaraPackageInfo stays
        // null when it is absent.
        List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).packageName.equals("com.qcode.rn.launcher")) {
                cydaraPackageInfo = list.get(i);
                break;
            }
        }

        Log.e("config", "vercode:" + (cydaraPackageInfo == null ? "null" : cydaraPackageInfo.versionCode));

        // The boot-start row is offered only when the market code is not 530 and the launcher
        // package is missing or has version code 748 or higher. For example, market code 530
        // always gives the five-row list without it.
        int marketCode = CurrentAppVersion.getMarketCode2(context);

        if (marketCode != 530 && (cydaraPackageInfo == null || cydaraPackageInfo.versionCode >= 748)){
            itemTypes = new int[]{
                    ItemType.TOP_TYPE_SCREEN_RATIO,
                    ItemType.TOP_TYPE_DECODE_MODE,
                    ItemType.TOP_TYPE_START_WITH_BOOT,
                    ItemType.TOP_TYPE_SPEED_DETECT,
                    ItemType.TOP_TYPE_CHECK_UPDATE,
                    ItemType.TOP_TYPE_VERSION_INFO,
            };
        }else{
            itemTypes = new int[]{
                    ItemType.TOP_TYPE_SCREEN_RATIO,
                    ItemType.TOP_TYPE_DECODE_MODE,
                    ItemType.TOP_TYPE_SPEED_DETECT,
                    ItemType.TOP_TYPE_CHECK_UPDATE,
                    ItemType.TOP_TYPE_VERSION_INFO,
            };
        }

        // Maps the persisted decode type back to its index, so the first render and later
        // left/right steps start from the saved choice.
        int decodeType = Settings.getInstance(context).getDecodeType();
        for (int i = 0; i < decodeTypes.length; i++) {
            if(decodeType == decodeTypes[i]){
                decodeTypeIndex = i;
                break;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the inflater does not apply layout params from the root's
        // XML attributes.
        View view = inflater.inflate(R.layout.fragment_setting, null);

        // Must come before the adapter is created, because its constructor builds its
        // LayoutInflater from activity.
        activity = (MainActivity) getActivity();

        titleView = (TextView) view.findViewById(R.id.tv_setting_title);

        listView = (ListView) view.findViewById(R.id.lv_setting);
        adapter = new SimpleSettingAdapter();
        listView.setAdapter(adapter);
        // Left/right keys are handled by keyListener, which returns true for them on the list, so
        // the list's own handling does not also act on them.
        listView.setOnKeyListener(keyListener);
        listView.setOnItemClickListener(this);

        titleView.setText(R.string.simple_setting);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Gives the list focus each time the page starts, so D-pad keys reach keyListener at once.
        listView.requestFocus();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Dispatches by the row's type rather than its position, because the set of rows depends
        // on the boot-start condition in onAttach.
        if(itemTypes[position] == ItemType.TOP_TYPE_VERSION_INFO){
            TextFragment fragment = TextFragment.Factory.createVersionInfo(activity);
            // Shares this page's key listener, so the four-presses-of-6 debug toggle also works
            // while the version page has focus.
            fragment.setOnKeyListener(keyListener);
            activity.getMenuView().showFragment(fragment);
        }else if(itemTypes[position] == ItemType.TOP_TYPE_CHECK_UPDATE){ //检查更新
            // For the IsAar build no request is made; state 1 makes the row show the up-to-date
            // text.
            boolean isAar = Utils.getMetaDataBoolean(activity, "IsAar");
            //IsAar 版本直接提示已是最新版
            if(isAar) {
                adapter.setCheckState(1);
                adapter.notifyDataSetChanged();
            }else{
                // Ignores clicks while a check is running or after one ended with state 1; only
                // state 0 or 2 starts a new check.
                if(adapter.isChecking() || adapter.isCheckSuccess()){
                    return;
                }

                // Redraws first, so the row shows the checking text while the request runs.
                adapter.setChecking(true);
                adapter.notifyDataSetChanged();
                activity.getUpdateObj().checkUpdate(new SeldanixVersionUpdate.CheckListener() {
                    @Override
                    public void onResult(final boolean success, final String apkPath, final String versionCode, final String content) {
                        // The result is applied through the UI handler, because it changes the
                        // adapter and may show a fragment.
                        activity.getUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setChecking(false);
                                // Both outcomes set state 1, so after any result, further clicks
                                // return early at the guard above.
                                adapter.setCheckState(1);
                                // When success is true the row is only redrawn. When it is false,
                                // a VersionUpdateFragment is built from the returned version,
                                // notes and APK path and shown in the menu.
                                if(success){
                                    adapter.notifyDataSetChanged();
                                }else{
                                    VersionUpdateFragment versionUpdateFragment = new VersionUpdateFragment();
                                    versionUpdateFragment.setVersionCode(versionCode);
                                    // The pattern matches a backslash followed by n, so notes
                                    // carrying a\nb with a literal backslash are shown as two
                                    // lines.
                                    String temp = content.replaceAll("\\\\n", "\n");
                                    versionUpdateFragment.setContent(temp);
                                    versionUpdateFragment.setApkPath(apkPath);
                                    activity.getMenuView().showFragment(versionUpdateFragment);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        // An error sets checkState to 2, so the row shows the failure and a later
                        // click checks again.
                        adapter.setChecking(false);
                        adapter.setCheckState(2);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }else if(itemTypes[position] == ItemType.TOP_TYPE_START_WITH_BOOT){
            // The clicked row's tag holds the view holder set in getView, which lets the switch
            // flip without a full redraw.
            SimpleSettingAdapter.SimpleSettingViewHold viewHold = (SimpleSettingAdapter.SimpleSettingViewHold) view.getTag();
            SharedPreferences sp = activity.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
            // Reads the stored flag (false if never saved), shows the opposite state and saves it
            // with commit, which writes synchronously before returning.
            boolean isStart = sp.getBoolean("Start_With_Boot", false);

            viewHold.switchView.setChecked(!isStart);

            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("Start_With_Boot", !isStart);
            editor.commit();
        }else if(itemTypes[position] == ItemType.TOP_TYPE_SPEED_DETECT){
            activity.getChannelController().setFocusId(0);
            activity.clearCurrentSeldanixView();
            NetSpeedCheckDialog fragment = new NetSpeedCheckDialog();
            fragment.show(getFragmentManager(), "NetSpeed");
        }else if(itemTypes[position] == ItemType.TOP_TYPE_DECODE_MODE){
            // A click on a cycling row steps forward, the same as the right arrow or D-pad right.
            onRightClick(position);
        }else if(itemTypes[position] == ItemType.TOP_TYPE_SCREEN_RATIO){
            onRightClick(position);
        }
    }

    /**
     * Steps the player's ratio back through 0..4, wrapping 0 to 4; these five values match the
     * labels in getView. The caller must redraw the adapter.
     */
    private void previousScreenRatio(){
        int screenRatio = activity.getLivePlayer().getVideoScreenRatio();
        screenRatio--;
        if(screenRatio < 0){
            screenRatio = 4;
        }
        activity.getLivePlayer().setVideoScreenRatio(screenRatio);
    }

    /**
     * Forward step that wraps 4 to 0, for example 3 → 4 → 0. getView reads the new value back from
     * the player.
     */
    private void nextScreenRatio(){
        int screenRatio = activity.getLivePlayer().getVideoScreenRatio();
        screenRatio++;
        if(screenRatio > 4){
            screenRatio = 0;
        }
        activity.getLivePlayer().setVideoScreenRatio(screenRatio);
    }

    /**
     * Moves back one entry in decodeTypes with wrap (index 0 → 2), saves the type, redraws the
     * list and reloads the current source so the new decoder takes effect.
     */
    private void previousDecodeType(){
        decodeTypeIndex--;
        if(decodeTypeIndex < 0){
            decodeTypeIndex = decodeTypes.length - 1;
        }

        Settings.getInstance(activity).setDecodeType(decodeTypes[decodeTypeIndex]);
        adapter.notifyDataSetChanged();
        activity.getSourceController().reloadCurrentSource();
    }

    /**
     * Forward counterpart: index 2 wraps to 0, so the types go 1 → 2 → 3 → 1.
     */
    private void nextDecodeType(){
        decodeTypeIndex++;
        if(decodeTypeIndex >= decodeTypes.length){
            decodeTypeIndex = 0;
        }

        Settings.getInstance(activity).setDecodeType(decodeTypes[decodeTypeIndex]);
        adapter.notifyDataSetChanged();
        activity.getSourceController().reloadCurrentSource();
    }

    /**
     * Called by a row's left arrow. The screen ratio needs an explicit redraw here, while the
     * decode type redraws inside its helper; other row types are ignored.
     */
    private void onLeftClick(int position) {
        switch (itemTypes[position]){
            case ItemType.TOP_TYPE_SCREEN_RATIO:
                previousScreenRatio();
                adapter.notifyDataSetChanged();
                break;
            case ItemType.TOP_TYPE_DECODE_MODE:
                previousDecodeType();
                break;
        }
    }

    /**
     * Called by a row's right arrow and by item clicks on cycling rows.
     */
    private void onRightClick(int position) {
        switch (itemTypes[position]){
            case ItemType.TOP_TYPE_SCREEN_RATIO:
                nextScreenRatio();
                adapter.notifyDataSetChanged();
                break;
            case ItemType.TOP_TYPE_DECODE_MODE:
                nextDecodeType();
                break;
        }
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

            // Only key-down events are handled; returning false for other actions lets them pass
            // on.
            if(keyEvent.getAction() != KeyEvent.ACTION_DOWN){
                return false;
            }

            boolean consume = true;
            switch (keyCode) {
                // Digit keys other than 6 are consumed without any action, so they go no further.
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    break;
                case KeyEvent.KEYCODE_6://显示debug信息
                    long time = System.currentTimeMillis();
                    // A gap of more than 500 ms starts a new run. For example, presses at 0, 300,
                    // 700 and 1100 ms give counts 1, 2, 3 and 4, and the fourth press toggles the
                    // debug view.
                    if((time - lastKeyTime) > 500){
                        keyPressCount = 1;
                    }else{
                        keyPressCount ++;
                        Log.e("SimpleSettingFragment", "downSixTimes:" + keyPressCount);
                    }
                    lastKeyTime = time;
                    // Only the press that makes the count exactly 4 toggles the view. A fifth
                    // quick press does nothing until a pause of more than 500 ms resets the run.
                    if(keyPressCount == 4 && activity.getDebugView().isShowing()){
                        activity.getDebugView().hide();
                    } else if(keyPressCount == 4 && !activity.getDebugView().isShowing()){
                        activity.getDebugView().show();
                        activity.getDebugView().refresh();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Arrow keys act only when the listener sits on a ListView; on another view,
                    // such as the version page's text, they are not consumed.
                    if(view instanceof ListView){
                        ListView listView = (ListView) view;

                        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                            // The row type comes from the selected position. Left steps backward
                            // for the ratio and decode type, and for boot-start both arrows toggle
                            // the flag just as a click does.
                            if(itemTypes[listView.getSelectedItemPosition()] == ItemType.TOP_TYPE_SCREEN_RATIO){
                                previousScreenRatio();
                                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                                adapter.notifyDataSetChanged();
                            }else if(itemTypes[listView.getSelectedItemPosition()] == ItemType.TOP_TYPE_START_WITH_BOOT){
                                // getSelectedView's tag is the holder from getView, so the switch
                                // flips in place.
                                SimpleSettingAdapter.SimpleSettingViewHold viewHold = (SimpleSettingAdapter.SimpleSettingViewHold) listView.getSelectedView().getTag();
                                SharedPreferences sp = activity.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
                                boolean isStart = sp.getBoolean("Start_With_Boot", false);

                                viewHold.switchView.setChecked(!isStart);

                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("Start_With_Boot", !isStart);
                                editor.commit();
                            }else if(itemTypes[listView.getSelectedItemPosition()] == ItemType.TOP_TYPE_DECODE_MODE){
                                previousDecodeType();
                            }
                        }else{
                            // Right steps forward for the ratio and decode type; boot-start
                            // toggles the same way as on left.
                            if(itemTypes[listView.getSelectedItemPosition()] == ItemType.TOP_TYPE_SCREEN_RATIO){
                                nextScreenRatio();
                                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                                adapter.notifyDataSetChanged();
                            }else if(itemTypes[listView.getSelectedItemPosition()] == ItemType.TOP_TYPE_START_WITH_BOOT){
                                SimpleSettingAdapter.SimpleSettingViewHold viewHold = (SimpleSettingAdapter.SimpleSettingViewHold) listView.getSelectedView().getTag();
                                SharedPreferences sp = activity.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
                                boolean isStart = sp.getBoolean("Start_With_Boot", false);

                                viewHold.switchView.setChecked(!isStart);

                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("Start_With_Boot", !isStart);
                                editor.commit();
                            }else if(itemTypes[listView.getSelectedItemPosition()] == ItemType.TOP_TYPE_DECODE_MODE){
                                nextDecodeType();
                            }
                        }
                    }else{
                        consume = false;
                    }
                    break;
                default:
                    consume = false;
                    break;
            }
            return consume;
        }
    };

    /**
     * Row type codes. They are only compared for equality, so their values do not set the list
     * order; itemTypes does.
     */
    public static class ItemType{
        public static final int TOP_TYPE_SCREEN_RATIO = 1;

        public static final int TOP_TYPE_DECODE_MODE = 6;

        public static final int TOP_TYPE_START_WITH_BOOT = 2;

        public static final int TOP_TYPE_SPEED_DETECT = 3;

        public static final int TOP_TYPE_CHECK_UPDATE = 4;

        public static final int TOP_TYPE_VERSION_INFO = 5;
    }

    /**
     * Inner adapter that reads the enclosing fragment's itemTypes, decodeTypeIndex and activity,
     * and keeps the update-check state that onItemClick sets.
     */
    class SimpleSettingAdapter extends BaseAdapter{

        private LayoutInflater inflater;

        /**
         * True while an update check is running; getView shows it ahead of checkState in the row
         * title.
         */
        private boolean checking;

        /**
         * Starts at 0 for each adapter, so a newly built page shows the not-yet-checked text.
         */
        private int checkState = 0;

        public void setChecking(boolean checking){
            this.checking = checking;
        }

        /**
         * @param checkState 0:尚未检查，1:已是最新版， 2:检查更新失败
         */
        public void setCheckState(int checkState){
            this.checkState = checkState;
        }

        public boolean isChecking(){
            return checking;
        }

        public boolean isCheckSuccess(){
            return checkState == 1;
        }

        public SimpleSettingAdapter(){
            inflater = LayoutInflater.from(activity);
        }


        @Override
        public int getCount() {
            // One row for each entry of itemTypes.
            return itemTypes.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are drawn from itemTypes by position, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View renderView, ViewGroup parent) {
            final SimpleSettingViewHold viewHold;
            // New rows get a holder stored in their tag and recycled rows reuse it, so every view
            // state below must be set again on each bind.
            if(renderView == null){
                renderView = inflater.inflate(R.layout.item_simple_setting, null);
                viewHold = new SimpleSettingViewHold();
                renderView.setTag(viewHold);

                viewHold.titleText = (TextView) renderView.findViewById(R.id.tv_setting_item_title);
                viewHold.promptLayout = (LinearLayout) renderView.findViewById(R.id.ll_setting_iem_prompt);
                viewHold.promptText = (TextView) renderView.findViewById(R.id.tv_setting_item_prompt);
                viewHold.switchView = (MySwitch) renderView.findViewById(R.id.s_switch);
                viewHold.leftArrow = (ImageView) renderView.findViewById(R.id.iv_left);
                viewHold.rightArrow = (ImageView) renderView.findViewById(R.id.iv_right);
            }else{
                viewHold = (SimpleSettingViewHold) renderView.getTag();
            }

            // Each branch picks the title and decides whether the row shows a prompt with arrows
            // or a switch.
            int titleTextRes = 0;
            boolean prompt = false;//是否是提示型
            boolean switchS = false;//是否是开启关闭型
            if(itemTypes[position] == ItemType.TOP_TYPE_SCREEN_RATIO){
                int videoScreenRatio = activity.getLivePlayer().getVideoScreenRatio();
                int promptTextRes = 0;
                // The player's ratio, 0..4, picks the label; this is the same range the step
                // helpers wrap within.
                switch (videoScreenRatio){
                    case 0:
                        promptTextRes = R.string.video_ratio_unset;
                        break;
                    case 1:
                        promptTextRes = R.string.video_ratio_full_screen;
                        break;
                    case 2:
                        promptTextRes = R.string.video_ratio_raw;
                        break;
                    case 3:
                        promptTextRes = R.string.video_ratio_16_9;
                        break;
                    case 4:
                        promptTextRes = R.string.video_ratio_4_3;
                        break;
                }

                viewHold.promptText.setText(promptTextRes);
                prompt = true;
                titleTextRes = R.string.screen_ratio;
            } else if(itemTypes[position] == ItemType.TOP_TYPE_CHECK_UPDATE){
                // The checking flag wins over the stored state, so the running text shows even
                // after an earlier failure.
                if(checking){
                    titleTextRes = R.string.checking_update;
                }else if(checkState == 1){
                    titleTextRes = R.string.check_update_true;
                }else if(checkState == 2){
                    titleTextRes = R.string.check_update_fail;
                }else{
                    titleTextRes = R.string.check_update_false;
                }
            }else if(itemTypes[position] == ItemType.TOP_TYPE_VERSION_INFO){
                titleTextRes = R.string.version_info;
            }else if(itemTypes[position] == ItemType.TOP_TYPE_START_WITH_BOOT){
                SharedPreferences sp = activity.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
                boolean isStart = sp.getBoolean("Start_With_Boot", false);

                // The switch state is read from preferences on every bind, so it matches the saved
                // flag after toggles.
                viewHold.switchView.setChecked(isStart);

                switchS = true;
                titleTextRes = R.string.start_with_boot;
            }else if(itemTypes[position] == ItemType.TOP_TYPE_SPEED_DETECT){
                titleTextRes = R.string.network_measurement;
            }else if(itemTypes[position] == ItemType.TOP_TYPE_DECODE_MODE){
                int decodeText = 0;
                // The label comes from the current decodeTypes entry, which the decode helpers
                // keep in step.
                switch (decodeTypes[decodeTypeIndex]){
                    case 1:
                        decodeText = R.string.decode_type_default;
                        break;
                    case 2:
                        decodeText = R.string.decode_type_hard;
                        break;
                    case 3:
                        decodeText = R.string.decode_type_soft;
                        break;
                }

                viewHold.promptText.setText(decodeText);
                prompt = true;
                titleTextRes = R.string.decode_type;
            }

            // Arrow listeners are attached again on each bind, because a recycled view may still
            // carry another row's position.
            if(prompt){
                viewHold.promptLayout.setVisibility(View.VISIBLE);
                viewHold.leftArrow.setClickable(true);
                viewHold.rightArrow.setClickable(true);
                viewHold.leftArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onLeftClick(position);
                    }
                });

                viewHold.rightArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRightClick(position);
                    }
                });
            }else{
                // Non-prompt rows clear the arrow listeners and clickability, so a recycled view
                // cannot step a ratio or decoder.
                viewHold.promptLayout.setVisibility(View.GONE);
                viewHold.leftArrow.setOnClickListener(null);
                viewHold.leftArrow.setClickable(false);
                viewHold.rightArrow.setOnClickListener(null);
                viewHold.rightArrow.setClickable(false);
            }

            if(switchS){
                viewHold.switchView.setVisibility(View.VISIBLE);
            }else{
                viewHold.switchView.setVisibility(View.GONE);
            }

            viewHold.titleText.setText(titleTextRes);

            return renderView;
        }

        /**
         * Holds a row's child views and is cached in the row tag, so getView and the click and key
         * handlers reach them without lookups.
         */
        class SimpleSettingViewHold{
            TextView titleText;
            LinearLayout promptLayout;
            TextView promptText;
            MySwitch switchView;
            ImageView leftArrow;
            ImageView rightArrow;
        }
    }
}
