package com.veldenia.adview.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page load error of an ad web page, sent with the ad close broadcast.
 */
public class ErrorBody implements Parcelable {

    public int errorCode;
    public String description;
    public String failingUrl;

    public ErrorBody(int errorCode, String description, String failingUrl) {
        this.errorCode = errorCode;
        this.description = description;
        this.failingUrl = failingUrl;
    }

    protected ErrorBody(Parcel in) {
        errorCode = in.readInt();
        description = in.readString();
        failingUrl = in.readString();
    }

    public static final Creator<ErrorBody> CREATOR = new Creator<ErrorBody>() {
        @Override
        public ErrorBody createFromParcel(Parcel in) {
            return new ErrorBody(in);
        }

        @Override
        public ErrorBody[] newArray(int size) {
            return new ErrorBody[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(description);
        dest.writeString(failingUrl);
    }
}
