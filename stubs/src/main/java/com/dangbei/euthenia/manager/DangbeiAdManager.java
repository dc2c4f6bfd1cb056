// Stand-in for the dangbei ad SDK (com.dangbei.euthenia), which is not served. There is no ad
// server behind it: a splash container reports onFailed when opened, so the caller falls back to
// its own splash.
package com.dangbei.euthenia.manager;

import android.app.Activity;

import com.dangbei.euthenia.ui.IAdContainer;

public class DangbeiAdManager {
    private static DangbeiAdManager instance;

    public static synchronized DangbeiAdManager getInstance() {
        if (instance == null) {
            instance = new DangbeiAdManager();
        }
        return instance;
    }

    public IAdContainer createSplashAdContainer(Activity activity) {
        return new SplashAdContainer();
    }

    static class SplashAdContainer implements IAdContainer {
        private OnAdDisplayListener listener;

        @Override
        public void setOnAdDisplayListener(OnAdDisplayListener listener) {
            this.listener = listener;
        }

        @Override
        public void open() {
            if (listener != null) {
                listener.onFailed(new Exception("dangbei stand-in: no ad server"));
            }
        }
    }
}
