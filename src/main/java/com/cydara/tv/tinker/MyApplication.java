package com.cydara.tv.tinker;

import android.content.Context;

import com.cydara.tv.METV;
import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

/**
 * The manifest's application: Tinker loads any patch, then hands the start to MyApplicationLike.
 */
public class MyApplication extends TinkerApplication {
    public MyApplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.cydara.tv.tinker.MyApplicationLike",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        METV.appContext = base;
        super.attachBaseContext(base);
    }
}
