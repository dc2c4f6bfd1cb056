package com.veldenia.statistics.json;

/**
 * One statistics event: a tag naming its kind ("live", "timeshift", "exit", "clientError", ...),
 * the local time it happened ("yyyy-MM-dd HH:mm:ss") and its content. Stored as JSON by
 * EventProvider and sent in the "event" list of a StatisticalInfo.
 */
public class Event<T> {

    private String tag;
    private String time;
    private T content;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }
}
