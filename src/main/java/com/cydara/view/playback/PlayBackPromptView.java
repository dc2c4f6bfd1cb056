/*
 * Manages the playback prompt overlay inside the activity's shared fragment container. show
 * stretches the container to full size and attaches a new PlayBackPromptFragment loaded with the
 * stored title, start time and progress. hide clears handler messages 10 and 11 and removes the
 * fragment. While the overlay is up, handleKey takes remote keys, toggling pause and play or
 * opening the menu. onKey, installed as the seek bar's key listener, restarts delayed message 10
 * on each left or right press. setProgress keeps a visible fragment in step with the stored
 * values.
 */
package com.cydara.view.playback;

import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.SeldanixView;

import java.util.Date;

/**
 * 回看提示信息
 */

public class PlayBackPromptView extends SeldanixView implements View.OnKeyListener {

    private MainActivity activity;

    private FrameLayout fragmentContainer;
    private PlayBackPromptFragment fragment;

    private String title;
    private int position, duration;
    private Date startTime;

    public PlayBackPromptView(MainActivity activity) {
        this.activity = activity;
        // The container is looked up once, so the activity's layout must already be set when this
        // object is built.
        fragmentContainer = (FrameLayout) this.activity.findViewById(R.id.fl_fragment_content);
    }

    public void show() {
        // The cast requires the container's parent to be a RelativeLayout. The same params object
        // persists across overlays, so the centring rule is swapped rather than rebuilt.
        RelativeLayout.LayoutParams fragmentContainerLp = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
        fragmentContainerLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        fragmentContainerLp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        fragmentContainerLp.removeRule(RelativeLayout.CENTER_IN_PARENT);
        fragmentContainerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fragmentContainer.setLayoutParams(fragmentContainerLp);

        // A new fragment is made on every show. The setters run before commit, so its onCreateView
        // and onStart read these values; commitAllowingStateLoss commits even after the activity
        // has saved its state.
        fragment = new PlayBackPromptFragment();
        fragment.setStartTime(startTime);
        fragment.setOnKeyListener(this);
        fragment.setTitle(title);
        fragment.setPosition(position);
        fragment.setDuration(duration);
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_fragment_content, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void hide() {
        // dropping pending messages and zeroing progress means the next show starts with
        // no progress and no stale seek is delivered
        activity.getUIHandler().removeMessages(10);
        activity.getUIHandler().removeMessages(11);
        position = 0;
        duration = 0;

        if (fragment != null) {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            // Clearing the reference stops setProgress from forwarding to a removed fragment and
            // makes a second hide do nothing.
            fragment = null;
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean handleKey(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            // Left and right are reported as handled but do nothing here.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Message 10 is removed before either branch: pausing leaves none pending, and
                // resuming re-arms it after 5000 ms.
                if (activity.isRenderStarted()) {
                    activity.getUIHandler().removeMessages(10);

                    if (activity.getLivePlayer().isPause()) {
                        activity.getUIHandler().sendEmptyMessageDelayed(10, 5000);
                        activity.getLivePlayer().start();
                    } else {
                        activity.getLivePlayer().pause();
                    }
                }
                break;
            // Opens the menu and sets the channel controller's focus id to 2.
            case KeyEvent.KEYCODE_MENU:
                activity.showMenu();
                activity.getChannelController().setFocusId(2);
                break;
            // Unlisted keys return false so the caller can handle them.
            default:
                result = false;

        }

        return result;
    }

    /**
     * stored so a later show starts from these values; with no fragment nothing is drawn
     */
    public void setProgress(int position, int duration) {
        this.position = position;
        this.duration = duration;

        if (fragment != null)
            fragment.showProgress(this.position, this.duration);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events count, so each press re-arms message 10 once, 5000 ms ahead.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    activity.getUIHandler().removeMessages(10);
                    activity.getUIHandler().sendEmptyMessageDelayed(10, 5000);
                    break;
                default:

                    break;
            }

        }


        // Returning false lets the seek bar still handle the key and move its progress.
        return false;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
