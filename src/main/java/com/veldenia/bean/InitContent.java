/*
 * Serializable bag of public strings covering location, carrier, access, resolution and device
 * details. Fields are assigned directly and none is checked, so unset ones stay null.
 */
package com.veldenia.bean;

import java.io.Serializable;

public class InitContent implements Serializable{
    public String country_id;
    public String country;
    public String region;
    public String city;
    public String city_id;
    public String area;
    public String area_id;
    public String carrier;
    public String access;
    public String resolution;
    public String dev_model;
    public String dev_brand;
    public String Ip;
    public String dev_name;
    public String region_id;
}
