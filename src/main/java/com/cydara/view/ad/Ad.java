/*
 * Base for ad views that tell an optional AdListener about visibility changes. Subclasses call
 * dispatchShow or dispatchClose, and each one posts the matching callback through a main-looper
 * Handler, so the listener always runs on the UI thread even when dispatch is called from another
 * thread.
 */
package com.cydara.view.ad;

import android.os.Handler;
import android.os.Looper;

public abstract class Ad {

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    protected AdListener listener;

    protected void dispatchShow() {
        if (listener != null) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onShow();
                }
            });
        }
    }

    protected void dispatchClose() {
        if (listener != null) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onClose();
                }
            });
        }
    }

    /**
     * Created on the first dispatch that finds a listener, then shared by both dispatch methods.
     */
    protected Handler handler;

    public interface AdListener {

        void onShow();

        void onClose();
    }

}
