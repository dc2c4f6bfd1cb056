/*
 * Describes one playback stall report. It records who reported it (module, serial number, MAC, app
 * version and package), what was playing (movie, provider, URL, player type, bitrate) and the
 * stall itself (type, log text, length, report time). getParamsMap flattens every one of the
 * fourteen fields into string request parameters for the ParamsProvider base type. The class is
 * also Serializable, so an instance can be stored or passed whole.
 */
package com.veldenia.nmagent.bean.nms.request;

import com.veldenia.base.net.http.framework.ParamsProvider;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * 播放卡顿上报
 */
public class LagInfo extends ParamsProvider implements Serializable
{
    /**
     * Unlabelled like appPackage; both are sent by getParamsMap under their own field names.
     */
    private String moduleId;

    /**
     * 终端的序列号
     */
    private String serialNumber;

    /**
     * mac地址
     */
    private String mac;

    /**
     * apk版本名称
     */
    private String appVersion;

    /**
     * 电影名称
     */
    private String movieName;

    /**
     * 电影厂商
     */
    private String movieProvider;

    /**
     * 播放地址
     */
    private String playUrl;

    /**
     * 播放器类型
     */
    private int playerType;

    /**
     * 电影码率
     */
    private long rate;

    /**
     * 卡顿类型
     */
    private int lagType;

    /**
     * （记录播放卡顿的详细情况）
     */
    private String logInfo;

    /**
     * 卡顿时长
     */
    private String lagLength;

    /**
     * 上报lag的时间
     */
    private String reportTime;

    private String appPackage;

    /**
     * Empty no-argument constructor, so every field starts null or zero until its setter runs.
     */
    public LagInfo()
    {
    }

    public String getAppPackage()
    {
        return appPackage;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public String getLagLength()
    {
        return lagLength;
    }

    public int getLagType()
    {
        return lagType;
    }

    public String getLogInfo()
    {
        return logInfo;
    }

    public String getMac()
    {
        return mac;
    }

    public String getModuleId()
    {
        return moduleId;
    }

    public String getMovieName()
    {
        return movieName;
    }

    public String getMovieProvider()
    {
        return movieProvider;
    }

    @Override
    public Map<String, String> getParamsMap()
    {
        // The TreeMap sorts keys alphabetically, so the order of the puts below has no effect on
        // iteration order; appPackage comes first and serialNumber last.
        Map<String, String> map = new TreeMap<>();
        map.put("moduleId", moduleId);
        map.put("serialNumber", serialNumber);
        map.put("mac", mac);
        map.put("appVersion", appVersion);
        map.put("movieName", movieName);
        map.put("movieProvider", movieProvider);
        // Numeric fields go through String.valueOf, so a rate of 2048 becomes "2048" and an unset
        // lagType or playerType becomes "0". String fields such as lagLength pass through
        // unchanged, null included.
        map.put("rate", String.valueOf(rate));
        map.put("lagType", String.valueOf(lagType));
        map.put("logInfo", logInfo);
        map.put("lagLength", lagLength);
        map.put("reportTime", reportTime);
        map.put("playUrl", playUrl);
        map.put("playerType", String.valueOf(playerType));
        map.put("appPackage", appPackage);
        return map;
    }

    public String getPlayUrl()
    {
        return playUrl;
    }

    public int getPlayerType()
    {
        return playerType;
    }

    public long getRate()
    {
        return rate;
    }

    public String getReportTime()
    {
        return reportTime;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setAppPackage(String appPackage)
    {
        this.appPackage = appPackage;
    }

    public void setAppVersion(String appVersion)
    {
        this.appVersion = appVersion;
    }

    public void setLagLength(String lagLength)
    {
        this.lagLength = lagLength;
    }

    public void setLagType(int lagType)
    {
        this.lagType = lagType;
    }

    public void setLogInfo(String logInfo)
    {
        this.logInfo = logInfo;
    }

    public void setMac(String mac)
    {
        this.mac = mac;
    }

    public void setModuleId(String moduleId)
    {
        this.moduleId = moduleId;
    }

    public void setMovieName(String movieName)
    {
        this.movieName = movieName;
    }

    public void setMovieProvider(String movieProvider)
    {
        this.movieProvider = movieProvider;
    }

    public void setPlayUrl(String playUrl)
    {
        this.playUrl = playUrl;
    }

    public void setPlayerType(int playerType)
    {
        this.playerType = playerType;
    }

    /**
     * rate is a long, so values past the int range fit without truncation.
     */
    public void setRate(long rate)
    {
        this.rate = rate;
    }

    public void setReportTime(String reportTime)
    {
        this.reportTime = reportTime;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

}
