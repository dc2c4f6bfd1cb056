/*
 * Tinker application delegate that prepares the process before the rest of the app runs. When the
 * base context is attached it repairs the native library path on Android 4.4, initialises
 * DomainDeclare, then installs Tinker. onCreate later initialises METV with the application
 * context. DomainDeclare.init has to precede installTinker, because TinkerManager builds its
 * patch-check URL from DomainDeclare.g.
 */
package com.cydara.tv.tinker;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;

import com.cydara.tv.METV;
import com.tencent.tinker.loader.shareutil.ShareReflectUtil;
import com.tencent.tinker.entry.DefaultApplicationLike;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyApplicationLike extends DefaultApplicationLike {
    private static final String TAG = "MyApplicationLike";

    public MyApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        android19SoDirFix(base);
        cn.seldanix.live_utils.DomainDeclare.init(base);
        TinkerManager.installTinker(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        METV.init(getApplication().getApplicationContext());
    }

    /**
     * Runs only on API 19. It reads the class loader's DexPathList by reflection and leaves it
     * alone if any native library directory path already contains the package name. Otherwise it
     * puts /data/app-lib/<package>-1 and -2 ahead of the existing entries, so those directories
     * are searched first when libraries load.
     */
    private void android19SoDirFix(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            try {
                ClassLoader classLoader = context.getClassLoader();
                Field field = ShareReflectUtil.findField(classLoader, "pathList");
                Object dexPathList = field.get(classLoader);
                Field field2 = ShareReflectUtil.findField(dexPathList, "nativeLibraryDirectories");
                File[] fs = (File[]) field2.get(dexPathList);
                for (File f : fs) {
                    Log.d("metv", "path:" + f.getPath());
                    if (f.getPath().contains(context.getPackageName())) {
                        return;
                    }
                }
                // Reached only when no listed directory matched the package name in the loop
                // above.
                Log.w("metv", "so dir undefine! need fix");
                // fix
                File file = new File("/data/app-lib/" + context.getPackageName() + "-1");
                File file2 = new File("/data/app-lib/" + context.getPackageName() + "-2");
                List<File> list = new ArrayList<>(fs.length + 1);
                list.add(file);
                list.add(file2);
                list.addAll(Arrays.asList(fs));
                field2.set(dexPathList, list.toArray(new File[0]));
            }catch (Throwable t){
                t.printStackTrace();
            }

        }
    }
}
