/*
 * Fetches server settings at boot and saves them in shared preferences. When an intent with the
 * boot action arrives, loadIepgUrl reads a base address from /sdcard/iepg, or uses a fixed default
 * when that is empty. fetchServerConfig then requests the serverConfig parameter list from that
 * address. handleConfigResponse copies each recognised key into PrefsUtil, and a few values also
 * go straight into running reporter singletons or trigger a package install. Everything runs
 * synchronously on the IntentService worker thread, one intent at a time.
 */
package com.veldenia.business;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.veldenia.ProxyEngine;
import com.veldenia.base.IepgInstallManager;
import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.bean.ParamInfo;
import com.veldenia.config.util.AppUtil;
import com.veldenia.statistics.net.NetReport;
import com.veldenia.statistics.net.NetReportOnTime;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * As an IntentService, it queues each start intent and handles it on a single background thread,
 * then stops itself once the queue is empty.
 */
public class BootService extends IntentService {

    public BootService() {
        super("BootService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("BootService", "start bootService");
        // A null intent or any other action does nothing; only the boot action starts the fetch.
        if (intent != null) {
            if ("com.haishi.business.action.Boot".equals(intent.getAction())) {
                loadIepgUrl();
            }
        }
    }

    private void loadIepgUrl() {
        // TextUtils.isEmpty below treats both null and zero-length text as unset, so either result
        // falls back to the default address.
        String iepg = AppUtil.readFileGb2312("/sdcard/iepg");
        LogUtil.debug("BootService", "debug iepg url:"+iepg+" from "+Environment.getExternalStorageDirectory()+"/iepg");
        LogUtil.debug("BootService", "current thread:"+Thread.currentThread().getName());
        if (TextUtils.isEmpty(iepg)) {//sdcard中没有配置iepg地址时使用缺省地址
            iepg = "http://iepg.example:8088/iepg";
        }

        // This runs on the worker thread, so the blocking network call inside is allowed; doing
        // the same on the main thread would throw NetworkOnMainThreadException.
        fetchServerConfig(iepg);
    }


    private static void fetchServerConfig(String iepgUrl) {
        StringBuilder url = new StringBuilder();
        url.append(iepgUrl)
                .append("/getPram?version=V001&PramName=serverConfig");
        LogUtil.debug("BootService", "init urls from iepg : " + url.toString());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url.toString())
                .build();
        try {
            // execute() blocks until the response arrives; an unreachable host or a timeout throws
            // IOException, which is logged below, and previously stored preferences stay as they
            // were.
            Response response = client.newCall(request).execute();//发送okhttp同步请求
            final String datas = response.body().string();
            handleConfigResponse(datas);

        } catch (IOException e) {
            LogUtil.error("BootService", e);
        }

    }

    /**
     * Starts IepgInstallManager only when the package named in the install_iepg_app preference is
     * not installed, so later boots do not start it again. It reads the name from preferences
     * rather than a parameter, so callers must store the name first.
     */
    private static void installIepgApp(){
        LogUtil.debug("BootService", "install app from iepg,app install?"+ AppKeyUtil.isAppInstalled(PrefsUtil.getString("install_iepg_app","")));
        if (!AppKeyUtil.isAppInstalled(PrefsUtil.getString("install_iepg_app", ""))) {
            IepgInstallManager.getInstance().start();
        }
    }

    /**
     * Parses the JSON into ParamInfo and walks its list once, matching each entry's key exactly
     * and case-sensitively against a fixed set of names. Unknown keys are skipped. If a key
     * appears twice, the later entry's value overwrites the earlier one in preferences. A null
     * ParamInfo or an empty list changes nothing.
     */
    private static void handleConfigResponse(final String datas) {
        LogUtil.debug("BootService", "handle thread:"+Thread.currentThread().getName());
        LogUtil.debug("BootService", "init urls from iepg response : " + datas);
        ParamInfo paramDatas = JsonUtil.getInstance().fromJson(datas, ParamInfo.class);
        if (paramDatas != null) {
            List<ParamInfo.ParamDataInfo>  configDatas = paramDatas.getDatas();
            if (configDatas != null && configDatas.size() > 0) {
                int len = configDatas.size();
                for( int i = 0; i < len; i++) {
                    String pramKey = configDatas.get(i).getPramKey();
                    if ("shike_app_downpage".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "qrCode request url : " + url);
                        PrefsUtil.put("qrcode_request_url", url);
                    } else if ("APP_UPDATE_URL".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "update request url : " + url);
                        PrefsUtil.put("update_request_url", url);
                    } else if ("EPG_URL".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "epg url : " + url);
                    } else if ("FUC_URL".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "fuc url : " + url);
                        PrefsUtil.put("fuc_url", url);
                    } else if ("APP_URL".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "app url : " + url);
                        PrefsUtil.put("app_url", url);
                    } else if ("UMS_URL".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "ums url : " + url);
                        PrefsUtil.put("ums_url", url);
                    } else if ("MES_URL".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "mes url : " + url);
                        PrefsUtil.put("mes_url", url);
                    } else if ("YNM_URL".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "ynm url : " + url);
                        PrefsUtil.put("ynm_url", url);
                    } else if ("xmpp_domain".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "xmpp_domain : " + url);
                        PrefsUtil.put("xmpp_domain", url);
                    } else if ("xmpp_url".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "xmpp_url : " + url);
                        PrefsUtil.put("xmpp_url", url);
                    } else if ("app_install".equals(pramKey)) {
                        String value = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "app_install:"+value);
                        // The value has the form flag#package: "1#pkg.name" splits into ["1",
                        // "pkg.name"], the flag matches, and the name is stored. A flag other than
                        // 1, or a value without '#' (split length 1), does nothing.
                        String[] ret = value.split("#");
                        if (ret != null && ret.length > 1){
                            if("1".equalsIgnoreCase(ret[0].trim())){
                                // The preference must be written before installIepgApp runs,
                                // because that method reads it back to decide whether the package
                                // is already installed.
                                PrefsUtil.put("install_iepg_app", ret[1].trim());
                                installIepgApp();
                            }
                        }
                    }else if ("RES_URL".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "RES_URL:" + url);
                        // This value is stored under mis_url rather than under its own key name,
                        // so readers must look up mis_url.
                        PrefsUtil.put("mis_url", url);
                    } else if ("IDC_ONTIME_URL".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "IDC_ONTIME_URL:" + url);
                        PrefsUtil.put("IDC_ONTIME_URL", url);
                        // Besides saving the URL, this updates the running NetReportOnTime
                        // instance, so reports sent in this process use the new address at once.
                        NetReportOnTime.getInstance().setmReportUrl(url);
                    } else if ("IDC_URL".equals(pramKey)) {
                        String url = configDatas.get(i).getPramValue();
                        LogUtil.debug("BootService", "IDC_URL : " + url);
                        PrefsUtil.put("IDC_URL", url);
                        NetReport.getInstance(ProxyEngine.getContext()).setReportUrl(url);
                    }else if ("xmpp_relogin_interval".equals(pramKey)) {
                        try {
                            // A non-numeric value throws NumberFormatException, which is caught
                            // and logged, so the remaining entries are still processed.
                            Long v = Long.parseLong(configDatas.get(i).getPramValue());
                            LogUtil.debug("BootService", "xmpp_relogin_interval : " + v);
                            // Values of 5 or less are ignored. Larger ones are stored multiplied
                            // by 1000: for example, "30" is stored as the Long 30000.
                            if(v>5){
                                PrefsUtil.put("xmpp_relogin_interval", Long.valueOf(v * 1000));
                            }
                        }catch (Exception e){
                            LogUtil.error("BootService",e);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        Log.d("BootService","onDestroy");
        super.onDestroy();
    }

}
