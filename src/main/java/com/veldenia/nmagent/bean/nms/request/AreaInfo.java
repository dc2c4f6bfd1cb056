package com.veldenia.nmagent.bean.nms.request;

/**
 * Reply of the IP-address lookup (getIpInfo.php?ip=myip): {"code":0,"data":{...}}, code 0 on
 * success. PostBoxInfoThread caches the raw reply in the "area_info" preference.
 */
public class AreaInfo
{
    private int code;

    private Data data;

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public Data getData()
    {
        return data;
    }

    public void setData(Data data)
    {
        this.data = data;
    }

    public static class Data
    {
        private String ip;
        private String country;
        private String country_id;
        private String area;
        private String area_id;
        private String region;
        private String region_id;
        private String city;
        private String city_id;
        private String county;
        private String county_id;
        private String isp;
        private String isp_id;

        public String getIp()
        {
            return ip;
        }

        public String getCountry()
        {
            return country;
        }

        public String getCountry_id()
        {
            return country_id;
        }

        public String getArea()
        {
            return area;
        }

        public String getArea_id()
        {
            return area_id;
        }

        public String getRegion()
        {
            return region;
        }

        public String getRegion_id()
        {
            return region_id;
        }

        public String getCity()
        {
            return city;
        }

        public String getCity_id()
        {
            return city_id;
        }

        public String getCounty()
        {
            return county;
        }

        public String getCounty_id()
        {
            return county_id;
        }

        public String getIsp()
        {
            return isp;
        }

        public String getIsp_id()
        {
            return isp_id;
        }
    }
}
