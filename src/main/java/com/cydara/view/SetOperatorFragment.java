/*
 * Lets the user pick a province and a network operator from two side-by-side lists, then either
 * save the pair or reset to defaults. On creation it matches the stored province and operator
 * against fixed name tables to mark the saved rows. Clicks mark a pending row through each
 * ProvinceAdapter. The confirm button writes the pair only when a pending row differs from the
 * saved one. Focus changes on the lists and buttons go to a listener that the owning view must set
 * before this view is created.
 */
package com.cydara.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

public class SetOperatorFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private MainActivity activity;
    private ListView provinceList;
    private ListView operatorList;
    private ImageView promptDownImage;
    private TextView promptView;
    private TextView confirmButton;
    private TextView resetButton;
    private ProvinceAdapter provinceAdapter;
    private ProvinceAdapter operatorAdapter;
    private float sizeRatio;
    /**
     * Read in onCreateView, so setOnFocusChangeListener has to be called before the fragment's
     * view is built.
     */
    private View.OnFocusChangeListener focusChangeListener;
    /**
     * Shown in the list. It is index-aligned with provinceFullNames, so both arrays must keep the
     * same order and length (32).
     */
    private String[] provinceShortNames = {
            "安徽", "北京", "重庆", "福建", "甘肃", "广东", "广西", "贵州", "海南", "河北", "河南", "黑龙江", "湖北", "湖南",
            "吉林", "江苏", "江西", "辽宁", "内蒙古", "宁夏", "青海", "山东", "山西", "陕西", "上海", "四川", "台湾", "天津",
            "西藏", "新疆", "云南", "浙江"
    };
    /**
     * Used to match the stored province and to save, by the same index as the short names.
     */
    private String[] provinceFullNames = {
            "安徽省", "北京市", "重庆市", "福建省", "甘肃省", "广东省", "广西壮族自治区", "贵州省", "海南省", "河北省", "河南省",
            "黑龙江省", "湖北省", "湖南省", "吉林省", "江苏省", "江西省", "辽宁省", "内蒙古自治区", "宁夏回族自治区", "青海省",
            "山东省", "山西省", "陕西省", "上海市", "四川省", "台湾省", "天津市", "西藏自治区", "新疆维吾尔自治区", "云南省",
            "浙江省"
    };
    /**
     * Both shown and saved. A stored network type matches the first name it contains.
     */
    private String[] operatorNames = {
            "电信", "联通", "移动", "长城", "广电", "其他"
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_operator, null);
        activity = (MainActivity) getActivity();
        sizeRatio = activity.getSizeRatio();
        // The 872 x 478 design size is scaled by the same ratio the owning view uses to size its
        // container.
        view.setMinimumHeight((int) (478 * sizeRatio));
        view.setMinimumWidth((int) (872 * sizeRatio));
        provinceList = view.findViewById(R.id.lv_province);
        operatorList = view.findViewById(R.id.lv_operator);
        promptDownImage = view.findViewById(R.id.iv_set_operator_prompt_down);
        promptView = view.findViewById(R.id.tv_set_operator_prompt);
        confirmButton = view.findViewById(R.id.tv_set_operator_btn);
        resetButton = view.findViewById(R.id.tv_set_operator_reset_btn);

        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) operatorList.getLayoutParams();
        listParams.topMargin = (int) (20 * sizeRatio);
        operatorList.setLayoutParams(listParams);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) promptView.getLayoutParams();
        params.width = (int) (305 * sizeRatio);
        params.topMargin = (int) (32 * sizeRatio);
        params.leftMargin = (int) (50 * sizeRatio);
        promptView.setLayoutParams(params);
        promptView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * sizeRatio);

        params = (RelativeLayout.LayoutParams) promptDownImage.getLayoutParams();
        params.width = (int) (20 * sizeRatio);
        params.height = (int) (20 * sizeRatio);
        promptDownImage.setLayoutParams(params);


        // One adapter class serves both columns, and each instance keeps its own saved and clicked
        // positions.
        provinceAdapter = new ProvinceAdapter(activity, provinceShortNames);
        operatorAdapter = new ProvinceAdapter(activity, operatorNames);

        // Saved positions are set before the adapters are attached, so the first draw already
        // shows the check icons.
        restoreSelection();
        provinceList.setAdapter(provinceAdapter);
        operatorList.setAdapter(operatorAdapter);
        provinceList.setOnItemSelectedListener(this);
        provinceList.setOnItemClickListener(this);
        operatorList.setOnItemClickListener(this);
        confirmButton.setOnClickListener(this);
        confirmButton.setOnFocusChangeListener(focusChangeListener);
        resetButton.setOnClickListener(this);
        resetButton.setOnFocusChangeListener(focusChangeListener);
        provinceList.setOnFocusChangeListener(focusChangeListener);
        operatorList.setOnFocusChangeListener(focusChangeListener);
        return view;
    }

    private void restoreSelection() {
        for (int i = 0; i < provinceFullNames.length; i++) {
            // Matches by containment, so a stored value such as 广西 selects 广西壮族自治区. The first
            // match wins, and no match leaves the saved position at -1.
            if (provinceFullNames[i].contains(activity.getDataManager().getIptvManager().getProvince())) {
                provinceAdapter.setSavedPosition(i);
                break;
            }
        }

        for (int i = 0; i < operatorNames.length; i++) {
            // Here the stored network type must contain the operator name. For example, a value
            // holding 移动 selects index 2.
            if (activity.getDataManager().getIptvManager().getNetworkType().contains(operatorNames[i])) {
                operatorAdapter.setSavedPosition(i);
                break;
            }
        }
    }

    /**
     * The saved province is placed 120 scaled pixels below the list top rather than at the very
     * top.
     */
    private void scrollToSelection() {
        //列表滚动到已保存的选项
        if (provinceAdapter.getSavedPosition() != -1)
            provinceList.setSelectionFromTop(provinceAdapter.getSavedPosition(), (int) (120 * sizeRatio));
        else
            provinceList.setSelection(0);

        if (operatorAdapter.getSavedPosition() != -1)
            operatorList.setSelection(operatorAdapter.getSavedPosition());
        else
            operatorList.setSelection(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment scrolls both lists back to the saved
        // rows rather than to any pending click.
        scrollToSelection();
        provinceList.requestFocus();
    }

    public boolean requestProvinceFocus() {
        return provinceList.requestFocus();
    }

    public boolean requestResetFocus() {
        return resetButton.requestFocus();
    }

    public boolean requestOperatorFocus() {
        // Moves focus to the operator list only from the reset button or the province list. From
        // anywhere else, such as the confirm button, it returns false and focus stays put.
        if (resetButton.hasFocus() || provinceList.hasFocus())
            return operatorList.requestFocus();
        else
            return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The down-arrow prompt hides on the last province (index 31) because no rows remain below
        // it.
        if (position == provinceShortNames.length - 1) {
            promptDownImage.setVisibility(View.INVISIBLE);
        } else if (promptDownImage.getVisibility() != View.VISIBLE)
            promptDownImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView == provinceList) {
            // Tapping the row that already carries the icon (the pending row if any, else the
            // saved row) does nothing. With saved 5 and no click, tapping 5 is ignored, while
            // tapping 7 sets clicked to 7 and redraws.
            if ((provinceAdapter.getClickedPosition() == -1 && position == provinceAdapter.getSavedPosition())
                    || (provinceAdapter.getClickedPosition() != -1 && position == provinceAdapter.getClickedPosition())) {
                //noop
            } else {
                provinceAdapter.setClickedPosition(position);
                provinceAdapter.notifyDataSetChanged();
            }
        } else {
            if ((operatorAdapter.getClickedPosition() == -1 && position == operatorAdapter.getSavedPosition())
                    || (operatorAdapter.getClickedPosition() != -1 && position == operatorAdapter.getClickedPosition())) {
                //noop
            } else {
                operatorAdapter.setClickedPosition(position);
                operatorAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == confirmButton) {
            boolean isChanged = false;
            // Each column resolves to its pending row, else its saved row, else a fixed fallback.
            // For example, province saved 24 with no click and operator saved 2 clicked 1 yield
            // 上海市 and 联通, with isChanged true.
            String provinceName;
            // A pending row equal to the saved one is not a change, so confirming without moving
            // the icon leaves storage untouched.
            if (provinceAdapter.getClickedPosition() != -1 && provinceAdapter.getClickedPosition() != provinceAdapter.getSavedPosition()) {
                provinceName = provinceFullNames[provinceAdapter.getClickedPosition()];
                isChanged = true;
            } else if (provinceAdapter.getSavedPosition() != -1)
                provinceName = provinceFullNames[provinceAdapter.getSavedPosition()];
            else
                provinceName = "上海市";

            String operatorName;
            if (operatorAdapter.getClickedPosition() != -1 && operatorAdapter.getClickedPosition() != operatorAdapter.getSavedPosition()) {
                isChanged = true;
                operatorName = operatorNames[operatorAdapter.getClickedPosition()];
            } else if (operatorAdapter.getSavedPosition() != -1)
                operatorName = operatorNames[operatorAdapter.getSavedPosition()];
            else
                operatorName = "电信";

            // Settings are written only if a column changed. Either way the view closes and focus
            // returns to the plain video (0).
            if (isChanged) {
                // Passes null for the two middle arguments and true for the last. The city then
                // follows the chosen province's full name.
                activity.getDataManager().getIptvManager().saveNetworkInfo(provinceName, operatorName, null, null, true);
                activity.getDataManager().setCity(provinceName);
                activity.showToast("保存成功");
            }
            activity.clearCurrentSeldanixView();
            activity.getChannelController().setFocusId(0);
        } else if (view == resetButton) {
            // Reset always closes the view and shows the toast, and the city falls back to the
            // province from the location manager.
            activity.getDataManager().getIptvManager().refreshNetworkInfo();
            activity.getDataManager().setCity(activity.getDataManager().getLocationManager().getProvince());
            activity.clearCurrentSeldanixView();
            activity.getChannelController().setFocusId(0);
            activity.showToast("已恢复默认设置");
        }
    }

    /**
     * Must be called before the fragment's view is created, because later calls do not reach views
     * already wired.
     */
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }
}
