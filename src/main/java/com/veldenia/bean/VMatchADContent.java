/*
 * Holds one string in vMatchShow, read and written through the Content accessor pair.
 */
package com.veldenia.bean;

public class VMatchADContent {
    private String vMatchShow;

    public String getContent() {
        return vMatchShow;
    }

    public void setContent(String content) {
        vMatchShow = content;
    }

}
