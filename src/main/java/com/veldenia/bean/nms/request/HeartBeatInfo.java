/*
 * Holds one device status sample (serial number, MAC, status time and four usage figures kept as
 * floats), filled in through setters and then flattened into string request parameters by
 * getParamsMap.
 */
package com.veldenia.bean.nms.request;

import com.veldenia.base.net.http.framework.ParamsProvider;

import java.util.Map;
import java.util.TreeMap;

public class HeartBeatInfo extends ParamsProvider{
	private String serialNumber;
	private String mac;
	private String statusTime;
	private float cpuUsed;
	private float memUsed;
	private float netUsed;
	private float diskUsed;
	
	
	public float getCpuUsed() {
		return cpuUsed;
	}
	public float getDiskUsed() {
		return diskUsed;
	}
	public String getMac() {
		return mac;
	}
	public float getMemUsed() {
		return memUsed;
	}
	public float getNetUsed() {
		return netUsed;
	}

	@Override
	public Map<String, String> getParamsMap() {
		// TreeMap keeps keys in alphabetical order, so parameters come out sorted by name, not in
		// put order; String fields never set go in as null values rather than being left out.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("serialNumber", serialNumber);
		params.put("mac", mac);
		params.put("statusTime", statusTime);
		// String.valueOf gives Java's default float text, e.g. 12.5f becomes "12.5" and an unset
		// field becomes "0.0".
		params.put("cpuUsed", String.valueOf(cpuUsed));
		params.put("memUsed", String.valueOf(memUsed));
		params.put("netUsed", String.valueOf(netUsed));
		params.put("diskUsed", String.valueOf(diskUsed));
		return params;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getStatusTime() {
		return statusTime;
	}
	
	public void setCpuUsed(float cpuUsed) {
		this.cpuUsed = cpuUsed;
	}
	public void setDiskUsed(float diskUsed) {
		this.diskUsed = diskUsed;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setMemUsed(float memUsed) {
		this.memUsed = memUsed;
	}
	public void setNetUsed(float netUsed) {
		this.netUsed = netUsed;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public void setStatusTime(String statusTime) {
		this.statusTime = statusTime;
	}
	
	
}
