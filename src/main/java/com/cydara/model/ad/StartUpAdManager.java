/*
 * Caches the images of the start-up app recommendations that BaseDistributionAppManager loads.
 * When the base class reports its app list, a background thread downloads each missing image into
 * a cache directory, naming it by the MD5 of its URL. The thread then removes images that no app
 * uses, and only after that hands the list back to the base class. getSourceTag and createFilter
 * are overrides for the base class, and readCachedApps exposes the image directory.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.util.Log;

import cn.seldanix.process_utils.MathProxy;

import com.cydara.model.bean.RecomApp;
import com.cydara.util.http.OkHttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import okhttp3.Response;

/**
 * 开机启动第三方app
 */

public class StartUpAdManager extends BaseDistributionAppManager {
    private static StartUpAdManager instance;
    private File imageDir;

    public static synchronized StartUpAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new StartUpAdManager(context);
        }
        return instance;
    }

    private StartUpAdManager(Context context) {
        super(context);
        imageDir = new File(context.getCacheDir() + "/StartUpAppImg");
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
    }

    /**
     * Each download failure is caught per item, so the remaining images are still tried; an empty
     * file left by a failed download is fetched again next time. The base-class handling runs on
     * this worker thread, after downloads and cleanup.
     */
    @Override
    protected void onAppsLoaded(final boolean success, final List<RecomApp> apps) {
        new Thread() {
            @Override
            public void run() {
                if (apps != null) {
                    for (RecomApp item : apps) {
                        String imgUrl = item.getImgUrl();
                        File imgFile = new File(imageDir, MathProxy.getMd5(imgUrl));
                        if (!imgFile.exists() || imgFile.length() == 0) {
                            try {
                                Log.d("StartUpAdManager", "create:" + imgFile.getName());
                                imgFile.createNewFile();
                                Response response = OkHttpUtil.execute(imgUrl);
                                try {
                                    FileOutputStream out = new FileOutputStream(imgFile);
                                    try {
                                        out.write(response.body().bytes());
                                    } finally {
                                        out.close();
                                    }
                                } finally {
                                    response.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Runs even when apps is null; in that case it deletes nothing.
                deleteStaleFiles(apps);
                StartUpAdManager.super.onAppsLoaded(success, apps);
            }
        }.start();
    }

    @Override
    public String getSourceTag() {
        return "METV_Start";
    }

    @Override
    protected RecomAppFilter createFilter() {
        return new OrderAppFilter();
    }

    private void deleteStaleFiles(List<RecomApp> apps) {
        if (apps != null) {
            File[] files = imageDir.listFiles();
            if (files != null) {
                for (File imgFile : files) {
                    boolean needDelete = true;
                    for (RecomApp item : apps) {
                        String imgUrl = item.getImgUrl();
                        if (MathProxy.getMd5(imgUrl).equals(imgFile.getName())) {
                            needDelete = false;
                            break;
                        }
                    }
                    if (needDelete) {
                        Log.d("StartUpAdManager", "delete:" + imgFile.getName());
                        imgFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the image directory rather than app data; an app's image is the file named by the
     * MD5 of its image URL inside it.
     */
    public File readCachedApps() {
        return imageDir;
    }
}
