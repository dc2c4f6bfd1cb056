/*
 * Pairs a channelId string with an acessInput flag; the flag is false and the id null until their
 * setters run.
 */
package com.veldenia.bean;

public class DeviceStatus {
    private String channelId;
    private boolean acessInput;

    public String getChannelId() {
        return channelId;
    }

    public boolean isAcessInput() {
        return acessInput;
    }

    public void setAcessInput(boolean acessInput) {
        this.acessInput = acessInput;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
