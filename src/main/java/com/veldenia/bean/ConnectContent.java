/*
 * Serializable channel and dev_id pair with setters only; no getter reads the fields back.
 */
package com.veldenia.bean;

import java.io.Serializable;

public class ConnectContent implements Serializable {
    private String channel;
    private String dev_id;

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }
}
