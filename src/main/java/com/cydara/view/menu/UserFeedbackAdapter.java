/*
 * Supplies the five fixed rows of the user feedback list as plain TextViews, sized by the
 * activity's size ratio.
 */
package com.cydara.view.menu;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

public class UserFeedbackAdapter extends BaseAdapter {

    private MainActivity activity;

    /**
     * Scale factor read once in the constructor; every row dimension is multiplied by it.
     */
    private float sizeRatio;

    public UserFeedbackAdapter(MainActivity activity){
        this.activity = activity;
        sizeRatio = activity.getSizeRatio();
    }

    @Override
    public int getCount() {
        // Always five rows, one for each case in the switch of getView.
        return 5;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View renderView, ViewGroup viewGroup) {
        TextView textView;
        // Styling is applied only to new views, since recycled ones already carry it. With a ratio
        // of 1.5, for example, the minimum height is 135 px, the text size 39 px and the left
        // padding 60 px.
        if(renderView == null) {
            textView = new TextView(activity);
            textView.setMinHeight((int) (90 * sizeRatio));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26 * sizeRatio);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding((int) (40 * sizeRatio), 0, 0, 0);
            textView.setTextColor(activity.getResources().getColorStateList(R.color.text_color));
        }else{
            textView = (TextView) renderView;
        }

        // Positions 0 to 4 follow the same order as the type codes commented in
        // TextFragment.Factory.createFeedbackSuccess.
        switch (i) {
            case 0:
                textView.setText(R.string.lag);
                break;
            case 1:
                textView.setText(R.string.low_definition);
                break;
            case 2:
                textView.setText(R.string.error_content);
                break;
            case 3:
                textView.setText(R.string.play_exception);
                break;
            case 4:
                textView.setText(R.string.app_crash);
                break;
        }
        return textView;
    }
}
