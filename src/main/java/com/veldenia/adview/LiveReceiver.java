/*
 * Listens for one full-screen broadcast action and forwards its full-screen flag, channel id and
 * program name to AdService.startLive; other actions and a null intent are ignored.
 */
package com.veldenia.adview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldenia.base.util.LogUtil;

public class LiveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.coship.ottdvb.action.fullScreen".equals(action)) {
                LogUtil.debug("LiveReceiver","receive action:" + action);
                // The flag defaults to false when the extra is missing, and absent string extras
                // arrive as null.
                boolean isFullScreen = intent.getBooleanExtra("fullScreen",false);
                String channelId = intent.getStringExtra("channelId");
                String programName = intent.getStringExtra("programName");
                LogUtil.debug("LiveReceiver","isFull:"+isFullScreen + " channelId:" + channelId +" programName:" + programName);
                AdService.startLive(context,isFullScreen,channelId,programName);
            }
        }
    }
}
