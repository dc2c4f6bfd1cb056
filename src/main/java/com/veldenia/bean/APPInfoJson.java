/*
 * Reply holding a ret value, retInfo text and a list of APPInfo entries. The setter keeps the
 * caller's list reference, so the list is null until set and shares later edits.
 */
package com.veldenia.bean;

import java.util.List;

public class APPInfoJson {
    private String ret;
    private String retInfo;
    private List<APPInfo> appInfoData;

    public List<APPInfo> getAppInfoData() {
        return appInfoData;
    }

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public void setAppInfoData(List<APPInfo> appInfoData) {
        this.appInfoData = appInfoData;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setRetInfo(String retInfo) {
        this.retInfo = retInfo;
    }
}
