/*
 * Fetches a video ad plan from a recommendation endpoint through the cached refresh cycle of
 * StringGetter, keeps the first usable ad in fields, and requests its tracking URLs on playback
 * events. One instance is shared through getInstance. Each network refresh first re-parses the
 * cached response in onRefreshStart, then parses the fresh result. Once mediaUrl is set, later
 * responses are ignored. Callers read getMediaUrl and the other getters after refresh and call
 * reportStart, reportMiddle and reportComplete as playback progresses.
 */
package com.cydara.model.ad.ssp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.StringGetter;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

public class SeldaNixSSP extends StringGetter {
    private String mediaUrl;
    private int duration;
    private JSONArray tracks;
    private JSONObject params;
    private String materialId;
    private String customer;
    private String goodsInfo;

    @Override
    protected void onRefreshStart() {
        // Lets a stored ad become available before the network answer arrives; the fresh result
        // then applies only if the cached one was unusable.
        onDataLoaded(loadCachedData());
    }

    @Override
    protected void onDataLoaded(String s) {
        Log.e(getTag(), "onUpdated:" + s);
        // Null arrives on network errors or an empty cache and leaves every field unchanged.
        if (s != null) {
            // Only the first accepted ad is kept; any later data is skipped while mediaUrl is
            // non-empty.
            if (TextUtils.isEmpty(mediaUrl)) {
                try {
                    JSONObject data = JSON.parseObject(s).getJSONObject("data");

                    // An ad must have category video and carry an adx block, otherwise parsing
                    // stops with no fields set.
                    if (!"video".equals(data.getString("category"))) return;
                    if (!data.containsKey("adx")) return;

                    if (data.containsKey("params")) {
                        JSONObject o = data.getJSONObject("params");
                        // When params exist, its URL must start with jsv and the named package
                        // must be installed on the device; a missing packageName also rejects the
                        // ad.
                        if (!o.containsKey("URL") || !o.getString("URL").startsWith("jsv"))
                            return;
                        String packageName = o.getString("packageName");
                        if (TextUtils.isEmpty(packageName) || !Utils.isPackageInstalled(context, packageName))
                            return;
                    }

                    JSONObject adx = data.getJSONObject("adx");
                    // A missing media object throws here, before anything is stored, and the
                    // exception is only printed.
                    this.mediaUrl = adx.getJSONObject("media").getString("content");
                    this.duration = adx.getJSONObject("media").getIntValue("duration");
                    this.tracks = adx.getJSONArray("tracks");
                    this.params = data.getJSONObject("params");
                    this.materialId = data.getInteger("materialId") + "";
                    this.customer = data.getString("customer");
                    // goodsInfo is built only when params exist, as a JSON string pairing the
                    // params title with defaultGoodsId.
                    if (this.params != null) {
                        JSONObject cInfo = new JSONObject();
                        cInfo.put("goods_title", this.params.getString("title"));
                        cInfo.put("goods_id", data.getString("defaultGoodsId"));
                        this.goodsInfo = cInfo.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void reportStart() {
        sendTrackEvent("start");
    }

    public void reportMiddle() {
        sendTrackEvent("middle");
    }

    public void reportComplete() {
        sendTrackEvent("complete");
    }

    // Requests every tracking URL registered for the given event.
    private void sendTrackEvent(String s) {
        try {
            // Before an ad has been parsed, tracks is null and no request is sent.
            if (tracks != null) {
                for (int i = 0; i < tracks.size(); i++) {
                    JSONObject o = tracks.getJSONObject(i);
                    // Matches the exact event name; each matching entry gets its own request, and
                    // responses and errors are discarded.
                    if (s.equals(o.getString("event"))) {
                        String url = o.getString("content");
                        Log.e(getTag(), "发送log：" + o);
                        OkHttpUtil.getString(url, new ReqCallBack() {
                            @Override
                            public void onSuccess(Object o) {
                                String s1 = (String) o;

                            }

                            @Override
                            public void onError(Exception e) {

                            }

                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected long getCacheDuration() {
        // 100 ms, so a refresh goes to the network unless the previous fetch started less than a
        // tenth of a second earlier.
        return 100;
    }

    @Override
    protected SharedPreferences openPreferences(Context context) {
        // Runs inside the superclass constructor, using the constant tag as the preferences file
        // name.
        return context.getSharedPreferences(getTag(), Context.MODE_PRIVATE);
    }

    @Override
    protected String getUrl() {
        // The device UUID goes into the path; MAC address, OS version, model and brand go with
        // fixed type, position, app version, connection type and vendor values as query
        // parameters.
        Uri.Builder builder = Uri.parse(DomainDeclare.API_BASE_URL + "recommend/user/dspPlan/" + SystemInfo.getNewUUID(context)).buildUpon();
        builder.appendQueryParameter("type", "1006");
        builder.appendQueryParameter("position", "10064");
        builder.appendQueryParameter("mac", SystemInfo.getMacAddressFromLocalFile());
        builder.appendQueryParameter("appv", "2.9.11");
        builder.appendQueryParameter("osv", Build.VERSION.RELEASE);
        builder.appendQueryParameter("conntype", "0");
        builder.appendQueryParameter("vendor", "549");
        builder.appendQueryParameter("mn", Build.MODEL);
        builder.appendQueryParameter("br", Build.BRAND);
        return builder.build().toString();
    }

    @Override
    protected String getTag() {
        return "SeldaNixSSP";
    }

    private static SeldaNixSSP instance;

    /**
     * Synchronized so concurrent first calls create a single instance; later calls ignore their
     * context argument.
     */
    public static synchronized SeldaNixSSP getInstance(Context context) {
        if (instance == null) instance = new SeldaNixSSP(context);
        return instance;
    }

    private SeldaNixSSP(Context mContext) {
        super(mContext);
    }

    public JSONObject getParams() {
        return params;
    }

    public String getGoodsInfo() {
        return goodsInfo;
    }

    public String getMaterialId() {
        return materialId;
    }

    public String getCustomer() {
        return customer;
    }
}
