/*
 * Holds device and application attributes in plain mutable fields and, through the getParamsMap
 * override of ParamsProvider, turns eleven of them into a fresh map sorted by key name. Callers
 * fill the object with setters first and then call getParamsMap, because the map captures the
 * fields at that moment; later setter calls do not change a map already returned. Fields from
 * appkey down, and region_id, are reachable only through their accessors and never enter the map.
 * No setter checks or trims its input.
 */
package com.veldenia.bean.nms.request;

import com.veldenia.base.net.http.framework.ParamsProvider;

import java.util.Map;
import java.util.TreeMap;

/**
 * 提供设备的基本信息
 */
public class DeviceInfo extends ParamsProvider
{
    /**
     * Map key "serialNumber"; stays null until set, and a null here reaches the map as a null
     * value.
     */
    private String serialNumber;

    private String mac;

    private String terminalType;

    private String hardwareVersion;

    private String brand;

    private String model;

    private String systemVersion;

    private String appVersion;

    /**
     * These four start as empty strings, not null, so they are never null unless a setter passes
     * null. The other fields start as null.
     */
    private String isp = "";

    private String city = "";

    /**
     * The map key for this field is the literal "city_id", spelled with the underscore, so
     * renaming the field leaves the key unchanged.
     */
    private String city_id = "";

    private String region_id = "";

    /**
     * Fields used by the device-info provider for web ads (DeviceUtil.getDeviceInfo); they are
     * not part of the box report map.
     */
    private String appkey;

    private String appVersionCode;

    private String channel;

    private String deviceID;

    private String ip;

    /**
     * Accessor names keep this spelling (getResulotion, setResulotion), so callers must use it as
     * written.
     */
    private String resulotion;

    private String sdkVersion;

    private String osVersion;

    private String region;

    private String area;

    private String area_id;

    private String county;

    private String county_id;

    /**
     * Getters return the field as stored, with no defaulting; only isp, city, city_id and
     * region_id return "" before their setter runs.
     */
    public String getAppVersion()
    {
        return appVersion;
    }

    public String getBrand()
    {
        return brand;
    }

    public String getCity()
    {
        return city;
    }

    public String getCity_id()
    {
        return city_id;
    }

    public String getHardwareVersion()
    {
        return hardwareVersion;
    }

    public String getIsp()
    {
        return isp;
    }

    public String getMac()
    {
        return mac;
    }

    public String getModel()
    {
        return model;
    }

    /**
     * Builds a new TreeMap on every call, so callers may modify the returned map without touching
     * this object's fields, and two calls with no setter call in between give separate but equal
     * maps. Example: with only setMac("aa") called, the map has eleven entries: mac maps to "aa",
     * city, isp and city_id map to "", and the other seven map to null.
     */
    @Override
    public Map<String, String> getParamsMap()
    {
        // TreeMap keeps keys in alphabetical order, so the map is ordered by name, not by the
        // order of the puts below. Fields that were never set go in as null values, which TreeMap
        // accepts.
        Map<String, String> map = new TreeMap<>();
        map.put("serialNumber", serialNumber);
        map.put("mac", mac);
        map.put("terminalType", terminalType);
        map.put("hardwareVersion", hardwareVersion);
        map.put("brand", brand);
        map.put("model", model);
        map.put("systemVersion", systemVersion);
        map.put("appVersion", appVersion);
        map.put("city", city);
        map.put("isp", isp);
        // region_id has a getter and setter but is not put into this map.
        map.put("city_id", city_id);

        // Because the object is a TreeMap, iterating the returned map gives appVersion, brand,
        // city, city_id, hardwareVersion, isp, mac, model, serialNumber, systemVersion,
        // terminalType.
        return map;
    }

    public String getRegion_id()
    {
        return region_id;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getSystemVersion()
    {
        return systemVersion;
    }

    public String getTerminalType()
    {
        return terminalType;
    }

    public void setAppVersion(String appVersion)
    {
        this.appVersion = appVersion;
    }

    public void setBrand(String brand)
    {
        this.brand = brand;
    }

    /**
     * Passing null here, as with setIsp, setCity_id and setRegion_id, replaces the empty-string
     * default, so the matching map entry becomes null instead of "".
     */
    public void setCity(String city)
    {
        this.city = city;
    }

    public void setCity_id(String city_id)
    {
        this.city_id = city_id;
    }

    public void setHardwareVersion(String hardwareVersion)
    {
        this.hardwareVersion = hardwareVersion;
    }

    public void setIsp(String isp)
    {
        this.isp = isp;
    }

    public void setMac(String mac)
    {
        this.mac = mac;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public void setRegion_id(String region_id)
    {
        this.region_id = region_id;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public void setSystemVersion(String systemVersion)
    {
        this.systemVersion = systemVersion;
    }

    public void setTerminalType(String terminalType)
    {
        this.terminalType = terminalType;
    }

    /**
     * Store-and-return pairs continue to the end of the class; none validates, copies or defaults
     * its value, so each getter returns null until its setter has run.
     */
    public String getAppkey()
    {
        return appkey;
    }

    public void setAppkey(String appkey)
    {
        this.appkey = appkey;
    }

    public String getAppVersionCode()
    {
        return appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode)
    {
        this.appVersionCode = appVersionCode;
    }

    public String getChannel()
    {
        return channel;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    public void setDeviceID(String deviceID)
    {
        this.deviceID = deviceID;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getResulotion()
    {
        return resulotion;
    }

    public void setResulotion(String resulotion)
    {
        this.resulotion = resulotion;
    }

    public String getSdkVersion()
    {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion)
    {
        this.sdkVersion = sdkVersion;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public String getArea()
    {
        return area;
    }

    public void setArea(String area)
    {
        this.area = area;
    }

    public String getArea_id()
    {
        return area_id;
    }

    public void setArea_id(String area_id)
    {
        this.area_id = area_id;
    }

    public String getCounty()
    {
        return county;
    }

    public void setCounty(String county)
    {
        this.county = county;
    }

    public String getCounty_id()
    {
        return county_id;
    }

    public void setCounty_id(String county_id)
    {
        this.county_id = county_id;
    }
}
