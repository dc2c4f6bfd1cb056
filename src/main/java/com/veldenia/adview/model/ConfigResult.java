package com.veldenia.adview.model;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * 配置信息返回
 *
 */


public class ConfigResult {
    /**
     * result : [{"name":"openTipsTiming","value":"20000"},{"name":"openTipsTiming","value":"20000"}]
     * ret : 0
     * retInfo : null
     */

    private String ret;
    private String retInfo;
    private List<ConfigBean> result;

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    /**
     * 获取配置信息
     */
    public String getConfigValue(@NonNull String key) {

        // The first entry whose name equals key wins, so later duplicates are ignored. If nothing
        // matches, null is returned, so the caller's default applies.
        if (result == null) {
            return null;
        }
        for (ConfigBean configBean : result) {
            if (key.equals(configBean.getName())) {
                return configBean.getValue();
            }
        }
        return null;
    }

    /**
     * One name/value pair from the result list.
     */
    class ConfigBean {

        private String name;
        private String value;

        public String getName() {
            return name;
        }


        public String getValue() {
            return value;
        }

    }
}
