/*
 * Plain holder for a configuration reply: a result code, result text and a list of entries, each
 * entry pairing a parameter key with its value plus version, rank and remark. It has no logic;
 * every field is only stored and returned by its accessors.
 */
package com.veldenia.statistics.json;

import java.util.List;

public class StatisticalConfig {

    private String ret;
    private String retInfo;

    /**
     * Stays null until setDatas is called; the setter keeps the given list reference rather than a
     * copy.
     */
    private List<DatasEntity> datas;

    public String getRet() {
        return ret;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public void setRetInfo(String retInfo) {
        this.retInfo = retInfo;
    }

    public List<DatasEntity> getDatas() {
        return datas;
    }

    public void setDatas(List<DatasEntity> datas) {
        this.datas = datas;
    }

    /**
     * One configuration entry; key and value are both strings, so callers convert numeric values
     * themselves.
     */
    public static class DatasEntity {
        private String pramKey;
        private String pramValue;
        private String version;
        /**
         * Typed Object so any value can be held; the accessors pass it through unchanged.
         */
        private Object rank;
        private String remark;

        public String getPramKey() {
            return pramKey;
        }

        public void setPramKey(String pramKey) {
            this.pramKey = pramKey;
        }

        public String getPramValue() {
            return pramValue;
        }

        public void setPramValue(String pramValue) {
            this.pramValue = pramValue;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public Object getRank() {
            return rank;
        }

        public void setRank(Object rank) {
            this.rank = rank;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }
}
