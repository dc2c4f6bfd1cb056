/*
 * Carries one playback-lag report, covering device and app identity, the movie and provider, rate,
 * lag type and length, log text, report time, play URL and player type. Callers fill it through
 * setters, and getParamsMap then turns every field into a string entry of a sorted parameter map.
 * Every field is a String or a primitive, so default Java serialization covers the whole object.
 */
package com.veldenia.bean.nms.request;

import com.veldenia.base.net.http.framework.ParamsProvider;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class LagInfo extends ParamsProvider implements Serializable{
	private String appVersion;
	private String mac;
	private String moduleId;
	private String serialNumber;
	private String appPackage;
	
	private String movieName;
	private String movieProvider;
	/**
	 * rate is a long, and lagType and playerType are ints; getParamsMap writes them as decimal
	 * strings, so an unset one is sent as "0" rather than omitted.
	 */
	private long rate;
	private int lagType;
	private String logInfo;
	/**
	 * lagLength and reportTime are kept as strings and passed through unchanged, so their format
	 * is whatever the caller set.
	 */
	private String lagLength;
	private String reportTime;
	private String playUrl;
	
	
	private int playerType;
	
	@Override
	public Map<String, String> getParamsMap() {
		// The TreeMap orders keys alphabetically, so appPackage comes first when iterating even
		// though it is put last. String fields never set become null values rather than missing
		// keys.
		Map<String, String> param = new TreeMap<String, String>();
		param.put("moduleId", moduleId);
		param.put("serialNumber", serialNumber);
		param.put("mac", mac);
		param.put("appVersion", appVersion);
		param.put("movieName", movieName);
		param.put("movieProvider", movieProvider);
		param.put("rate", String.valueOf(rate));
		param.put("lagType", String.valueOf(lagType));
		param.put("logInfo", logInfo);
		param.put("lagLength", lagLength);
		param.put("reportTime", reportTime);
		param.put("playUrl", playUrl);
		param.put("playerType", String.valueOf(playerType));
		param.put("appPackage", appPackage);
		return param;
	}
	
	public String getAppPackage() {
		return appPackage;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public String getLagLength() {
		return lagLength;
	}
	public int getLagType() {
		return lagType;
	}
	public String getLogInfo() {
		return logInfo;
	}
	public String getMac() {
		return mac;
	}
	public String getModuleId() {
		return moduleId;
	}
	public String getMovieName() {
		return movieName;
	}
	public String getMovieProvider() {
		return movieProvider;
	}
	
	public String getPlayUrl() {
		return playUrl;
	}
	public int getPlayerType() {
		return playerType;
	}
	public long getRate() {
		return rate;
	}
	
	public String getReportTime() {
		return reportTime;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setLagLength(String lagLength) {
		this.lagLength = lagLength;
	}

	public void setLagType(int lagType) {
		this.lagType = lagType;
	}

	public void setLogInfo(String logInfo) {
		this.logInfo = logInfo;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public void setMovieName(String movieName) {
		this.movieName = movieName;
	}

	public void setMovieProvider(String movieProvider) {
		this.movieProvider = movieProvider;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}

	

	public void setRate(long rate) {
		this.rate = rate;
	}

	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	
	
	
}
