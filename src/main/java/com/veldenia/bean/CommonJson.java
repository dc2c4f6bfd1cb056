/*
 * Generic reply with string ret and status fields and a retInfo of any type T, chosen per use. No
 * accessor checks or converts anything, so the fields are null until set.
 */
package com.veldenia.bean;

/**
 * Comment: 这里data为空的时候对应的就为String 有实体对象的时候设置实体
 */
public class CommonJson<T> {

    private String ret;
    private String status;
    private T retInfo;

    public String getRet() {
        return ret;
    }

    public T getRetInfo() {
        return retInfo;
    }

    public String getStatus() {
        return status;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setRetInfo(T retInfo) {
        this.retInfo = retInfo;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
