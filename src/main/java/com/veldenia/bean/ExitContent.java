/*
 * Serializable record of a channel id, page and program names and a duration, written only through
 * setters. durationTime is a long that stays 0 if never set.
 */
package com.veldenia.bean;

import java.io.Serializable;

public class ExitContent implements Serializable {
    private String channelId;
    private String pageName;
    private String programName;
    private long durationTime;

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setDurationTime(long durationTime) {
        this.durationTime = durationTime;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }
}
