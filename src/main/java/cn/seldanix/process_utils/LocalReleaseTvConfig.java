/*
 * Lazily creates one shared LocalReleaseTvConfig on the first getConfig call and returns that
 * instance afterwards; the context passed to later calls is ignored.
 */
package cn.seldanix.process_utils;

import android.content.Context;

public class LocalReleaseTvConfig extends ReleaseTvConfig {
    private static final String TAG = "LocalReleaseTvConfig";
    
    private static LocalReleaseTvConfig mCurrentConfig=null;
   

    protected LocalReleaseTvConfig(Context context)
    {
        super(context);
    }
    
    public static LocalReleaseTvConfig getConfig(Context context)
    {
        if (mCurrentConfig == null) {
            mCurrentConfig = new LocalReleaseTvConfig(context);
        }
        
        return (mCurrentConfig);
    }
}
