/*
 * Holds program-guide data for one channel: a code, a list of Epg entries, a change time, and the
 * current and next program names, all reached through plain getters and setters with no checks or
 * derived values.
 */
package com.cydara.model.bean.epg;

import java.util.List;

public class EpgInfo {
    private String code;
    /**
     * setEpgs stores the given list reference and getEpgs returns that same list, so a caller's
     * later changes to it show up here.
     */
    private List<Epg> epgs;
    private long programChangeTime;
    private String currentProgramName;
    private String nextProgramName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<Epg> getEpgs() {
        return epgs;
    }

    public void setEpgs(List<Epg> epgs) {
        this.epgs = epgs;
    }

    public long getProgramChangeTime() {
        return programChangeTime;
    }

    public void setProgramChangeTime(long programChangeTime) {
        this.programChangeTime = programChangeTime;
    }

    public String getCurrentProgramName() {
        return currentProgramName;
    }

    public void setCurrentProgramName(String currentProgramName) {
        this.currentProgramName = currentProgramName;
    }

    public String getNextProgramName() {
        return nextProgramName;
    }

    public void setNextProgramName(String nextProgramName) {
        this.nextProgramName = nextProgramName;
    }
}
