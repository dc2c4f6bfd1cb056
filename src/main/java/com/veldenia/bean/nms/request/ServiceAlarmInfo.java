/*
 * Describes one service alarm event: serial number, area, event code, content, level, time,
 * service type and server IP. Public constants give the event codes and levels that callers put
 * into eventCode and eventLevel. Unlike the other ParamsProvider beans, getParamsMap returns null
 * here, so the fields are reachable only through their getters.
 */
package com.veldenia.bean.nms.request;

import com.veldenia.base.net.http.framework.ParamsProvider;

import java.io.Serializable;
import java.util.Map;

public class ServiceAlarmInfo extends ParamsProvider implements Serializable{
	
	private static final String TYPE_YNB = "YNB";
	private static final String TYPE_TV = "TV";

	/**
	 * Event codes are strings running from "3001" to "3010", one per alarm kind; setEventCode
	 * stores any string, so using these values is a convention and is not checked.
	 */
	public static final String ALARM_APP_DOWNLOAD = "3001";
	
	public static final String ALARM_PLAYER_LAG = "3002";
	public static final String ALARM_PLAYURL_ERROR = "3003";
	public static final String ALARM_UNZIP = "3004";
	public static final String ALARM_SELF_UPDATE = "3005";
	public static final String ALARM_APP_INSTALL = "3006";
	public static final String ALARM_APP_UNINSTALL = "3007";
	
	public static final String ALARM_PLAYER_ERROR = "3008";
	public static final String ALARM_PLAYER_START = "3009";
	public static final String ALARM_PLAYER_CRASH = "3010";
	
	/**
	 * Levels are strings as well, and setEventLevel accepts any value, not only these two.
	 */
	public static final String LEVEL_NORMAL = "3";
	public static final String LEVEL_CRITICAL = "1";
	
	private String serialNumber;
	private String providerArea;
	private String eventCode;
	private String eventContent;
	private String eventLevel;
	private String evenTime;
	/**
	 * YNB OR TV
	 */
	private String serviceType;
	private String serviceServerIp;


	public String getEvenTime() {
		return evenTime;
	}

	public String getEventCode() {
		return eventCode;
	}

	public String getEventContent() {
		return eventContent;
	}

	public String getEventLevel() {
		return eventLevel;
	}

	/**
	 * Builds no map. The result is null, not an empty map, so none of the fields below go into
	 * parameters through this path.
	 */
	@Override
	public Map<String, String> getParamsMap() {
		return null;
	}
	
	public String getProviderArea() {
		return providerArea;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getServiceServerIp() {
		return serviceServerIp;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setEvenTime(String evenTime) {
		this.evenTime = evenTime;
	}
	/**
	 * The argument is named errorCode but fills eventCode; the same holds for setEventContent
	 * (errorContent) and setProviderArea (areaId fills providerArea).
	 */
	public void setEventCode(String errorCode) {
		this.eventCode = errorCode;
	}

	public void setEventContent(String errorContent) {
		this.eventContent = errorContent;
	}
	
	
	public void setEventLevel(String eventLevel) {
		this.eventLevel = eventLevel;
	}

	public void setProviderArea(String areaId) {
		this.providerArea = areaId;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public void setServiceServerIp(String serviceServerIp) {
		this.serviceServerIp = serviceServerIp;
	}


	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}


	
	

	
	
	
}
