/*
 * Bean of eleven values. Seven are strings for the app key, channel id, IP, two ports as text,
 * model and package name; the rest are the booleans visible and acessInput and the longs count and
 * timestamp. Each has a plain getter and setter, with nothing checked or derived. Strings start
 * null, booleans false and longs 0, so an unset field cannot be told apart from a real false or
 * zero.
 */
package com.veldenia.bean;

public class UDPDataInfo {
    private String appkey;
    private boolean visible;
    private String channelId;
    private String ip;
    /**
     * Ports are stored as Strings, so no numeric range is enforced here.
     */
    private String sdkPort;
    private String dlnaPort;
    private String model;
    private boolean acessInput;
    private String packageName;
    /**
     * count and timestamp are longs, so values beyond the int range fit without overflow.
     */
    private long count;
    private long timestamp;

    public String getAppkey() {
        return appkey;
    }

    public String getChannelId() {
        return channelId;
    }

    public long getCount() {
        return count;
    }

    public String getDlnaPort() {
        return dlnaPort;
    }

    public String getIp() {
        return ip;
    }

    public String getModel() {
        return model;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSdkPort() {
        return sdkPort;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isAcessInput() {
        return acessInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setAcessInput(boolean acessInput) {
        this.acessInput = acessInput;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setDlnaPort(String dlnaPort) {
        this.dlnaPort = dlnaPort;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSdkPort(String sdkPort) {
        this.sdkPort = sdkPort;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
