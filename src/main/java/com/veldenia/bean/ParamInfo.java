/*
 * Response type extending BaseResponse that adds a list of ParamDataInfo entries, each a key-value
 * pair with a rank, remark and version. The setter keeps the caller's list reference, so the list
 * is null until set. The nested class is static, so entries can be built without a ParamInfo
 * instance.
 */
package com.veldenia.bean;

import com.veldenia.base.net.http.framework.BaseResponse;

import java.util.List;

public class ParamInfo extends BaseResponse{

    private List<ParamDataInfo> datas;

    public List<ParamDataInfo> getDatas() {
        return datas;
    }

    public void setDatas(List<ParamDataInfo> datas) {
        this.datas = datas;
    }

    public static class ParamDataInfo {

        private String pramKey;
        private String pramValue;
        /**
         * As a primitive, rank reads 0 when never set, never null.
         */
        private int rank;
        private String remark;
        private String version;

        public String getPramKey() {
            return pramKey;
        }

        public String getPramValue() {
            return pramValue;
        }

        public int getRank() {
            return rank;
        }

        public String getRemark() {
            return remark;
        }

        public String getVersion() {
            return version;
        }

        public void setPramKey(String pramKey) {
            this.pramKey = pramKey;
        }

        public void setPramValue(String pramValue) {
            this.pramValue = pramValue;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
