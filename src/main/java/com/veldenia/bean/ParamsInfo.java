/*
 * Collects twelve device and box description strings through setters only: access, app and ROM
 * versions, brand, IP, MAC, model, serial number, channel, device id, a DLNA port and TV model. No
 * getter reads them back, and every field stays null until its setter runs.
 */
package com.veldenia.bean;

public class ParamsInfo {
    private String boxAccess;
    private String boxAppVersion;
    private String boxBrand;
    private String boxIp;
    private String boxMac;
    private String boxModel;
    private String boxRomVersion;
    private String boxSerialNumber;
    private String channel;
    private String deviceId;
    /**
     * The port is held as a String, not a number, so no parse or range check happens here.
     */
    private String dlnaPort;
    private String tvModel;

    public void setBoxAccess(String boxAccess) {
        this.boxAccess = boxAccess;
    }

    public void setBoxAppVersion(String boxAppVersion) {
        this.boxAppVersion = boxAppVersion;
    }

    public void setBoxBrand(String boxBrand) {
        this.boxBrand = boxBrand;
    }

    public void setBoxIp(String boxIp) {
        this.boxIp = boxIp;
    }

    public void setBoxMac(String boxMac) {
        this.boxMac = boxMac;
    }

    public void setBoxModel(String boxModel) {
        this.boxModel = boxModel;
    }

    public void setBoxRomVersion(String boxRomVersion) {
        this.boxRomVersion = boxRomVersion;
    }

    public void setBoxSerialNumber(String boxSerialNumber) {
        this.boxSerialNumber = boxSerialNumber;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDlnaPort(String dlnaPort) {
        this.dlnaPort = dlnaPort;
    }

    public void setTvModel(String tvModel) {
        this.tvModel = tvModel;
    }
}
