/*
 * Plays one video at a time on a single shared MediaPlayer and passes its completion and
 * size-change events to one listener. setDisplay must be called before play so the surface is
 * attached. play prepares asynchronously, onPrepared starts playback, and stop releases the player
 * so the next play builds a new one.
 */
package com.veldenia.adview.view;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.veldenia.base.util.LogUtil;

public class PlayerManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "PlayerManager";
    private PlayerListener mListener;
    private static PlayerManager mInstance;
    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mHolder;

    private PlayerManager() {

    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two racing
     * first callers from each creating an instance.
     */
    public static PlayerManager getInstance() {
        if (mInstance == null) {
            synchronized (PlayerManager.class) {
                if (mInstance == null) {
                    mInstance = new PlayerManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Keeps a single listener; each call replaces the previous one.
     */
    public void addListener(PlayerListener listener) {
        mListener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.debug(TAG, "onCompletion");
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    /**
     * Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion and the
     * listener sees a completion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LogUtil.debug(TAG, " onInfo what : " + what);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtil.debug(TAG, " onPrepared ");
        // Null when stop ran before preparation finished.
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mListener != null) {
            mListener.onVideoSizeChanged();
        }
    }

    public void play(String path) {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            // reset returns a reused player to the idle state so that a new data source can be
            // set.
            mMediaPlayer.reset();
            mMediaPlayer.setDisplay(mHolder);
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setDisplay(SurfaceHolder holder) {
        mHolder = holder;
    }

    public void stop() {
        try {
            if (mMediaPlayer != null) {
                // stop throws IllegalStateException in some states, such as a player that was
                // never prepared; catching it here lets reset and release still run.
                try {
                    mMediaPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface PlayerListener {
        void onCompletion();

        void onVideoSizeChanged();

    }
}
