/*
 * Backs a single-choice list of strings in which one row shows a check icon. The host sets a saved
 * position (the stored choice) and a clicked position (a pending choice). getView draws the icon
 * on the clicked row when one is set, otherwise on the saved row, so callers must call
 * notifyDataSetChanged after changing either. Row sizes are scaled by the activity's size ratio.
 */
package com.cydara.view;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

public class ProvinceAdapter extends BaseAdapter {
    private MainActivity activity;
    private LayoutInflater inflater;
    private String[] provinces;
    private float sizeRatio;
    /**
     * Both positions use -1 for none, and neither is range-checked against the data.
     */
    private int savedPosition = -1;
    private int clickedPosition = -1;

    public ProvinceAdapter(MainActivity activity, String[] data) {
        this.activity = activity;
        provinces = data;
        // The ratio is read once here, so a ratio change after construction does not rescale rows.
        sizeRatio = activity.getSizeRatio();
        inflater = LayoutInflater.from(this.activity);
    }

    @Override
    public int getCount() {
        // A null array shows as an empty list.
        return provinces == null ? 0 : provinces.length;
    }

    @Override
    public Object getItem(int i) {
        return provinces[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        ProvinceViewHold hold;
        if (view == null) {
            view = inflater.inflate(R.layout.item_set_province, null);
            hold = new ProvinceViewHold();
            view.setTag(hold);
            // Scaling runs only for freshly inflated rows, and recycled rows keep these sizes.
            // With a ratio of 1.5 the row is at least 90 px tall, the text is 36 px and the icon
            // is 42 px square.
            view.setMinimumHeight((int) (60 * sizeRatio));
            hold.nameView = view.findViewById(R.id.tv_set_province_item_name);
            hold.focusView = view.findViewById(R.id.iv_set_province_item_focus);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hold.nameView.getLayoutParams();
            params.leftMargin = (int) (20 * sizeRatio);
            hold.nameView.setLayoutParams(params);
            hold.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * sizeRatio);

            params = (RelativeLayout.LayoutParams) hold.focusView.getLayoutParams();
            params.width = (int) (28 * sizeRatio);
            params.height = (int) (28 * sizeRatio);
            params.rightMargin = (int) (18 * sizeRatio);
            hold.focusView.setLayoutParams(params);
        } else {
            // Recycled rows carry their holder in the tag, so the findViewById lookups run once
            // per row view.
            hold = (ProvinceViewHold) view.getTag();
        }
        hold.nameView.setText(provinces[index]);

        // A pending click overrides the saved choice. With saved 3 and clicked 5, only row 5 shows
        // the icon.
        if (clickedPosition != -1) {
            if (index == clickedPosition) { //点击的位置
                hold.focusView.setVisibility(View.VISIBLE);
                hold.focusView.setImageResource(R.drawable.selector_set_item_icon);
            } else if (hold.focusView.getVisibility() == View.VISIBLE) {
                hold.focusView.setVisibility(View.GONE);
            }
        } else {
            if (savedPosition == index) { //保存的位置
                hold.focusView.setVisibility(View.VISIBLE);
                hold.focusView.setImageResource(R.drawable.selector_set_item_icon);
            } else if (hold.focusView.getVisibility() == View.VISIBLE) {
                hold.focusView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    public void setClickedPosition(int index) {
        clickedPosition = index;
    }

    public void setSavedPosition(int index) {
        savedPosition = index;
    }

    public int getSavedPosition() {
        return savedPosition;
    }

    public int getClickedPosition() {
        return clickedPosition;
    }

    /**
     * Caches the two child views of a row so rebinding skips the lookups.
     */
    class ProvinceViewHold {
        TextView nameView;
        ImageView focusView;
    }
}
