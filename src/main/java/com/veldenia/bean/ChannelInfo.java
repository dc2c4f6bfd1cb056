package com.veldenia.bean;

/**
 * The channel now playing, kept by ProxyEngine: set on each channel switch, cleared on pause.
 */
public class ChannelInfo {

    private String status;
    private String channelID;
    private String channelName;
    /**
     * 0 for live playback, otherwise the timeshift start time.
     */
    private long startTime;

    public void reset() {
        status = null;
        channelID = null;
        channelName = null;
        startTime = 0;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
