/*
 * Checks a discovery service for a Tinker patch that matches this build and prepares its file.
 * load picks one of four discovery URLs, and fetchPatchList looks up the patch entry for the
 * current market code and version. downloadPatch fetches and verifies the patch when the file
 * already on disk has a different MD5. notifyResult sets the loaded flag and calls the load
 * callback, after which getPatchPath and needsRestart describe what was found, while cleanPatch
 * separately marks an installed patch for rollback.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.DomainDeclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.tv.METV;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;
import com.cydara.util.http.ReqProgressCallBack;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerLoadResult;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;
import java.io.IOException;

public class PatchManager extends Manager{

    /**
     * Fixed file in Tinker's patch directory, used both for the reuse check in fetchPatchList and
     * as the download target, so a verified earlier download is not fetched again.
     */
    private final File patchFile;
    private ManagerLoadCallback loadCallback;
    private Context context;
    private String patchPath;
    /**
     * Taken from the matched entry's needRestart key, false when that key is absent; unchanged
     * when no newer patch is found.
     */
    private boolean needRestart;//patch

    public PatchManager(Context context) {
        this.context = context;
        this.patchFile = new File(SharePatchFileUtil.getPatchDirectory(this.context), "patch_signed_7zip.apk");
    }

    public void load(ManagerLoadCallback callback) {
        this.loadCallback = callback;
        this.loading = true;

        String url = null;
        // Only the exact content pre-patch-metv selects the pre-release subtypes; any other
        // content uses the online ones. METV.isToC() then picks one subtype from each pair.
        String patchSetting = Utils.readFileContent("/data/local/tmp/debug-autopatch");
        if ("pre-patch-metv".equals(patchSetting)) {
            // 调用相应的升级区间接口
            Log.d("PatchManager", "test patch");
            if (METV.isToC()) {
                url = DomainDeclare.discoveryUrl + "entrance_v1.php?category=apk-patch-upgrade&subtype=pre-toc-patch-upgrade&timestamp=598211&token=YOUR_API_TOKEN";
            }else {
                url = DomainDeclare.discoveryUrl + "entrance_v1.php?category=apk-patch-upgrade&subtype=pre-metv-patch-upgrade&timestamp=598211&token=YOUR_API_TOKEN";
            }
        }else {
            // 使用线上升级接口
            if (METV.isToC()) {
                url = DomainDeclare.discoveryUrl + "entrance_v1.php?category=apk-patch-upgrade&subtype=toc-patch-upgrade&timestamp=598211&token=YOUR_API_TOKEN";
            }else {
                url = DomainDeclare.discoveryUrl + "entrance_v1.php?category=apk-patch-upgrade&subtype=metv-patch-upgrade&timestamp=598211&token=YOUR_API_TOKEN";
            }
        }

        OkHttpUtil.getString(url, new ReqCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = JSON.parseObject(result);
                    // ajaxResult must equal success; the answer only supplies the URL of the patch
                    // list.
                    boolean ok = "success".equals(json.getString("ajaxResult"));
                    if (ok) {
                        String jsonUrl = json.getString("url");
                        fetchPatchList(jsonUrl);
                    }else {
                        // discovery error!
                        Log.e("PatchManager", "discovery error!");
                        notifyResult(false);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    notifyResult(false);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                notifyResult(false);
            }
        });

    }

    /**
     * The list is keyed first by market code, then by version name and number joined with a dot.
     * Example: market code 12, name 3.1 and number 45 look up json["12"]["3.1.45"], whose entry
     * holds md5, url, patchVersion and needRestart.
     */
    private void fetchPatchList(String url) {
        OkHttpUtil.getString(url, new ReqCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = JSON.parseObject(result);
                    int currentMarketCode = CurrentAppVersion.getMarketCode2(context);
                    String currentVersion = CurrentAppVersion.getRealVerName(context) + "."
                            + CurrentAppVersion.getVersionNumber(context);
                    Log.d("PatchManager", "currentMarketCode:" + currentMarketCode);
                    Log.d("PatchManager", "currentVersion:" + currentVersion);
                    if (json.containsKey(currentMarketCode + "")) {
                        JSONObject currentMarket = json.getJSONObject(currentMarketCode + "");
                        if (currentMarket.containsKey(currentVersion)) {
                            JSONObject patch = currentMarket.getJSONObject(currentVersion);
                            Log.d("PatchManager", "patch:" + patch.toString());

                            String md5 = patch.getString("md5");
                            String url = patch.getString("url");
                            String patchVersion = patch.getString("patchVersion");
                            // Gives the patchVersion of the patch now loaded, or null when Tinker
                            // has no load result.
                            TinkerLoadResult tinkerLoadResult = Tinker.with(context).getTinkerLoadResultIfPresent();
                            String currentPatchVersion = null;
                            if (tinkerLoadResult != null) {
                                currentPatchVersion = tinkerLoadResult.getPackageConfigByName("patchVersion");
                            }


                            // Goes ahead only for a non-empty patchVersion that differs from the
                            // loaded one; an empty or equal version reports false with patchPath
                            // null.
                            if (!TextUtils.isEmpty(patchVersion) && !patchVersion.equals(currentPatchVersion)) {
                                needRestart = patch.getBooleanValue("needRestart");
                                // A file already on disk with the expected MD5 is reused without
                                // downloading.
                                if (md5.equals(SharePatchFileUtil.getMD5(patchFile))) {
                                    Log.d("PatchManager", "the same patch,do not need download.");
                                    patchPath = patchFile.getPath();
                                    notifyResult(true);
                                } else {
                                    downloadPatch(url, md5);
                                }
                                return;
                            }
                            patchPath = null;
                            notifyResult(false);
                        }else {
                            Log.d("PatchManager", "do not find patch.");
                            patchPath = null;
                            // No entry for this version counts as success with no patch: patchPath
                            // is null and the result is true.
                            notifyResult(true);
                            return;
                        }

                    }else {
                        Log.d("PatchManager", "do not find patch.");
                        patchPath = null;
                        notifyResult(true);
                        return;
                    }
                }catch (JSONException e) {
                    // Only fastjson parse errors are turned into a failed result here.
                    e.printStackTrace();
                    notifyResult(false);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.w("PatchManager", "download json fail!");
                e.printStackTrace();
                notifyResult(false);
            }
        });
    }

    /**
     * The target file and its parent directory are created before the download; if creation fails,
     * false is reported and no request is made.
     */
    private void downloadPatch(String url, final String md5) {

        try{
            if (!patchFile.exists()) {
                if (!patchFile.getParentFile().exists()) {
                    patchFile.getParentFile().mkdirs();
                }
                patchFile.createNewFile();
            }
        }catch (IOException e) {
            e.printStackTrace();
            Log.w("PatchManager", "create file fail!");
            notifyResult(false);
            return;
        }

        OkHttpUtil.downloadToFileDefault(url, patchFile, new ReqProgressCallBack<File>() {
            @Override
            public void onProgress(long total, long current) {
                Log.d("PatchManager", "current:" + current + "   total:" + total);
            }

            @Override
            public void onSuccess(File file) {
                // The downloaded file must match the MD5 from the patch list before patchPath is
                // set.
                if (md5.equals(SharePatchFileUtil.getMD5(file))) {
                    patchPath = file.getPath();
                    Log.d("PatchManager", "download patch success!");
                    notifyResult(true);
                }else {
                    Log.w("PatchManager", "downloaded patch md5 not equals!");
                    notifyResult(false);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                Log.w("PatchManager", "patch download fail!");
                notifyResult(false);
            }
        });

    }

    /**
     * Sets loaded to ok and clears loading, then calls the callback stored by load, which must
     * already be set.
     */
    private void notifyResult(boolean ok) {
        this.loading = false;
        this.loaded = ok;

        if (ok) {
            this.loaded = true;
        }

        loadCallback.onLoadResult(ok);
    }

    /**
     * Does nothing unless patchFile exists; otherwise it deletes the patch info file in Tinker's
     * patch directory and stores Need_Rollback = true in the SeldaNixTinker preferences.
     */
    public void cleanPatch() {
        Log.d("PatchManager", "need rollback...");
        if (patchFile.exists()) {
            File directory = SharePatchFileUtil.getPatchDirectory(context);
            if (directory != null) {
                Log.d("PatchManager", "delete patch.info...");
                SharePatchFileUtil.deleteDir(SharePatchFileUtil.getPatchInfoFile(directory.getAbsolutePath()));
            }

            SharedPreferences pre = context.getSharedPreferences("SeldaNixTinker", Context.MODE_PRIVATE);
            pre.edit().putBoolean("Need_Rollback", true).apply();
        }
    }

    /**
     * Set only after a patch file has matched its expected MD5; the no-patch paths set it to null.
     */
    public String getPatchPath() {
        return patchPath;
    }

    public boolean needsRestart() {
        return needRestart;
    }
}
