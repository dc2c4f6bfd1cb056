/*
 * Version query response holding an int return code and a message, a list of AppVersionsBean
 * entries and a list of key/value ParamsBean entries; getParamValue looks up one value by key in
 * that list.
 */
package com.veldenia.bean.update;

import android.support.annotation.NonNull;

import java.util.Iterator;
import java.util.List;

public class VersionInfo {

    private static final String TAG = "VersionInfo";

    private List<AppVersionsBean> appVersions;
    private List<ParamsBean> params;
    private int ret;
    private String retInfo;

    public List<AppVersionsBean> getAppVersions() {
        return appVersions;
    }

    /**
     * Scans params in list order and returns the value of the first entry whose key equals
     * param_key, so with duplicate keys the earliest wins. It returns null when the list is null
     * or empty, when no key matches, or when the matching entry's value is itself null.
     */
    public String getParamValue(@NonNull String param_key) {
        if (params == null || params.size() == 0)
            return null;
        Iterator<ParamsBean> iterator = params.iterator();
        while (iterator.hasNext()) {
            ParamsBean paramsBean = iterator.next();
            // Calling equals on param_key rather than on getParamKey means an entry with a null
            // key is skipped instead of throwing.
            if (param_key.equals(paramsBean.getParamKey()))
                return paramsBean.getParamValue();
        }
        return null;
    }


    public List<ParamsBean> getParams() {
        return params;
    }

    public int getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public void setAppVersions(List<AppVersionsBean> appVersions) {
        this.appVersions = appVersions;
    }

    public void setParams(List<ParamsBean> params) {
        this.params = params;

    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setRetInfo(String retInfo) {
        this.retInfo = retInfo;
    }


}
