/*
 * Wraps an IjkVideoView in a FrameLayout that also stacks a full-size ad image and a centred pause
 * icon above the video, and passes player events, buffering guesses and vertical swipes to one
 * PlayerListener. setVideoSrc is the entry point: it may rebuild the video view, loads and starts
 * the stream, and starts a repeating timer that compares playback positions to decide whether the
 * stream is buffering. configRatio resizes the video and the ad image together, based on the
 * chosen ratio mode, the view's own size and, for the default mode, the video's size. The listener
 * is called from player callbacks, the timer and touch handling without a null check, so it has to
 * be set before playback or touches begin.
 */
package com.cydara.view.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.SeldanixTimeInterval;
import cn.seldanix.live_utils.SeldanixTimeIntervalCallback;

import com.bumptech.glide.Glide;
import com.ijkplayer.IjkVideoView;
import com.cydara.tv.R;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 用于播放直播的对象
 */
public class LivePlayer extends FrameLayout implements GestureDetector.OnGestureListener,View.OnTouchListener {
    private static final String TAG = "LivePlayer";

    /**
     * Set by pause, cleared by start and setVideoSrc; the buffering timer reads it so a paused
     * stream is reported as not buffering.
     */
    private boolean pauseStatus = false;

    /**
     * Position read on the previous timer tick; setVideoSrc resets it to 0, so the first tick
     * compares against the start of the stream.
     */
    private int currentTime = 0;
    /**
     * Repeating timer created by each setVideoSrc call; null when nothing is being watched for
     * buffering.
     */
    private SeldanixTimeInterval timeUpdateHandler;

    private PlayerListener playerListener;  //播放器事件监听类
    /**
     * maybeResetPlayer can replace this view, so other code should read this field rather than
     * keep its own reference.
     */
    private IjkVideoView externalVideoPlayer;
    private ImageView bottomAdView;
    /**
     * Set by stop and cleared only by setVideoSrc; while it is set, the timer reports not
     * buffering.
     */
    private boolean isStop;
    private View pauseView;
    /**
     * Modes for setVideoScreenRatio; configRatio has no case for FULL, so FULL keeps the video at
     * MATCH_PARENT in both directions and it fills the view whatever its aspect.
     */
    public static final int VIDEO_RATIO_UNSET = 0;
    public static final int VIDEO_RATIO_FULL = 1;    //用于全屏
    public static final int VIDEO_RATIO_DEFAULT = 2;    //根据实际视频窗口的宽高设定
    public static final int VIDEO_RATIO_16_9 = 3;
    public static final int VIDEO_RATIO_4_3 = 4;
    /**
     * When true, the UNSET mode sizes the video the same way as VIDEO_RATIO_DEFAULT.
     */
    private boolean isLunbo;

    private int targetVideoRatio = VIDEO_RATIO_UNSET;
    private GestureDetector detector;
    /**
     * Minimum vertical travel, in pixels, between the start and end of a fling for onFling to
     * count it as a swipe.
     */
    private static final float FLIP_DISTANCE = 50;

    public LivePlayer(@NonNull Context context) {
        this(context, null);
    }

    public LivePlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LivePlayer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The detector only receives the touch events that onTouch passes to it, and onTouch is
        // installed on the video child.
        detector = new GestureDetector(context, this);
        externalVideoPlayer = new IjkVideoView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        // Children are drawn in the order they are added, so the video stays below the ad image
        // and the pause icon; maybeResetPlayer relies on this when it inserts a new video view at
        // index 0.
        addView(externalVideoPlayer, layoutParams);
        eventRegisterForExternalVideoPlayer();

        bottomAdView = new ImageView(context);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        bottomAdView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(bottomAdView, layoutParams);

        pauseView = new View(context);
        int width = (int) getResources().getDimension(R.dimen.x116);
        layoutParams = new LayoutParams(width, width);
        layoutParams.gravity = Gravity.CENTER;
        addView(pauseView, layoutParams);
        pauseView.setBackgroundResource(R.mipmap.pause);
        pauseView.setVisibility(View.GONE);
    }

    /**
     * Connects each callback of the current externalVideoPlayer to playerListener, and installs
     * this view as its touch listener. It has to run again for every newly created video view,
     * which is what maybeResetPlayer does.
     */
    private void eventRegisterForExternalVideoPlayer() {
        Log.i(TAG, "eventRegisterForExternalVideoPlayer...");
        // Because the video child is clickable, its own onTouchEvent consumes ACTION_DOWN even
        // though onDown returns false. The later move and up events therefore still reach onTouch,
        // so tap and fling callbacks can fire.
        externalVideoPlayer.setClickable(true);
        externalVideoPlayer.setFocusable(false);
        externalVideoPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.e("wccc", "playError");
                playerListener.onPlayError();
                // Returning true marks the error as handled by this listener.
                return true;
            }
        });
        externalVideoPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                Log.i(TAG, "onInfo(): what = " + what + ", extra = " + extra);
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Log.d(TAG, "on buffer start");
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Log.d(TAG, "on buffer end");
                        break;
                    // Only the first-frame event is forwarded. Buffering start and end are just
                    // logged, because the timer in setVideoSrc works out the buffering state
                    // instead.
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        playerListener.onRenderingStart();
                        break;
                }

                return true;
            }
        });
        externalVideoPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                playerListener.onSeekComplete();
            }
        });
        externalVideoPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {
                playerListener.onPlaybackCompletion();
            }
        });
        externalVideoPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
                Log.d(TAG, "onVideoSizeChanged() " + width + "x" + height);
                // Fixed ratios depend only on the view's size, so only the modes that follow the
                // video's own size are recomputed here.
                if (targetVideoRatio == VIDEO_RATIO_DEFAULT || targetVideoRatio == VIDEO_RATIO_UNSET)
                    configRatio();
                playerListener.onVideoSizeChanged(width, height);
            }
        });

        externalVideoPlayer.setOnTouchListener(this);
    }

    /**
     * Loads url and starts playback at seekPosition, skipping the seek when it is 0. The previous
     * buffering timer is cancelled first. Always returns true.
     */
    public boolean setVideoSrc(String url, int seekPosition, Map<String, String> headers, int playerType) {
        stopBufferTimer();
        pauseStatus = false;
        isStop = false;
        pauseView.setVisibility(GONE);
        // Must run before setPlayerType and setVideoPath, so that a rebuilt view is the one that
        // receives the type and the source.
        maybeResetPlayer(playerType);
        externalVideoPlayer.setPlayerType(playerType);
        externalVideoPlayer.setVideoPath(url, headers);
        if (seekPosition != 0) {
            externalVideoPlayer.seekTo(seekPosition);
        }
        externalVideoPlayer.start();
        //播放超时监听
        currentTime = 0;
        // On each tick, the position is compared with the one from the previous tick. For example,
        // going from 1000 to 1040 advances only 40, which is not more than 50, so buffering true
        // is reported; going from 1000 to 1500 reports false. A stopped or paused player always
        // reports false.
        timeUpdateHandler = new SeldanixTimeInterval(new SeldanixTimeIntervalCallback() {
            @Override
            public void onTick(Object data) {
                int previousTime = currentTime;
                currentTime = externalVideoPlayer.getCurrentPosition();
                if (isStop || isPause() || currentTime > previousTime + 50) {
                    // post runs the listener call on the view's UI thread, whichever thread runs
                    // onTick.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            playerListener.onBufferingChanged(false);
                        }
                    });
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            playerListener.onBufferingChanged(true);
                        }
                    });
                }

            }
        }, 500, null);

        return true;
    }

    /**
     * 播放器类型改变或使用类型3时，在部分渠道上重新创建视频控件
     */
    private void maybeResetPlayer(int playerType) {
        // Nothing is rebuilt when the type is unchanged, unless it is type 3, so a repeated call
        // with type 3 still replaces the view. For the listed market codes, any type change
        // rebuilds the view; for other codes, only a change to or from type 3 does.
        if (playerType != externalVideoPlayer.getPlayerType() || playerType == 3) {
            int marketCode = CurrentAppVersion.getMarketCode2(getContext());
            if (marketCode == 528
                    || marketCode == 529
                    || marketCode == 530
                    || marketCode == 539
                    || marketCode == 542
                    || marketCode == 543
                    || marketCode == 544
                    || marketCode == 545
                    || externalVideoPlayer.getPlayerType() == 3
                    || playerType == 3) {
                // Reusing the old layout params keeps the size that configRatio set, and index 0
                // keeps the new video below the ad and pause views.
                ViewGroup.LayoutParams params = externalVideoPlayer.getLayoutParams();
                this.removeView(externalVideoPlayer);
                externalVideoPlayer = new IjkVideoView(getContext());
                eventRegisterForExternalVideoPlayer();
                this.addView(externalVideoPlayer, 0, params);
            }
        }
    }

    /**
     * 跳转到某个位置
     */
    public void seekTo(int currentPosition) {
        externalVideoPlayer.seekTo(currentPosition);
    }

    /**
     * Stores the mode and applies it at once. For DEFAULT, or UNSET with lunbo, nothing changes
     * until the video size is known; onVideoSizeChanged then applies it again.
     */
    public void setVideoScreenRatio(int targetVideoRatio) {
        Log.i(TAG, "setVideoScreenRatio(): " + targetVideoRatio);
        this.targetVideoRatio = targetVideoRatio;
        configRatio();
    }

    /**
     * 获取视频的画屏比例
     */
    public int getVideoScreenRatio() {
        return targetVideoRatio;
    }

    /**
     * Works out a size for the video and ad views from the mode and the current view size; the
     * centre gravity set in the constructor keeps them centred. It starts from MATCH_PARENT, which
     * stays in place for modes the switch does not handle.
     */
    private void configRatio() {
        Log.d(TAG, "configRatio() targetVideoRatio:" + targetVideoRatio);
        int width = getWidth();
        int height = getHeight();

        float screenRatio = 1f * width / height;

        int nWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int nHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        switch (targetVideoRatio) {
            // UNSET without lunbo leaves both sizes at MATCH_PARENT; with lunbo it falls through
            // into the default case.
            case VIDEO_RATIO_UNSET:
                if (!isLunbo) {
                    break;
                }
                // 轮播时按视频宽高设定
            case VIDEO_RATIO_DEFAULT: {
                int videoWidth = externalVideoPlayer.getVideoWidth();
                int videoHeight = externalVideoPlayer.getVideoHeight();
                // A video width of 0 means the video size is not known yet, so the current layout
                // is left unchanged.
                if (videoWidth == 0) {
                    return;
                }
                float videoRatio = 1f * videoWidth / videoHeight;
                // Fits the video inside the view and keeps its aspect. On a 1920x1080 view, a
                // 1920x800 video (2.4 > 1.78) gets 1920x800. A 640x480 video gets a height of 1080
                // and a width of 1080*640/480 = 1440.
                if (videoRatio > screenRatio) {
                    nWidth = width;
                    nHeight = width * videoHeight / videoWidth;
                } else {
                    nHeight = height;
                    nWidth = height * videoWidth / videoHeight;
                }
                break;
            }
            case VIDEO_RATIO_16_9: {
                float screenRatio16_9 = 16f / 9f;
                // The same fit, but for a fixed 16:9 shape. On a 1920x1080 view the two ratios are
                // equal, so the else branch gives a height of 1080 and a width of 1080*16/9 =
                // 1920.
                if (screenRatio16_9 > screenRatio) {
                    nWidth = width;
                    nHeight = width * 9 / 16;
                } else {
                    nHeight = height;
                    nWidth = height * 16 / 9;
                }
                break;
            }
            case VIDEO_RATIO_4_3: {
                float screenRatio4_3 = 4f / 3f;
                // On a 1920x1080 view, 4/3 is below 1.78, so the height stays 1080 and the width
                // becomes 1080*4/3 = 1440, centred with bars at the sides.
                if (screenRatio4_3 > screenRatio) {
                    nWidth = width;
                    nHeight = width * 3 / 4;
                } else {
                    nHeight = height;
                    nWidth = nHeight * 4 / 3;
                }
                break;
            }
        }
        ViewGroup.LayoutParams params = externalVideoPlayer.getLayoutParams();
        params.height = nHeight;
        params.width = nWidth;
        externalVideoPlayer.setLayoutParams(params);
        // The ad image gets the same size as the video, so it covers exactly the picture area.
        if (bottomAdView != null) {
            params = bottomAdView.getLayoutParams();
            params.height = nHeight;
            params.width = nWidth;
            bottomAdView.setLayoutParams(params);
        }

    }

    public boolean isPause() {
        return pauseStatus;
    }

    /**
     * Besides showing the pause icon, the flag makes the buffering timer report not buffering.
     */
    public void pause() {
        pauseStatus = true;
        pauseView.setVisibility(VISIBLE);
        externalVideoPlayer.pause();

    }

    public void start() {
        pauseStatus = false;
        pauseView.setVisibility(GONE);
        externalVideoPlayer.start();
    }

    /**
     * Cancels the buffering timer before stopping playback. After this, only setVideoSrc clears
     * isStop; start does not.
     */
    public void stop() {
        isStop = true;
        pauseView.setVisibility(GONE);
        stopBufferTimer();
        externalVideoPlayer.stopPlayback();
    }

    public void stopBufferTimer() {
        if (timeUpdateHandler != null) {
            timeUpdateHandler.cancel();
            timeUpdateHandler = null;
        }
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public int getCurrentPosition() {
        return externalVideoPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return externalVideoPlayer.getDuration();
    }

    public int getPlayerType() {
        return externalVideoPlayer.getPlayerType();
    }

    public String getPlayerName() {
        return externalVideoPlayer.getPlayerName();
    }

    public int getVideoWidth() {
        return externalVideoPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return externalVideoPlayer.getVideoHeight();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Forwarded on every single tap; returning false leaves the event to the view.
        playerListener.onSingleTap(e);
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only vertical travel counts. For example, a start y of 400 and an end y of 300 is 100
        // upwards, which is over 50, so onSwipeUp fires. Horizontal movement is ignored and
        // returns false.
        boolean isFling = false;
        if (e1.getY() - e2.getY() > FLIP_DISTANCE) {
            Log.i(TAG, "向上滑...");
            playerListener.onSwipeUp();
            isFling = true;
        } else if (e2.getY() - e1.getY() > FLIP_DISTANCE) {
            Log.i(TAG, "向下滑...");
            playerListener.onSwipeDown();
            isFling = true;
        } else {
            Log.d(TAG, e2.getX() + " " + e2.getY());
        }
        return isFling;
    }

    /**
     * Receives callbacks from player events, from the buffering timer on the UI thread, and from
     * gestures on the video.
     */
    public interface PlayerListener {
        void onPlayError();

        void onVideoSizeChanged(int width, int height);

        void onSwipeUp();

        void onSwipeDown();

        void onSingleTap(MotionEvent ev);

        void onBufferingChanged(boolean isBuffering);

        void onRenderingStart();

        void onSeekComplete();

        void onPlaybackCompletion();
    }

    public void setLunbo(boolean b) {
        isLunbo = b;
    }

    /**
     * An empty or null url hides the ad image. Otherwise Glide loads the url into it, stretched
     * with FIT_XY to the size that configRatio gave it.
     */
    public void setBottomAd(String url) {
        if (TextUtils.isEmpty(url)) {
            bottomAdView.setVisibility(GONE);
        } else {
            bottomAdView.setVisibility(VISIBLE);
            Glide.with(getContext()).load(url).into(bottomAdView);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
