/*
 * Plain response bean for an update query. It holds a return code and message as strings, plus a
 * list of ParamsBean entries and a list of UpdateinfoBean entries, each set and read as a whole
 * list.
 */
package com.veldenia.bean.update;

import java.util.List;

public class ResponseInfo {

    private List<ParamsBean> params;
    /**
     * ret is a String here while VersionInfo keeps ret as an int, so code reading both treats the
     * code as text here and as a number there.
     */
    private String ret;
    private String retInfo;
    /**
     * Lists are stored and returned by reference, so changes made through a returned list show in
     * this object.
     */
    private List<UpdateinfoBean> updateinfo;

    public List<ParamsBean> getParams() {
        return params;
    }

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public List<UpdateinfoBean> getUpdateinfo() {
        return updateinfo;
    }

    public void setParams(List<ParamsBean> params) {
        this.params = params;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setRetInfo(String retInfo) {
        this.retInfo = retInfo;
    }

    public void setUpdateinfo(List<UpdateinfoBean> updateinfo) {
        this.updateinfo = updateinfo;
    }

}
