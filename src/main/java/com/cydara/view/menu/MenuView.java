/*
 * Shows and hides the settings menu panel over the main activity and routes remote-control keys to
 * it. show makes the panel visible, places the settings fragment in its content frame and plays
 * the show animation; showFragment swaps in other pages and records which one is current. hide
 * plays the hide animation, and only when that animation ends is the current fragment removed and
 * the panel set to GONE.
 */
package com.cydara.view.menu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.SeldanixView;

/**
 * 设置菜单界面
 */
public class MenuView extends SeldanixView implements Animation.AnimationListener {

    private MainActivity activity;

    private RelativeLayout menuLayout;

    /**
     * Created once and reused each time the menu opens, so its state outlives individual shows.
     */
    private SettingFragment settingFragment;

    private Fragment currentFragment;

    public MenuView(MainActivity activity){
        this.activity = activity;
        menuLayout = (RelativeLayout) this.activity.findViewById(R.id.rl_menu);
        menuLayout.setLayoutParams((RelativeLayout.LayoutParams) menuLayout.getLayoutParams());
        settingFragment = new SettingFragment();
    }

    public void show(){
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_menu_show);
        menuLayout.setVisibility(View.VISIBLE);
        showFragment(settingFragment);
        menuLayout.startAnimation(anim);
    }

    public void showFragment(Fragment fragment){
        currentFragment = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, at the cost of this change not being restored with that state.
        transaction.replace(R.id.fl_menu_content,fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void hide() {
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_menu_hide);
        anim.setAnimationListener(this);
        menuLayout.startAnimation(anim);
    }

    public boolean handleKey(int keyCode, KeyEvent event) {
        Log.d("MenuView", "onKeyDown");


        // Left and right always go to the settings fragment with its selected row, even while
        // another page is current; up and down are consumed with no action.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                settingFragment.onRightClick(settingFragment.getSelectedPosition());
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                settingFragment.onLeftClick(settingFragment.getSelectedPosition());
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Confirm acts only on the version update page: playback and source parsing stop
                // before the install starts, then the focus id is reset and the menu cleared.
                if (currentFragment instanceof VersionUpdateFragment) {
                    activity.getLivePlayer().stop();
                    activity.getSourceController().stopParsing();
                    ((VersionUpdateFragment)currentFragment).installApk();
                    activity.getChannelController().setFocusId(0);
                    activity.clearCurrentSeldanixView();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:

                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:

                break;
            case KeyEvent.KEYCODE_BACK:
                activity.getChannelController().setFocusId(0);
                activity.clearCurrentSeldanixView();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Removal waits for the hide animation to end so the content stays visible while it plays.
        transaction.remove(currentFragment);
        transaction.commitAllowingStateLoss();
        currentFragment = null;
        menuLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public void refreshSettings(){
        settingFragment.refresh();
    }
}
