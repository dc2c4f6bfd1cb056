/*
 * Plain bean of three strings, gateway, deviceId and currentId, each written and read through its
 * own setter and getter with no checks, so each stays null until set.
 */
package com.veldenia.bean;

public class DeviceContent {
    private String gateway;
    private String deviceId;
    private String currentId;

    public String getCurrentId() {
        return currentId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGateway() {
        return gateway;
    }

    public void setCurrentId(String currentId) {
        this.currentId = currentId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
}
