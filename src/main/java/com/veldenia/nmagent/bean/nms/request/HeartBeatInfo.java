/*
 * Carries one device status sample: serial number, MAC, status time and CPU, memory, network and
 * disk usage. getParamsMap turns it into string request parameters for the ParamsProvider base
 * type. It reads the fields when it is called, so the setters must run first.
 */
package com.veldenia.nmagent.bean.nms.request;

import com.veldenia.base.net.http.framework.ParamsProvider;

import java.util.Map;
import java.util.TreeMap;

/**
 * 设备心跳包，上报设备自身状态信息，
 * 包括：（cpu占用率、内存占用率、网络使用率、硬盘占用率）
 */
public class HeartBeatInfo extends ParamsProvider
{

    /**
     * 终端序列号
     */
    private String serialNumber;

    /**
     * Mac地址
     */
    private String mac;

    /**
     * 状态时间
     */
    private String statusTime;

    /**
     * CPU 占用率
     */
    private float cpuUsed;

    /**
     * 内存占用率
     */
    private float memUsed;

    /**
     * 网络占用率
     */
    private float netUsed;

    /**
     * 硬盘占用率
     */
    private float diskUsed;

    public float getCpuUsed()
    {
        return cpuUsed;
    }

    public float getDiskUsed()
    {
        return diskUsed;
    }

    public String getMac()
    {
        return mac;
    }

    public float getMemUsed()
    {
        return memUsed;
    }

    public float getNetUsed()
    {
        return netUsed;
    }

    @Override
    public Map<String, String> getParamsMap()
    {
        // A TreeMap keeps keys in alphabetical order, so iteration yields cpuUsed, diskUsed, mac,
        // memUsed, netUsed, serialNumber, statusTime whatever the put order.
        Map<String, String> map = new TreeMap<>();
        // String fields go in as they are, so an unset one is stored as a null value under its
        // key.
        map.put("serialNumber", serialNumber);
        map.put("mac", mac);
        map.put("statusTime", statusTime);
        // Floats become decimal text: 12.5f gives "12.5", and an unset field gives "0.0".
        map.put("cpuUsed", String.valueOf(cpuUsed));
        map.put("memUsed", String.valueOf(memUsed));
        map.put("netUsed", String.valueOf(netUsed));
        map.put("diskUsed", String.valueOf(diskUsed));
        return map;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getStatusTime()
    {
        return statusTime;
    }

    public void setCpuUsed(float cpuUsed)
    {
        this.cpuUsed = cpuUsed;
    }

    public void setDiskUsed(float diskUsed)
    {
        this.diskUsed = diskUsed;
    }

    public void setMac(String mac)
    {
        this.mac = mac;
    }

    public void setMemUsed(float memUsed)
    {
        this.memUsed = memUsed;
    }

    public void setNetUsed(float netUsed)
    {
        this.netUsed = netUsed;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public void setStatusTime(String statusTime)
    {
        this.statusTime = statusTime;
    }

}
