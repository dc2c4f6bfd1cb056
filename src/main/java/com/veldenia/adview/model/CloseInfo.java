/*
 * Carries the result of closing an ad event: its event id, an error flag and an ErrorBody with
 * details, all set only through the constructor.
 */
package com.veldenia.adview.model;

public class CloseInfo {

    /**
     * 错误信息
     */
    private ErrorBody mErrorBody;

    private boolean iserror;

    private String eventId;

    public CloseInfo(String eventId, boolean iserror, ErrorBody errorBody) {
        this.eventId = eventId;
        this.iserror = iserror;
        this.mErrorBody = errorBody;
    }

    public ErrorBody getErrorBody() {
        return mErrorBody;
    }

    public String getEventId() {
        return eventId;
    }

    public boolean iserror() {
        return iserror;
    }
}
