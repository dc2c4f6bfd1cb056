/*
 * Holds one service alarm event: its time, code, content and level, plus the device serial number
 * and the server area, IP and service type. The public LEVEL_ and ALARM_ constants supply the
 * string values for eventLevel and eventCode. All fields are filled through setters.
 */
package com.veldenia.nmagent.bean.nms.request;

import com.veldenia.base.net.http.framework.ParamsProvider;

import java.io.Serializable;
import java.util.Map;

public class ServiceAlarmInfo extends ParamsProvider implements Serializable
{
	/**
	 * Private values matching the YNB/TV choice described for serviceType; nothing outside the
	 * class can reach them.
	 */
	private static final String TYPE_TV = "TV";

	private static final String TYPE_YNB = "YNB";

	/**
	 * 严重
	 */
	public static final String LEVEL_CRITICAL = "1";

	/**
	 * 正常
	 */
	public static final String LEVEL_NORMAL = "3";

	/**
	 * 下载异常/失败：3001
	 */
	public static final String ALARM_APP_DOWNLOAD = "3001";

	/**
	 * 播放卡顿：3002
	 */
	public static final String ALARM_PLAYER_LAG = "3002";

	/**
	 * 播放地址获取失败：3003
	 */
	public static final String ALARM_PLAYURL_ERROR = "3003";

	/**
	 * apk解压异常/失败：3004
	 */
	public static final String ALARM_UNZIP = "3004";

	/**
	 * 自更新失败：3005
	 */
	public static final String ALARM_SELF_UPDATE = "3005";

	/**
	 * 安装失败：3006
	 */
	public static final String ALARM_APP_INSTALL = "3006";

	/**
	 * 卸载失败：3007
	 */
	public static final String ALARM_APP_UNINSTALL = "3007";

	/**
	 * 播放器内核问题上报：3008
	 */
	public static final String ALARM_PLAYER_ERROR = "3008";

	/**
	 * 启动播放器失败:3009
	 */
	public static final String ALARM_PLAYER_START = "3009";

	/**
	 * 播放器crash:3010
	 */
	public static final String ALARM_PLAYER_CRASH = "3010";

	/**
	 * 事件发生时间
	 */
	private String evenTime;

	/**
	 * 事件码
	 */
	private String eventCode;

	/**
	 * 事件内容
	 */
	private String eventContent;

	/**
	 * 事件等级：严重1，正常3
	 */
	private String eventLevel;

	/**
	 * 服务器区域
	 */
	private String providerArea;

	/**
	 * 终端序列号
	 */
	private String serialNumber;

	/**
	 * 告警服务器ip
	 */
	private String serviceServerIp;

	/**
	 * 直播点播类型 、YNB/TV
	 */
	private String serviceType;

	/**
	 * evenTime holds the event time as a string, and neither the setter nor the getter enforces a
	 * format.
	 */
	public String getEvenTime()
	{
		return evenTime;
	}

	/**
	 * Returns whatever code was set; nothing checks it against the ALARM_ constants, which run
	 * from "3001" to "3010".
	 */
	public String getEventCode()
	{
		return eventCode;
	}

	public String getEventContent()
	{
		return eventContent;
	}

	/**
	 * Per the field note this is LEVEL_CRITICAL "1" or LEVEL_NORMAL "3", but the setter accepts
	 * any string, null included.
	 */
	public String getEventLevel()
	{
		return eventLevel;
	}

	@Override
	public Map<String, String> getParamsMap()
	{
		return null;
	}

	public String getProviderArea()
	{
		return providerArea;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public String getServiceServerIp()
	{
		return serviceServerIp;
	}

	public String getServiceType()
	{
		return serviceType;
	}

	public void setEvenTime(String evenTime)
	{
		this.evenTime = evenTime;
	}

	public void setEventCode(String eventCode)
	{
		this.eventCode = eventCode;
	}

	public void setEventContent(String eventContent)
	{
		this.eventContent = eventContent;
	}

	public void setEventLevel(String eventLevel)
	{
		this.eventLevel = eventLevel;
	}

	public void setProviderArea(String providerArea)
	{
		this.providerArea = providerArea;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public void setServiceServerIp(String serviceServerIp)
	{
		this.serviceServerIp = serviceServerIp;
	}

	public void setServiceType(String serviceType)
	{
		// No check limits the value to the TV or YNB strings held in the private constants.
		this.serviceType = serviceType;
	}

}
