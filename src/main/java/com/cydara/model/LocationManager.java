/*
 * Finds the device's region, carrier and city from its public IP address and keeps the answer in
 * SharedPreferences. load first reads the values an earlier run saved into the cached fields, then
 * queries a public IP-lookup service. If that request fails, or its answer lacks carrier or
 * region, it asks the app's own API instead. A usable answer is written back under the same keys,
 * so the cached getters describe the previous run and the plain getters describe this one.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.live_utils.SeldanixLetvTime;
import cn.seldanix.live_utils.Wcc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

import java.util.HashMap;
import java.util.Map;

public class LocationManager extends Manager {

    private Context context;
    /**
     * Set by parseIpResponse from the isp and region keys; null until a response supplies them,
     * and overwritten with null when a later response lacks them.
     */
    @Nullable private String province;
    @Nullable private String network;
    /**
     * Read from the same response as province and network, but they never decide success and may
     * be null while those two are set.
     */
    private String regionId,ispId;
    private String cachedRegionId, cachedIspId;// 缓存在本地的 regionId,ispId
    private String city;
    /**
     * Start of load, used only to log how long the lookup took.
     */
    private long startTime;
    private ManagerLoadCallback loadCallback;
    private String cachedProvince;
    private String cachedNetwork;
    private String cachedCity;// 上次定位的城市

    public LocationManager(Context context) {
        this.context = context;
    }

    public void load(ManagerLoadCallback callback) {
        // Stored before any request starts because notifyLoaded calls it when loading ends.
        this.loadCallback = callback;
        loading = true;
        startTime=System.currentTimeMillis();
        // These keys must match the ones saveLocation writes, otherwise the cached getters return
        // null.
        SharedPreferences pre = context.getSharedPreferences("SeldanixLiveSave",0);
        cachedNetwork = pre.getString("taobaoNetWork", null);
        cachedProvince = pre.getString("taobaoProvince", null);
        cachedRegionId = pre.getString("taobaoRegionId", null);
        cachedIspId = pre.getString("taobaoIspId", null);
        cachedCity = pre.getString("city", null);

        requestIpInfo();
    }

    private void requestIpInfo() {
        Log.d("LocationManager", "use ip");// 使用ip信息
        String url = "http://ip.taobao.com/service/getIpInfo.php?ip=myip";

        Map<String, String> header = createUserAgentHeaders();

        // Both timeout arguments are 3 * 1000 ms.
        OkHttpUtil.getString(url, header, 3 * 1000L, 3 * 1000L, new ReqCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                // parseIpResponse assigns network and province straight from the response, so the
                // check below sees this response's values; an unparsable body leaves them as they
                // were.
                parseIpResponse(result);

                // 判断网络信息是否成功获取
                if ( network != null && province != null) {
                    notifyLoaded();
                }else {
                    fallbackLocation();
                }

            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // Any failure of the first request moves on to the second endpoint instead of
                // ending the load.
                fallbackLocation();
            }
        });
    }

    /*
     * 模拟浏览器的 header 信息
     */
    private Map<String, String> createUserAgentHeaders(){
        Map<String, String> header = new HashMap<String, String>();
        String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36";
        header.put("User-Agent", userAgent);

        return header;
    }

    private void parseIpResponse(String result){
        Log.d("LocationManager", "onReceiveIpLocationResult()");
        try {
            JSONObject json = JSON.parseObject(result);
            // Expects a body shaped like {"data":{"isp","region","region_id","isp_id","city"}};
            // without a data object no field changes.
            JSONObject data = json.getJSONObject("data");
            if (data != null) {

                network = data.getString("isp");
                province = data.getString("region");

                regionId = data.getString("region_id");
                ispId = data.getString("isp_id");
                city = data.getString("city");

                // A response without region or carrier never replaces values saved earlier.
                if (province != null && network != null){
                    saveLocation(province, network, regionId, ispId);
                }

            }
        }catch (Exception e) {
            // Errors are swallowed; the caller then chooses its next step from the null checks on
            // network and province.
            e.printStackTrace();
        }
    }

    /**
     * city comes from the field set by parseIpResponse, not from a parameter. apply() writes
     * asynchronously, and the cached fields in memory change only on the next load.
     */
    public void saveLocation(String province, String network, String regionId, String ispId){
        SharedPreferences pre = context.getSharedPreferences("SeldanixLiveSave", 0);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString("taobaoProvince",province);
        editor.putString("taobaoNetWork", network);
        editor.putString("taobaoRegionId", regionId);
        editor.putString("taobaoIspId", ispId);
        editor.putString("city",city);
        editor.apply();
    }

    /**
     * Passes true in every case, including when neither lookup produced a location.
     */
    private synchronized void notifyLoaded(){
        loaded = true;
        loading = false;
        Log.d("LocationManager", "province:"+province+"  network:"+network);
        Log.d("LocationManager", "loaded:location time"+(System.currentTimeMillis()-startTime));
        loadCallback.onLoadResult(true);
    }

    private void fallbackLocation() {
        Log.d("LocationManager", "use ali location");
        // Timestamp in seconds from SeldanixLetvTime, signed with Wcc.getMD5 and sent as query
        // parameters beside ip=myip.
        String timestamp = "" + (SeldanixLetvTime.getInstance().getCurrentTimeMillis() / 1000L);
        String token = Wcc.getMD5(timestamp);
        String url = DomainDeclare.apiUrl + "seldanix/utility/getIpInfo.php"
                + "?ip=" + "myip"
                + "&timestamp=" + timestamp
                + "&token=" + token;
        OkHttpUtil.getString(url, 3 * 1000L, 3 * 1000L, new ReqCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("LocationManager","result:"+result);
                parseIpResponse(result);
                // Loading ends here whether or not this response held usable data, so getProvince
                // and getNetworkType may return null afterwards.
                notifyLoaded();
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // A failed fallback still ends loading, and the location fields keep whatever
                // values they held before.
                notifyLoaded();
            }
        });
    }

    @Nullable
    public String getNetworkType() {
        return network;
    }

    @Nullable
    public String getProvince() {
        return province;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getIspId() {
        return ispId;
    }

    public String getCachedRegionId(){ return cachedRegionId;}
    public String getCachedIspId(){ return cachedIspId;}
    /**
     * These setters change only the in-memory copies; the stored preferences keep what
     * saveLocation last wrote.
     */
    public void setCachedRegionId(String cachedRegionId){ this.cachedRegionId = cachedRegionId;}
    public void setCachedIspId(String cachedIspId){ this.cachedIspId = cachedIspId;}
    public String getCity(){return city;}
    // 首次定位前没有缓存，此时本次定位的城市即为保存的城市
    public String getCachedCity(){ return cachedCity == null ? city : cachedCity;}


}
