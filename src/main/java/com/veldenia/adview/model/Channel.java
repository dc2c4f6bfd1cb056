/*
 * Value object around one channel id, with equality and hash based on that id alone, so two
 * Channel objects with equal ids are interchangeable as map keys. get prefixes the id with an
 * underscore, e.g. "12" becomes "_12", and toJson serializes the object through Gson.
 */
package com.veldenia.adview.model;

import com.google.gson.Gson;

/**
 * 一级频道参数
 * 广电信息
 *
 */

public class Channel {
    /**
     * channel id
     */
    private String channelId;

    public Channel(String channelId) {
        this.channelId = channelId;
    }


    /**
     * 重置
     */
    public void reset() {
        channelId = "";
    }

    /**
     * True after reset; a null id is not treated as default.
     */
    public boolean isDefault() {
        return "".equals(channelId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Channel channel = (Channel) o;

        return channelId != null ? channelId.equals(channel.channelId) : channel.channelId == null;

    }

    @Override
    public int hashCode() {
        return channelId != null ? channelId.hashCode() : 0;
    }


    public String get() {
        return "_" + channelId;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" ");
        sb.append("channelId:");
        sb.append(channelId);

        return sb.toString();
    }
}
