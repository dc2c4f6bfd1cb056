/*
 * Response envelope with a ret code, retInfo text and an int result giving the terminal type.
 */
package com.veldenia.adview.model;

/**
 * 设备类型
 *
 */

public class TerminalTypeResult {
    private String ret;
    private String retInfo;
    private int result;

    public int getResult() {
        return result;
    }

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }
}
