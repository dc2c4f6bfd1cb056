/*
 * Reply of three strings, ret, retInfo and progress. Progress is kept as text, so any numeric use
 * must parse it, and each field is null until set.
 */
package com.veldenia.bean;

public class ProgressJson {
    private String ret;
    private String retInfo;
    private String progress;

    public String getProgress() {
        return progress;
    }

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setRetInfo(String retInfo) {
        this.retInfo = retInfo;
    }
}
