/*
 * Serializable holder of a single public app_ver string, null until assigned.
 */
package com.veldenia.bean;

import java.io.Serializable;

public class UpgradeContent implements Serializable{
    public String app_ver;

}
