package com.veldenia.statistics.business;

/**
 * Content of a "clientError" event (ReportUtil.reportCrash): the exception message and its stack.
 */
public class ClientErrorContent {

    private String summary;
    private String detail;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
