/*
 * Shows a text panel describing a failed page load (error code, description and failing URL)
 * followed by a prompt to press Back to close it. It is meant to sit in a window added through the
 * WindowManager, because close() removes it from there. The constructor registers a receiver for
 * the system's close-system-dialogs broadcast. Either that broadcast or a Back/Menu key-down runs
 * close(), which unregisters the receiver, sends the close-ad broadcast and removes the view.
 */
package com.veldenia.adview.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.veldenia.adview.model.ErrorBody;
import com.veldenia.base.util.LogUtil;

public class AdErrorTextView extends TextView {

    private static final String TAG = "AdErrorTextView";

    public AdErrorTextView(Context context,ErrorBody errorBody) {
        super(context);
        ViewGroup.LayoutParams layoutParams  = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(layoutParams);
        }
        // Only close() unregisters this receiver, so close() is expected to run once per instance;
        // unregistering a receiver that is no longer registered throws IllegalArgumentException.
        registerHomeReceiver(getContext());
        setText("页面访问失败，错误信息如下：\n");
        append("错误码：" + errorBody.errorCode +"\n");
        append("错误描述：" + errorBody.description +"\n");
        append("错误地址：" + errorBody.failingUrl +"\n");
        append("按“返回”键关闭");
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogUtil.debug(TAG,"onKey:"+event.getKeyCode());
                // Key-up events are passed on unconsumed, so one Back or Menu press triggers
                // close() once, on key-down only.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
                    Intent infoIntent = new Intent("android.intent.action.OK_KEY");
                    getContext().sendBroadcast(infoIntent);
                    close();

                }

                // Every other key-down is consumed too, so no other key reaches handlers behind
                // this view while it has focus.
                return true;
            }
        });
    }

    /**
     * removeView only succeeds if this view was added through the WindowManager obtained from this
     * same context.
     */
    private void close() {
        unregisterHomeReceiver(getContext());
        sendCloseAdBroadcast();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(this);
    }

    private void registerHomeReceiver(Context context) {
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(mHomeReceiver, homeFilter);
    }

    /**
     * The same intent goes to in-process receivers through LocalBroadcastManager and to
     * system-wide receivers through sendBroadcast, so listeners registered either way are told;
     * eventId is always sent empty.
     */
    private void sendCloseAdBroadcast() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent("com.shike.ad.close");
        intent.putExtra("eventId", "");
        localBroadcastManager.sendBroadcast(intent);
        getContext().sendBroadcast(intent);
    }

    private void unregisterHomeReceiver(Context context) {
        context.unregisterReceiver(mHomeReceiver);
    }
    /**
     * The system sends ACTION_CLOSE_SYSTEM_DIALOGS when the user dismisses system UI, for example
     * by pressing Home, so this closes the panel in that case.
     */
    private final BroadcastReceiver mHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug(TAG,"close action:"+action);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {

                // Before closing, it broadcasts fullScreen=false to the receivers of this action.
                Intent fullScreenIntent = new Intent("com.coship.ottdvb.action.fullScreen");
                fullScreenIntent.putExtra("fullScreen", false);
                getContext().sendBroadcast(fullScreenIntent);

                close();
            }
        }
    };
}
