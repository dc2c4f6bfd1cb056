/*
 * Holds one update entry: a system flag, package size, an rcode, detail text, an MD5 string,
 * update type, download URL, version string and version type. Each field has one getter and one
 * setter, and the class has no other logic. Its fields are only Strings and ints, so default Java
 * serialization writes an instance out whole.
 */
package com.veldenia.bean.update;

import java.io.Serializable;

public class UpdateinfoBean implements Serializable{

    /**
     * issystem is kept as a String rather than a boolean, so its text form is not restricted here.
     */
    private String issystem;
    /**
     * packagesize is an int, so it holds at most 2,147,483,647; larger sizes cannot be
     * represented.
     */
    private int packagesize;
    private String rcode;
    private String updatedetail;
    private String updatemd5;
    /**
     * updatetype and versiontype are ints that stay 0 when never set, and this class defines no
     * constants for their values.
     */
    private int updatetype;
    private String updateurl;
    private String updateversion;
    private int versiontype;

    public String getIssystem() {
        return issystem;
    }

    public int getPackagesize() {
        return packagesize;
    }

    public String getRcode() {
        return rcode;
    }

    public String getUpdatedetail() {
        return updatedetail;
    }

    public String getUpdatemd5() {
        return updatemd5;
    }

    public int getUpdatetype() {
        return updatetype;
    }

    public String getUpdateurl() {
        return updateurl;
    }

    public String getUpdateversion() {
        return updateversion;
    }

    public int getVersiontype() {
        return versiontype;
    }

    public void setIssystem(String issystem) {
        this.issystem = issystem;
    }

    public void setPackagesize(int packagesize) {
        this.packagesize = packagesize;
    }

    public void setRcode(String rcode) {
        this.rcode = rcode;
    }

    public void setUpdatedetail(String updatedetail) {
        this.updatedetail = updatedetail;
    }

    public void setUpdatemd5(String updatemd5) {
        this.updatemd5 = updatemd5;
    }

    public void setUpdatetype(int updatetype) {
        this.updatetype = updatetype;
    }

    public void setUpdateurl(String updateurl) {
        this.updateurl = updateurl;
    }

    public void setUpdateversion(String updateversion) {
        this.updateversion = updateversion;
    }

    public void setVersiontype(int versiontype) {
        this.versiontype = versiontype;
    }
}
