package com.misavik.vmatch_player.sdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misavik.vmatch_player.sdk.files.FileUtils;
import com.misavik.vmatch_player.sdk.files.IOUtils;
import com.misavik.vmatch_player.sdk.http.FileDownloadResponseBody;
import com.misavik.vmatch_player.sdk.http.FileDownloader;
import com.misavik.vmatch_player.sdk.http.HttpResult;
import com.misavik.vmatch_player.sdk.http.OKUtils;
import com.misavik.vmatch_player.sdk.http.RequestParams;
import com.misavik.vmatch_player.sdk.security.MD5;
import com.misavik.vmatch_player.sdk.security.RSA;
import com.misavik.vmatch_player.sdk.storage.SPUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpdateSDKThread extends Thread {

    private static final String UPDATESERVERS = "VMatchSDK_Servers";
    public static String mStaticUpdateServerUrl = "";
    public static String mStaticCrashServerUrl = "";
    private final String INSTALLEDAAR = "aar_installed";
    private Context mApplicationContext = null;
    private volatile String mDownloadFileUrl = "";
    private volatile String mDownloadFileName = "";
    private volatile String mDownloadFileMD5 = "";
    private volatile String mDownloadFileSign = "";
    private String mUpdateInfo = "";
    private JsonArray mApiServerJsonArray = null;
    private JsonParser mJsonParser = new JsonParser();
    private int mSelectedUpdateServerUrlIndex = 0;

    private boolean mRunning = true;
    private Object mWaittingLock = new Object();
    private boolean mUpdateInfoReady = false;

    public UpdateSDKThread(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    private boolean loadSignKey() {
        return RSA.loadPublicKey("" +
                "" +
                "" +
                "");
    }

    private boolean loadUpdateServerUrl() {
        boolean rs = false;
        try {
            if (mApiServerJsonArray == null) {
                String strPrefsValue = SPUtils.getString(mApplicationContext, UPDATESERVERS, BuildConfig.UPDATE_SERVER_URLS);
                mApiServerJsonArray = mJsonParser.parse(strPrefsValue).getAsJsonArray();
            }
            if (mSelectedUpdateServerUrlIndex < 0 || mApiServerJsonArray.size() <= mSelectedUpdateServerUrlIndex) {
                mSelectedUpdateServerUrlIndex = 0;
            } else {
                mStaticUpdateServerUrl = mApiServerJsonArray.get(mSelectedUpdateServerUrlIndex).getAsString() + "/1.0/index.php";
                mStaticCrashServerUrl = mApiServerJsonArray.get(mSelectedUpdateServerUrlIndex).getAsString() + "/1.0/crash.php";
                rs = true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return rs;
    }

    private void requetUpdateInfo() {
        try {
            if (loadUpdateServerUrl()) {
                JsonObject rp = VMatch_Player.getSDKUpatdeParams(BuildConfig.VMatchHostBuildVersionCode);
                RequestParams mHttpRequestParams = new RequestParams();
                mHttpRequestParams.setRequestParams(rp);

                OKUtils.getInstance().sendStatisticDataInThread(mStaticUpdateServerUrl, mHttpRequestParams, new OKUtils.HttpCallback() {
                    @Override
                    public void onResponse(HttpResult result) {
                        try {
                            saveUrls(result.getDomainsData());
                            switch (result.getCode()) {
                                case 200:
                                    if (result.getData().getClass() == JsonObject.class) {
                                        JsonObject jo = (JsonObject) result.getData();
                                        String filesDir = String.valueOf(VMatch_Player.getFilesDir());
                                        String downloadFileName = filesDir + java.io.File.separator + jo.get("file_name").getAsString();
                                        if (!isInsideDir(filesDir, downloadFileName)) {
                                            mDownloadFileUrl = "";
                                            break;
                                        }
                                        mDownloadFileUrl = jo.get("file_url").getAsString();
                                        mDownloadFileName = downloadFileName;
                                        mDownloadFileMD5 = jo.get("md5").getAsString();
                                        mDownloadFileSign = jo.get("sign").getAsString();
                                        mUpdateInfo = jo.get("update_info").getAsString();

                                        synchronized (mWaittingLock) {
                                            mUpdateInfoReady = true;
                                            mWaittingLock.notifyAll();
                                        }
                                    } else {
                                        mDownloadFileUrl = "";
                                    }
                                    break;

                                case 404:
                                    mSelectedUpdateServerUrlIndex++;
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            requetUpdateInfo();
                                        }
                                    }.run();
                                    break;

                                default:
                                    String rmAarFile = SPUtils.getString(mApplicationContext, INSTALLEDAAR, "");
                                    if (rmAarFile.length() > 0) {
                                        java.io.File installedAarFile = new java.io.File(rmAarFile);
                                        installedAarFile.delete();
                                    }
                                    break;
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });

            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    private void saveUrls(Object domainsData) {
        try {
            if (domainsData != null && domainsData.getClass() == JsonObject.class) {
                String strFld_API_URL = "fld_API_URL";
                if (((JsonObject) domainsData).has(strFld_API_URL)) {
                    String strFld_API_URL_JSON = ((JsonObject) domainsData).get(strFld_API_URL).getAsString();
                    JsonObject fld_API_URL = mJsonParser.parse(strFld_API_URL_JSON).getAsJsonObject();
                    List<String> sdkServerUrlsList = new ArrayList<>();
                    String strApi_domains = "api_domains";
                    if (fld_API_URL.has(strApi_domains)) {
                        for (int i = 0; i < fld_API_URL.get(strApi_domains).getAsJsonArray().size(); i++) {
                            JsonObject jo = fld_API_URL.get(strApi_domains).getAsJsonArray().get(i).getAsJsonObject();
                            if (jo.has("url") && jo.has("protocol")) {
                                String strUrl = jo.get("url").getAsString();
                                JsonArray ja = jo.get("protocol").getAsJsonArray();
                                for (int j = 0; j < ja.size(); j++) {
                                    if (ja.get(j).getAsString().equalsIgnoreCase("http")) {
                                        sdkServerUrlsList.add(ja.get(j).getAsString() + "://" + strUrl);
                                    }
                                    // https 地址排在最前
                                    if (ja.get(j).getAsString().equalsIgnoreCase("https")) {
                                        sdkServerUrlsList.add(0, ja.get(j).getAsString() + "://" + strUrl);
                                    }
                                }
                            }
                        }
                    }
                    if (sdkServerUrlsList.size() > 0) {
                        final String UPDATESERVERS = "VMatchSDK_Servers";
                        SPUtils.putString(mApplicationContext, UPDATESERVERS, new Gson().toJson(sdkServerUrlsList).toString());
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private boolean verifyDownloadFiles() {
        boolean rs = false;
        try {
            rs = RSA.verifyHexStringSign(MD5.md5(new File(mDownloadFileName)), mDownloadFileSign);
        } catch (Throwable ex) {
            rs = false;
        }
        return rs;
    }

    @Override
    public void interrupt() {
        try {
            mRunning = false;
            super.interrupt();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            while (mRunning) {
                if (mDownloadFileUrl.length() > 0) {
                    final File file = new File(mDownloadFileName);
                    file.delete();
                    new FileDownloader(mDownloadFileUrl, mDownloadFileMD5, file, new FileDownloadResponseBody.ProgressListener() {

                        @Override
                        public void onPreExecute(long contentLength) {
                        }

                        @Override
                        public void update(long bytesRead, boolean done) {
                            if (done) {
                                if (loadSignKey() && verifyDownloadFiles()) {
                                    if (FileUtils.unZipFile(file, VMatch_Player.mStaticLocalSDKDirTemp, true)) {
                                        File oldDsk = new File(VMatch_Player.mStaticLocalSDKDir);
                                        File newDsk = new File(VMatch_Player.mStaticLocalSDKDirTemp);

                                        synchronized (VMatch_Player.class) {
                                            if (IOUtils.deleteFileOrDir(oldDsk)) {
                                                newDsk.renameTo(oldDsk);
                                                File versionFile = new File(VMatch_Player.mStaticLocalSDKBuildVersion);
                                                versionFile.mkdir();
                                                VMatch_Player.updateVMatchSDK();
                                                SPUtils.putString(mApplicationContext, INSTALLEDAAR, file.getAbsolutePath());
                                            }
                                        }
                                    }
                                }
                                mDownloadFileUrl = "";
                                file.delete();
                            }
                        }
                    }).download(0);
                } else {
                    requetUpdateInfo();
                }

                try {
                    synchronized (mWaittingLock) {
                        if (!mUpdateInfoReady) {
                            mWaittingLock.wait(1000 * 60 * 60 * 6);
                        }
                        mUpdateInfoReady = false;
                    }
                } catch (InterruptedException ex) {
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
