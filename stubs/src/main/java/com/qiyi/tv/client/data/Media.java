// Stand-in for the iQIYI TV client SDK (com.qiyi.tv.client.data.Media), which is not served.
// A programme to open in the iQIYI TV app.
package com.qiyi.tv.client.data;

public class Media {
    private final String type;
    private final String albumId;
    private final String videoId;
    private final String sourceCode;
    private final int series;
    private final int channelId;
    private boolean fromSdk;

    public Media(String type, String albumId, String videoId, String sourceCode, int series, int channelId) {
        this.type = type;
        this.albumId = albumId;
        this.videoId = videoId;
        this.sourceCode = sourceCode;
        this.series = series;
        this.channelId = channelId;
    }

    public void setFromSdk(boolean fromSdk) {
        this.fromSdk = fromSdk;
    }

    public String getType() {
        return type;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public int getSeries() {
        return series;
    }

    public int getChannelId() {
        return channelId;
    }

    public boolean isFromSdk() {
        return fromSdk;
    }
}
