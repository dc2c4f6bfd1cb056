package com.veldenia.bean;

/**
 * Content of a "pageStart"/"pageEnd" event handed to ProxyEngine: the page the user is on.
 */
public class InputPageEvent {

    private String pageName;

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
}
