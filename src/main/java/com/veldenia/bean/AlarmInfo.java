/*
 * Holds a reply of three strings, ret, retInfo and code, each null until its setter runs; no field
 * is checked or derived.
 */
package com.veldenia.bean;

public class AlarmInfo {
    private String ret;
    private String retInfo;
    private String code;
    public String getCode() {
        return code;
    }

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setRetInfo(String retInfo) {
        this.retInfo = retInfo;
    }
}
