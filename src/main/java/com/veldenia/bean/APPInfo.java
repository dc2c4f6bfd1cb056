/*
 * Carries one application's details (package name, icon reference, label, text and numeric
 * version, file directory) as a mutable bean. Nothing is validated or derived, so each String
 * stays null and versionCode stays 0 until its setter runs.
 */
package com.veldenia.bean;

/**
 * APP信息对象
 */
public class APPInfo {
    /**
     * 应用包名
     */
    private String appFilePackage;
    /**
     * 应用图标的Uri
     */
    private String iconUrl;
    /**
     * 应用label
     */
    private String label;

    /**
     * Kept apart from the text version below; no link between the two is enforced.
     */
    private int versionCode;

    private String version;

    private String apkFileDir;

    public String getApkFileDir() {
        return apkFileDir;
    }

    public String getAppFilePackage() {
        return appFilePackage;
    }

    /**
     * The Icon accessor pair reads and writes the iconUrl field.
     */
    public String getIcon() {
        return iconUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setApkFileDir(String apkFileDir) {
        this.apkFileDir = apkFileDir;
    }

    public void setAppFilePackage(String appFilePackage) {
        this.appFilePackage = appFilePackage;
    }

    public void setIcon(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

}
