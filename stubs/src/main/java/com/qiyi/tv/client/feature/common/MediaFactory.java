// Stand-in for the iQIYI TV client SDK (com.qiyi.tv.client.feature.common.MediaFactory), which is not served.
package com.qiyi.tv.client.feature.common;

import com.qiyi.tv.client.data.Media;

public class MediaFactory {
    public static Media createMedia(String type, String albumId, String videoId, String sourceCode, int series, int channelId) {
        return new Media(type, albumId, videoId, sourceCode, series, channelId);
    }
}
