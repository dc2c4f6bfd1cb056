package com.veldenia.bean.update;

/**
 * One key/value entry of the "params" list of an update reply (VersionInfo.getParamValue).
 */
public class ParamsBean {

    private String paramKey;
    private String paramValue;

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
