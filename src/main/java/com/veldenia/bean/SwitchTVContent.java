/*
 * Serializable description of a page, type, channel code, id and name, program name and a long
 * duration. It has paired getters and setters and a toString that lists all seven fields. Strings
 * stay null and durationTime stays 0 until set.
 */
package com.veldenia.bean;

import java.io.Serializable;

public class SwitchTVContent implements Serializable {
    private String page;
    private String type;
    private String channelCode;
    private String channelID;
    private String programName;
    private String channelName;

    @Override
    public String toString() {
        return "SwitchTVContent{" +
                "page='" + page + '\'' +
                ", type='" + type + '\'' +
                ", channelCode='" + channelCode + '\'' +
                ", channel='" + channelID + '\'' +
                ", programName='" + programName + '\'' +
                ", channelName='" + channelName + '\'' +
                ", durationTime=" + durationTime +
                '}';
    }

    /**
     * Declared after toString but still part of its output, since field order does not matter to
     * methods.
     */
    private long durationTime;

    public String getChannelCode() {
        return channelCode;
    }

    public String getChannelID() {
        return channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    /**
     * Returns the raw long as set; no unit or conversion is applied here.
     */
    public long getDurationTime() {
        return durationTime;
    }

    public String getPage() {
        return page;
    }

    public String getProgramName() {
        return programName;
    }

    public String getType() {
        return type;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setDurationTime(long durationTime) {
        this.durationTime = durationTime;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public void setType(String type) {
        this.type = type;
    }
}
