/*
 * Immutable ad event record holding schedule times, page and media paths, placement geometry as
 * text and an int notice, which Android components can pass to each other as a Parcelable. Objects
 * come either from the public constructor or from CREATOR, which rebuilds one from a Parcel
 * through the protected constructor. writeToParcel and that constructor must handle the same
 * thirteen fields in the same order, strings first and notice last, or every later value lands in
 * the wrong field.
 */
package com.veldenia.adview.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 广告事件
 */
public class AdEvent implements Parcelable {

    private final String eventID;
    private final String title;
    private final String startTime;
    private final String endTime;
    private final String indexPage;
    private final String paramsInfo;
    /**
     * Placement values are strings, e.g. left "110" and width "1260" in the schedule sample, so
     * callers parse them before use.
     */
    private final String position;
    private final String left;
    private final String top;
    private final String width;
    private final String height;
    private final String path;
    private final int notice;

    /**
     * Reads in exactly the order writeToParcel writes; a new field must be added at the same
     * position in both methods.
     */
    protected AdEvent(Parcel in) {
        eventID = in.readString();
        title = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        indexPage = in.readString();
        paramsInfo = in.readString();
        position = in.readString();
        left = in.readString();
        top = in.readString();
        width = in.readString();
        height = in.readString();
        path = in.readString();
        notice = in.readInt();
    }

    /**
     * The Parcelable contract requires this static CREATOR field; the framework uses it to
     * recreate single objects and typed arrays.
     */
    public static final Creator<AdEvent> CREATOR = new Creator<AdEvent>() {
        @Override
        public AdEvent createFromParcel(Parcel in) {
            return new AdEvent(in);
        }

        @Override
        public AdEvent[] newArray(int size) {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new AdEvent[size];
        }
    };

    public AdEvent(String eventID, String title, String startTime, String endTime, String indexPage, String paramsInfo, String position, String left, String top, String width, String height, String path, int notice) {
        this.eventID = eventID;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.indexPage = indexPage;
        this.paramsInfo = paramsInfo;
        this.position = position;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.path = path;
        this.notice = notice;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getEventID() {
        return eventID;
    }

    public String getHeight() {
        return height;
    }

    public String getIndexPage() {
        return indexPage;
    }

    public String getLeft() {
        return left;
    }

    public int getNotice() {
        return notice;
    }

    public String getParamsInfo() {
        return paramsInfo;
    }

    public String getPath() {
        return path;
    }

    public String getPosition() {
        return position;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTitle() {
        return title;
    }

    public String getTop() {
        return top;
    }

    public String getWidth() {
        return width;
    }


    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventID);
        dest.writeString(title);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(indexPage);
        dest.writeString(paramsInfo);
        dest.writeString(position);
        dest.writeString(left);
        dest.writeString(top);
        dest.writeString(width);
        dest.writeString(height);
        dest.writeString(path);
        dest.writeInt(notice);
    }
}
