/*
 * Reply of ret, retInfo and a dateTime value kept as an unparsed String, so callers do any date
 * parsing themselves; each field is null until set.
 */
package com.veldenia.bean;

public class SystemTimeInfo {

    private String dateTime;
    private String ret;
    private String retInfo;

    public String getDateTime() {
        return dateTime;
    }

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setRetInfo(String retInfo) {
        this.retInfo = retInfo;
    }
}
