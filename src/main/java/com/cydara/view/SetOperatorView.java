/*
 * Hosts the operator-setting fragment as a centered overlay and steers D-pad focus between its
 * three columns: province list (0), operator list (1) and reset button (2). show sizes the shared
 * container and replaces its content with a new fragment that reports focus changes here.
 * handleKey moves focus one column at a time, and onFocusChange keeps focusColumn in step when
 * focus moves by other means.
 */
package com.cydara.view;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

public class SetOperatorView extends SeldanixView implements View.OnFocusChangeListener {
    /**
     * Holds 0, 1 or 2 for province list, operator list and reset button. show resets it to 0 to
     * match the fragment focusing the province list on start.
     */
    private int focusColumn;
    private MainActivity activity;
    private FrameLayout contentContainer;
    private float sizeRatio;
    private SetOperatorFragment fragment;


    public SetOperatorView(MainActivity activity) {
        this.activity = activity;
        sizeRatio = this.activity.getSizeRatio();
        contentContainer = activity.findViewById(R.id.fl_fragment_content);
    }

    public void show() {
        focusColumn = 0;
        // With a size ratio of 1.5 the container becomes 1308 x 717 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (872 * sizeRatio),
                (int) (478 * sizeRatio));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentContainer.setLayoutParams(params);

        fragment = new SetOperatorFragment();
        fragment.setOnFocusChangeListener(this);
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fl_fragment_content, fragment);
        // Allowing state loss lets the transaction commit even after the activity saved its state,
        // though the change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void hide() {
        if(fragment != null){
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            // The field is cleared before commit so a second hide call is a no-op.
            fragment = null;
            transaction.commitAllowingStateLoss();
        }
    }

    public boolean handleKey(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                isHandled = true;
                activity.clearCurrentSeldanixView();
                activity.getChannelController().setFocusId(0);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            // Up and down are reported handled without moving focus between columns.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                isHandled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // From reset, left goes to the operator list. If that request fails, the key is
                // left unhandled.
                if (focusColumn == 2) {
                    isHandled = fragment.requestOperatorFocus();
                    if (isHandled)
                        focusColumn = 1;
                } else {
                    // From the lists, left is always consumed; at the province column there is
                    // nowhere to go.
                    isHandled = true;
                    if (focusColumn == 1 && fragment.requestProvinceFocus())
                        focusColumn = 0;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right is consumed from columns 0 and 1, and from the reset column it is left
                // unhandled.
                if (focusColumn == 0) {
                    isHandled = true;
                    if (fragment.requestOperatorFocus())
                        focusColumn = 1;
                } else if (focusColumn == 1) {
                    isHandled = true;
                    if (fragment.requestResetFocus())
                        focusColumn = 2;
                }
                break;
        }
        return isHandled;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            // Only the three tracked ids update the column. Focus on the confirm button keeps the
            // previous value.
            switch (view.getId()) {
                case R.id.lv_province:
                    focusColumn = 0;
                    break;
                case R.id.lv_operator:
                    focusColumn = 1;
                    break;
                case R.id.tv_set_operator_reset_btn:
                    focusColumn = 2;
                    break;
            }
        }
    }
}
