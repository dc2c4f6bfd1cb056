/*
 * Tracks the lifecycle state of one activity. It registers application-wide lifecycle callbacks
 * and filters them down to that activity, so isForeground can report whether it is resumed. The
 * constructor casts its argument, so it must be given an Activity. The callbacks unregister
 * themselves when that activity is destroyed.
 */
package cn.seldanix.process_utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class ActivityStatusObserver {
    final private String TAG = "ActivityStatusObserver";
    
    private final Activity mActivity;
    
    public static final int ACTIVITY_CREATED = 100;
    public static final int ACTIVITY_RESUMED = 101;
    public static final int ACTIVITY_PAUSED = 102;
    public static final int ACTIVITY_STOPPED = 103;
    
    /**
     * Starts as created because the activity already exists when the observer is built, so a later
     * created event for it is not expected and is only logged.
     */
    private int mActivityStatus = ACTIVITY_CREATED;
    
    public ActivityStatusObserver(Context ctx) {
        mActivity = (Activity)ctx;
        
        initObserver();
    }
    /**
     * True only between resume and pause of the watched activity; created, paused and stopped all
     * count as not in the foreground.
     */
    public boolean isForeground() {
        return mActivityStatus == ACTIVITY_RESUMED;
    }
    private void initObserver() {
        Log.d(TAG, "initialize");
        mActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Identity comparison, so events from other activities of the same application
                // never change the state.
                if (activity == mActivity) {
                    mActivityStatus = ACTIVITY_RESUMED;
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == mActivity) {
                    mActivityStatus = ACTIVITY_PAUSED;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == mActivity) {
                    mActivityStatus = ACTIVITY_STOPPED;
                }
            }
            
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                
            }

            // A started but not yet resumed activity keeps its earlier state, so isForeground
            // stays false until the resume event.
            @Override
            public void onActivityStarted(Activity activity) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == mActivity) {
                    // Removing the callbacks on destroy stops the application from keeping this
                    // observer, and through it the activity, after the activity is gone.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
               
            }
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity == mActivity) {
                    mActivityStatus = ACTIVITY_CREATED;
                    Log.e(TAG, "ActivityStatusObserver(): shall not get target acitivity create event");
                }
            }
        });
    }
}
