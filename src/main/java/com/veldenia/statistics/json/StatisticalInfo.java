/*
 * Report payload made of one header and a list of events. DataManager.obtainReportData fills both
 * parts, attaching the same static header to every payload it builds. The header holds only string
 * fields that describe the app and device, and its setters store values without checking them.
 */
package com.veldenia.statistics.json;

import java.util.List;

public class StatisticalInfo {

    /**
     * Holds the list reference the caller passed; DataManager passes the queried event list
     * straight in, so it is never copied here.
     */
    private List<Event> event;

    /**
     * Shared across payloads: DataManager sets the same header object on each one, so a change to
     * this header shows in every later report.
     */
    private Header header;

    public List<Event> getEvent() {
        return event;
    }

    public void setEvent(List<Event> event) {
        this.event = event;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    /**
     * App and device identifiers sent with each report. Every field is a String and starts as
     * null, so any value never set stays null.
     */
    public static class Header {
        private String app_ver;
        private String sdk_ver;
        private String sdk_type;
        private String appkey;
        private String ver_code;
        private String user_id;
        private String os;
        private String yuser_id;
        private String os_ver;
        private String package_name;
        /**
         * Unlike the other fields this one is camel case, and its setter takes a parameter named
         * ter_type.
         */
        private String terminalType;
        private String dev_id;
        private String dev_sn;
        private String area_code;
        private String channel;
        /**
         * Set only through setSmartCardID; nothing here fills it in by default.
         */
        private String smartCardID;
        
        public String getApp_ver() {
            return app_ver;
        }

        public void setApp_ver(String app_ver) {
            this.app_ver = app_ver;
        }

        public String getAppkey() {
			return appkey;
		}

		public void setAppkey(String appkey) {
			this.appkey = appkey;
		}

		public String getVer_code() {
            return ver_code;
        }

        public void setVer_code(String ver_code) {
            this.ver_code = ver_code;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getOs() {
            return os;
        }

        public void setOs(String os) {
            this.os = os;
        }
        
        public String getYuser_id() {
			return yuser_id;
		}

		public void setYuser_id(String yuser_id) {
			this.yuser_id = yuser_id;
		}

		public String getOs_ver() {
            return os_ver;
        }

        public void setOs_ver(String os_ver) {
            this.os_ver = os_ver;
        }

        public String getPackage_name() {
            return package_name;
        }

        public void setPackage_name(String package_name) {
            this.package_name = package_name;
        }

        public String getTerminalType() {
            return terminalType;
        }

        /**
         * Stores the ter_type argument into terminalType, so the accessor names and the field
         * agree even though the parameter name differs.
         */
        public void setTerminalType(String ter_type) {
            this.terminalType = ter_type;
        }

        public String getDev_id() {
            return dev_id;
        }

        public void setDev_id(String dev_id) {
            this.dev_id = dev_id;
        }
        
        public String getSdk_ver() {
			return sdk_ver;
		}

		public void setSdk_ver(String sdk_ver) {
			this.sdk_ver = sdk_ver;
		}

		public String getSdk_type() {
			return sdk_type;
		}

		public void setSdk_type(String sdk_type) {
			this.sdk_type = sdk_type;
		}

		public String getDev_sn() {
            return dev_sn;
        }

        public void setDev_sn(String dev_sn) {
            this.dev_sn = dev_sn;
        }
        public String getArea_code() {
            return area_code;
        }

        public void setArea_code(String area_code) {
            this.area_code = area_code;
        }

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public String getSmartCardID() {
            return smartCardID;
        }

        public void setSmartCardID(String smartCardID) {
            this.smartCardID = smartCardID;
        }
    }
}
