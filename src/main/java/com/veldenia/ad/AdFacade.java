package com.veldenia.ad;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.misavik.vmatch_player.sdk.VMatch_Player;
import com.veldenia.adview.callback.ADEventListener;
import com.veldenia.splash.SplashFlags;

/**
 * The TV-shopping ad of the live player, shown by the VMatch player SDK over the player view: it
 * follows the channel, gets the remote keys first while its overlay shows, and can be turned off
 * with VMatchPlayer.setTbBuyEnabled. It has no splash of its own: while the splash flag gives it
 * priority, a splash request fails at once.
 */
public class AdFacade {

    private final VMatch_Player player;
    private boolean splashShowing;

    public AdFacade(Context context) {
        player = new VMatch_Player(context);
    }

    public void attachToView(Context context, ViewGroup rootView) {
        player.attachTo(rootView).playerattachTo(rootView);
    }

    public void switchChannel(Context context, String channelId, String programName, long startTime) {
        player.setPid(channelId).setCPid(programName == null ? "" : programName);
    }

    public boolean isBuyShowing() {
        return VMatchPlayer.isTbBuyEnabled() && player.isShowingAd();
    }

    public boolean dispatchKeyEvent(Context context, int keyCode, KeyEvent event) {
        return isBuyShowing() && player.onKeyDown(keyCode, event);
    }

    public void destroy() {
        player.destroyResources();
    }

    public String getSplashFlag() {
        return SplashFlags.getSplashFlag();
    }

    public void loadSplash(Context context, ADEventListener listener) {
        if ("on".equals(getSplashFlag()) && listener != null) {
            listener.onAdFailed();
        }
    }

    /**
     * True when the request was answered here.
     */
    public boolean showSplash(int x, int y, int width, int height, ADEventListener listener) {
        if ("on".equals(getSplashFlag()) && !splashShowing) {
            if (listener != null) {
                listener.onAdFailed();
            }
            return true;
        }
        return false;
    }

    /**
     * Set while the SDK's own splash shows.
     */
    public void setSplashShowing(boolean showing) {
        splashShowing = showing;
    }
}
