/*
 * Response envelope for the ad schedule, holding a ret code, retInfo text and the AdEvent list in
 * result. No constructor or setter assigns the fields, so they are filled from outside, for
 * example by a JSON mapper matching the sample's key names.
 */
package com.veldenia.adview.model;

import java.util.List;

/**
 * 获取事件返回结果
 */
public class ScheduleResult {

    /**
     * result : [{"top":"84","path":"http://127.0.0.1:7902/smartcard/ad/月度套餐公告.jpg","position":"1","height":"502","left":"110","eventID":1,"width":"1260","endTime":"20161118000000","indexPage":"http://127.0.0.1:7902/smartcard/ad/月度套餐公告.jpg","title":"promotetips","startTime":"20161116153406"},{"top":"84","path":"http://127.0.0.1:7902/smartcard/ad/广告图1.png","position":"2","height":"366","left":"110","eventID":2,"width":"1260","endTime":"20161118180000","indexPage":"http://127.0.0.1:7902/smartcard/ad/广告图.png","title":"advert","startTime":"20161116153406"}]
     * ret : 0
     * retInfo : null
     */

    private String ret;
    private String retInfo;
    private List<AdEvent> result;

    /**
     * Null until populated.
     */
    public List<AdEvent> getResult() {
        return result;
    }

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }


}
