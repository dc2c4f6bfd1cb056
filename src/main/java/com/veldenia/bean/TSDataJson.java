/*
 * Bean of four strings, name, key, tsappid and tsappkey, each with a plain getter and setter.
 * Nothing is validated or derived, and each field stays null until set.
 */
package com.veldenia.bean;

public class TSDataJson {
    private String name;
    private String key;
    private String tsappid;
    private String tsappkey;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getTsappid() {
        return tsappid;
    }

    public String getTsappkey() {
        return tsappkey;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTsappid(String tsappid) {
        this.tsappid = tsappid;
    }

    public void setTsappkey(String tsappkey) {
        this.tsappkey = tsappkey;
    }
}
