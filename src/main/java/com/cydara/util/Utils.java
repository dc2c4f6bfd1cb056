/*
 * Static Android helpers that read system properties and other device facts, look up channels and
 * app meta-data, expand province names and shorten carrier names, evaluate shield rules, fire GET
 * requests, launch other apps from JSON and read text files. The class holds no fields, so calls
 * share no state and need no particular order. getShieldPosition is the entry point for rule
 * checks and relies on isListEmpty, isWithinTimeWindow, matchesSourceList and matchesUserRule for
 * the source, time, EPG and area tests. openTarget is the entry point for launches: it parses its
 * JSON and hands it to launchByAction, launchByUri or launchByComponent, which add extras through
 * addExtrasFromJson and start activities through startActivitySafely.
 */
package com.cydara.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.ChannelManager;
import com.cydara.model.bean.ChannelList;
import com.cydara.model.bean.ChannelTab;
import com.cydara.tv.MainActivity;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Utils {
    /**
     * Reads an Android system property by reflection on the hidden SystemProperties class, which
     * is not part of the public SDK. The reflective get receives "unknown" as its own fallback, so
     * defaultValue comes back only when the lookup throws; a property that is simply unset yields
     * "unknown".
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method get = c.getMethod("get", String.class, String.class);
            // The Class object is passed as the receiver, which invoke ignores for a static
            // method.
            value = (String)(get.invoke(c, key, "unknown"));
        } catch (Exception e) {
            // A missing class or method lands here and is printed; any other Throwable is
            // swallowed silently. In both cases value still holds defaultValue.
            e.printStackTrace();
        } catch (Throwable e) {
        }
        return value;
    }

    /**
     * Shorthand with an empty-string default, which is returned only if the reflective lookup
     * fails.
     */
    public static String getSystemProperty(String key) {
        return getSystemProperty(key, "");
    }

    /**
     * Doubles the value when the brand property equals the one brand string checked here, and
     * returns it unchanged otherwise. For example, 500 becomes 1000 on that brand and stays 500 on
     * any other brand or after a failed lookup.
     */
    public static long scaleForPlatform(long value) {
        if (getSystemProperty("ro.product.brand").equals("rockchip")) {
            return value * 2;
        } else {
            return value;
        }
    }

    /**
     * Loads /data/devinfo.txt as a Java properties file and returns its devmodel entry. If the
     * file is absent or unreadable, the Properties stay empty and the result is null, which
     * getPlatformName passes on.
     */
    public static String getDeviceModel() {
        Properties p = new Properties();
        try {
            File file = new File("/data/devinfo.txt");
            if(file.exists()) {
                FileInputStream in = new FileInputStream(file);
                p.load(in);
                in.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return p.getProperty("devmodel");
    }

    /**
     * Left-pads a numeric channel string to three digits: "7" becomes "007", "42" becomes "042",
     * and "123" or any value of 100 and up is returned as given. A null argument or non-numeric
     * text throws, because toString and parseInt run before any check.
     */
    public static String padChannelNumber( String channelNumber ){
        String mnumber = channelNumber.toString();
        if( Integer.parseInt(channelNumber) < 10 ){
            mnumber = "00"+channelNumber.toString();
        }else if( Integer.parseInt(channelNumber) < 100){
            mnumber = "0"+channelNumber.toString();
        }

        return mnumber;
    }
 
    /**
     * Scans each tab's channel list in order for the first channel whose code field equals
     * channelCode, and returns a map with the keys tabIndex and channelIndex. The inner loop stops
     * at the first hit and the outer loop stops at the tab holding it, so on duplicate codes the
     * earliest tab and position win.
     */
    public static HashMap<String, Integer> findChannelIndexes(ChannelManager channelManager, String channelCode) {
        ArrayList<ChannelTab> tabs = channelManager.getTabs();
        // When nothing matches, the map keeps these starting values, tabIndex 1 and channelIndex
        // 0. A real match in the first tab reports tabIndex 0, so callers can tell the two cases
        // apart only by the tab value.
        int tabIndex = 1;
        int channelIndex = 0;
        for (int i = 0; i < tabs.size(); i++) {
            ChannelList cl = tabs.get(i).getChannelList();
            boolean found = false;
            for (int j = 0; j < cl.getChannelCount(); j++) {
                JSONObject channel;
                try {
                    channel = cl.getChannel(j);
                    // A null channelCode throws a NullPointerException here, which the
                    // JSONException catch does not stop.
                    if (channelCode.equals(channel.getString("code"))) {
                        found = true;
                        channelIndex = j;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (found) {
                tabIndex = i;
                break;
            }
        }
        HashMap<String, Integer> indexes = new HashMap<String, Integer>();
        indexes.put("tabIndex", tabIndex);
        indexes.put("channelIndex", channelIndex);
        return indexes;
    }

    /**
     * Joins five build properties (brand, manufacturer, model, product name, build product) with
     * no separator and lowercases the result; a brand "Abc" followed by model "X1" contributes
     * "abc" and then "x1". Each unset property contributes "unknown". If reflection throws an
     * Exception, the literal set on the first line is returned.
     */
    public static String getDeviceFingerprint() {
        String value = "unkonw";
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method get = c.getMethod("get", String.class, String.class);
            String brand = (String)(get.invoke(c, "ro.product.brand", "unknown")) ;
            String mf = (String)(get.invoke(c, "ro.product.manufacturer", "unknown"));
            String model = (String)(get.invoke(c, "ro.product.model", "unknown"));
            String name = (String)(get.invoke(c, "ro.product.name", "unknown"));
            String product = (String)(get.invoke(c, "ro.build.product", "unknown"));
            value = brand + mf + model + name + product;
            value = value.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            value = "unkonw";
        } catch (Throwable e) {
        }
        return value;
    }

    /**
     * Maps the brand property to a short platform tag: one brand gives "rk" and another gives
     * "h2". For any other brand the market code from CurrentAppVersion decides. Code 528 returns
     * getDeviceModel's value, which may be null, and any other code returns "unknown". The context
     * is used only for that market code lookup.
     */
    public static String getPlatformName(Context context) {
        String brand = getSystemProperty("ro.product.brand");
        String platform = "unknown";
        if (brand.equals("rockchip")) {
            platform = "rk"; 
        } else if (brand.equals("Allwinner")) {
            platform = "h2";
        } else {
            int marketCode = CurrentAppVersion.getMarketCode2(context);
            if (marketCode == 528) {
                platform = getDeviceModel();
            }
        }
        return platform;
    }

    /**
     * 在url中植入ip
     */
    public static String replaceUrlHost(String url,String host){

        int start = url.indexOf(":");
        if(start!= -1){
            start = start+"://".length();
        }

        int end = url.indexOf("/",start);

        if(start!= -1&&end!=-1){
            return url.substring(0,start)+host+url.substring(end);
        }
        return url;
    }

    public static String getContentId(Context context, String defaultId) {
        return getMetaDataString(context, "SeldaNixContentId", defaultId);
    }

    public static String getSkinName(Context context) {
        return getMetaDataString(context, "METV_SKIN", "toB");
    }

    /**
     * Reads a string from the application's manifest meta-data and returns defaultId when the
     * entry is missing or empty, or when the package cannot be found. Only NameNotFoundException
     * is caught, so an application with no meta-data bundle, where metaData is null, makes this
     * call throw.
     */
    private static String getMetaDataString(Context context, String key, String defaultId) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String contentId = applicationInfo.metaData.getString(key);
            if (!TextUtils.isEmpty(contentId)) {
                defaultId = contentId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return defaultId;
    }

    /**
     * Works like getMetaDataString but reads a boolean. Bundle.getBoolean yields false for a
     * missing key, and a missing package also returns false.
     */
    public static boolean getMetaDataBoolean(Context context, String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 匹配完整的省份名称
     */
    public static String matchProvince(String name) {
        // Expands a short province name to the full name from this fixed list by substring match;
        // "广东" returns "广东省". Input that no entry contains comes back unchanged.
        String[] provinces = new String[] { "安徽省", "北京市", "重庆市", "福建省", "甘肃省", "广东省", "广西壮族自治区", "贵州省", "海南省", "河北省", "河南省", "黑龙江省", "湖北省", "湖南省",
                                            "吉林省", "江苏省", "江西省", "辽宁省", "内蒙古自治区", "宁夏回族自治区", "青海省", "山东省", "山西省", "陕西省", "上海市", "四川省", "台湾省", "天津市", "西藏自治区",
                                            "新疆维吾尔自治区", "云南省", "浙江省" };

        String province = name;
        // The array order matters because the first entry containing name wins. For example, "江"
        // resolves to "黑龙江省", which precedes "江苏省" and "江西省".
        for (String item : provinces) {
            if (item.contains(name)) {
                province = item;
                break;
            }
        }
        return province;
    }

    /**
     * 匹配运营商名称
     */
    public static String matchCarrier(String name) {
        // Shortens a carrier description to one of three short names when it contains one, testing
        // in array order; "中国移动" returns "移动". The containment runs the other way from
        // matchProvince: here the input must contain the list item.
        String[] carriers = new String[] { "电信", "联通", "移动" };
        String carrier = name;
        for (String item : carriers) {
            if (name.contains(item)) {
                carrier = item;
                break;
            }
        }
        return carrier;
    }

    /**
     * Resolves the default handler for a HOME intent, which is the current launcher, and returns
     * its package name. When nothing resolves, the name is empty or the lookup throws, the result
     * is an empty string, so callers never receive null.
     */
    public static String getLauncherPackageName(Context context) {
        String packageName = "";
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            packageName = (info != null && info.activityInfo != null) ? info.activityInfo.packageName : "";
            Log.d("wcc", "launcher:" + packageName);
            if (packageName == null || packageName.length() <= 0) {
                packageName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            packageName = "";
        }
        return packageName;
    }

    /**
     * Passes "-1" as the default, which appears only if reflection fails, as getSystemProperty
     * describes.
     */
    public static String getRomVersion() {
        return getSystemProperty("ro.product.firmware", "-1");
    }

    /**
     * getPackageInfo succeeding means the package is installed, and NameNotFoundException means it
     * is not; any other exception propagates to the caller.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 判断网络是否可以
     */
    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which is why the null check
        // comes before isConnected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * 判断是否被屏蔽 这里返回的是要踢台的位
     */
    public static String getShieldPosition(JSONObject jsonObj, String source, String epg, MainActivity activity) {
        // Walks the rules in array order and returns the pos of the first rule that matches, or an
        // empty string when that rule has no pos. It returns null when no rule matches, when the
        // shield array is missing, or when any step throws.
        try {
            JSONArray jsonArray = jsonObj.getJSONArray("shield");
            Log.d("block", "--------------");
            Log.d("block", "block：" + jsonArray);
            Log.d("block", "sourceType：" + source);
            Log.d("block", "currentEpg：" + epg);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    boolean shieldFlag = false;
                    JSONObject shieldObject = jsonArray.getJSONObject(i);
                    // 时间
                    JSONArray times = shieldObject.getJSONArray("times");
                    // 地域
                    JSONArray area = shieldObject.getJSONArray("area");
                    // 源类型
                    JSONArray sourceObj = shieldObject.getJSONArray("source");
                    // epg节目
                    JSONArray epgs = shieldObject.getJSONArray("epgs");

                    // 顺序匹配，源类型不符合时停止查找
                    if (source != null) { // 取数据判断类型
                        // A rule with an empty source list, or one that does not list this source,
                        // ends the whole scan with break rather than moving to the next rule.
                        // Later rules are then never checked and the method returns null.
                        if (isListEmpty(sourceObj)) {
                            break;
                        }
                        // source 中符合
                        boolean isSourceMatch = false;
                        for (int j = 0; j < (sourceObj == null ? 0 : sourceObj.size()); j++) {
                            if (source.equals(sourceObj.getString(j))) {
                                isSourceMatch = true;
                                break;
                            }
                        }
                        if (!isSourceMatch) {
                            break;
                        }
                    } else {
                        // When no source is given, the scan proceeds only while rules have empty
                        // source lists; the first rule that lists sources stops it.
                        if (!isListEmpty(sourceObj)) {
                            break;
                        }
                    }

                    // With no area list, the rule matches if the current time falls in a window or
                    // the current EPG contains a listed title. With an area list but no times and
                    // no epgs, the area alone decides. With both, the area must match and so must
                    // the time or EPG test. For example, area ["P@广东省"], no times, epgs ["新闻"] and
                    // epg "晚间新闻" fire when the province is 广东.
                    if (isListEmpty(area)) {
                        shieldFlag = (isWithinTimeWindow(times) || matchesSourceList(epgs, epg));
                    } else if (isListEmpty(times) && isListEmpty(epgs)) {
                        shieldFlag = matchesUserRule(area, activity);
                    } else {
                        shieldFlag = (matchesUserRule(area, activity) && (isWithinTimeWindow(times) || matchesSourceList(epgs, epg)));
                    }

                    if (shieldFlag) {
                        // fastjson returns null for a missing pos, which becomes "" here, so a
                        // matching rule always yields a non-null value distinct from the no-match
                        // null.
                        String pos = shieldObject.getString("pos");
                        if (TextUtils.isEmpty(pos)) {
                            pos = "";
                        }
                        return pos;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断集合是否为空
     */
    public static boolean isListEmpty(@SuppressWarnings("rawtypes") List object) {
        // fastjson's JSONArray is a List, so the shield checks pass their arrays here directly. A
        // null list and a list of size zero count alike.
        if (object == null || object.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 把EPG计算出来的拿来跟shieldObject中的EPG比较。
     * 
     * @param currentEpgs 屏蔽规则中的EPG列表
     * @param epg 当前正在播放的节目EPG
     */
    public static boolean matchesSourceList(JSONArray currentEpgs, String epg) {
        // Returns true if the current EPG text contains any rule entry as a substring; "晚间新闻"
        // contains the entry "新闻". An empty rule list, an empty epg or any error yields false.
        try {
            boolean match = false;
            if (!isListEmpty(currentEpgs) && !TextUtils.isEmpty(epg)) {
                for (int i = 0; i < currentEpgs.size(); i++) {
                    if (epg.contains(currentEpgs.getString(i))) {
                        match = true;
                        break;
                    }
                }
            }
            return match;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断当前时间是否在指定的时间段内
     */
    public static boolean isWithinTimeWindow(JSONArray times) {
        // Each entry has the form prefix@HH:mm-HH:mm. The prefix letter W compares a weekday, M a
        // day of the month and D a full date with the value from SeldanixLetvTime, after the
        // letter is removed. Any entry whose window contains the current time returns true.
        try {
            if (times != null && times.size() > 0) {
                for (int i = 0; i < times.size(); i++) {
                    // Entries without an @ are skipped. A time part missing its dash or colon
                    // throws, and the catch then returns false for the whole array, so later
                    // entries are not examined.
                    String[] timeArr = times.get(i).toString().split("@");
                    if (timeArr.length > 1) {
                        String date = timeArr[0];
                        String time = timeArr[1];
                        // 获取 开始时间结束时间 和当前时间
                        String[] timeArr2 = time.split("-");
                        String startTime = timeArr2[0];
                        String endTime = timeArr2[1];
                        String[] startTimeArr = startTime.split(":");
                        String[] endTimeArr = endTime.split(":");
                        // Times become minutes since midnight. "W3@08:30-10:00" gives start 510
                        // and end 600, and a current time of 09:15 is 555, which lies inside the
                        // window if getWeekDay returns "3".
                        int startTimeInt = Integer.parseInt(startTimeArr[0]) * 60 + Integer.parseInt(startTimeArr[1]);
                        int endTimeInt = Integer.parseInt(endTimeArr[0]) * 60 + Integer.parseInt(endTimeArr[1]);
                        String currentHour = SeldanixLetvTime.getInstance().getHourOfDay();
                        String currentMin = SeldanixLetvTime.getInstance().getMinuteOfHour();
                        int nowTime = Integer.parseInt(currentHour) * 60 + Integer.parseInt(currentMin);
                        // The letters are tested with contains in the order W, M, D, so a prefix
                        // holding more than one of them takes the first branch that matches.
                        if (date.contains("W")) { // 判断星期
                            String week = date.replace("W", "");
                            if (SeldanixLetvTime.getInstance().getWeekDay().equals(week)) {
                                // Both bounds are inclusive and need start <= now <= end. A window
                                // such as 23:00-01:00 gives start 1380 and end 60, which no single
                                // time satisfies.
                                if (nowTime >= startTimeInt && nowTime <= endTimeInt) {
                                    return true;
                                }
                            }
                        } else if (date.contains("M")) { // 判断日期
                            String month = date.replace("M", "");
                            if (SeldanixLetvTime.getInstance().getDayOfMonth().equals(month)) {
                                if (nowTime >= startTimeInt && nowTime <= endTimeInt) {
                                    return true;
                                }
                            }
                        } else if (date.contains("D")) { // 判断日期和时间
                            String day = date.replace("D", "");
                            // Dashes in the current date become slashes before the comparison, so
                            // D rules must write their dates with slashes.
                            String currentDate = SeldanixLetvTime.getInstance().getDateString().replace("-", "/");
                            if (currentDate.equals(day) && nowTime >= startTimeInt && nowTime <= endTimeInt) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据人口用户信息判断是否被屏蔽
     */
    public static boolean matchesUserRule(JSONArray area, MainActivity activity) {
        // Each area entry is type@values. Type P compares the device province and type C the
        // network carrier, each by checking whether the values text contains it; "C@电信,联通" matches
        // carrier "联通". A null province or carrier counts as a match. Entry types other than P or
        // C, and entries without @, are ignored, and a null activity ends in the catch with false.
        try {
            if (area != null && area.size() > 0) {
                for (int i = 0; i < area.size(); i++) {
                    String[] areaArr = area.get(i).toString().split("@");
                    if (areaArr.length > 1) {
                        if ("P".equals(areaArr[0])) {
                            String Province = activity.getDataManager().getLocationManager().getProvince();
                            if (Province == null || areaArr[1].contains(Province)) {
                                return true;
                            }
                        } else if ("C".equals(areaArr[0])) {
                            String Carrier = activity.getDataManager().getLocationManager().getNetworkType();
                            if (Carrier == null || areaArr[1].contains(Carrier)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 发送get请求
     * 
     * @param url 请求url地址
     * @param params 请求参数
     */
    public static void sendHttpGet(String url, Map<String, String> params) {
        // params must not be null. Pairs are appended as key=value& in the map's iteration order,
        // without URL encoding; with params {a=1} the result is url followed by "?a=1".
        StringBuilder sb = new StringBuilder(url);
        if (params.keySet().size() != 0) {
            sb.append("?");
            for (String key : params.keySet()) {
                sb.append(key + "=" + params.get(key) + "&");
            }
            // This drops the trailing & left by the loop and runs only when at least one pair was
            // appended.
            sb.deleteCharAt(sb.length() - 1);
        }
        // 异步发送请求，只记录结果
        OkHttpUtil.getString(sb.toString(), new ReqCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("Log", "send success:" + result);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 通过json对象表示的信息来启动应用
     */
    public static void openTarget(Context context, String params, String packageName) {
        // Non-empty params are parsed as JSON and dispatched by key in priority order: action
        // first, then uri, then packageName alone. The packageName argument is ignored on this
        // path, and JSON with none of the three keys starts nothing.
        if (!TextUtils.isEmpty(params)) {
            // 参数分发
            try {
                // Invalid JSON, or a failure in any launch helper, is caught here and only
                // printed.
                JSONObject json = JSON.parseObject(params);
                //如果是需要打开的action
                if(json.containsKey("action")){
                    //打开action
                    launchByAction(context, params);
                }else if(json.containsKey("uri")){
                    //打开uri
                    launchByUri(context,json.getString("packageName"),json.getString("uri"));
                }else if(json.containsKey("packageName")){
                    launchByComponent(context, params);//如果是组件
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 没有参数时直接启动应用
            Intent launchIntent = null;
            try {
                // getLaunchIntentForPackage returns null for a package without a launcher
                // activity; addFlags then throws and the catch only logs it. The new-task flag is
                // needed because the context may not be an Activity.
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 添加标志使其在新任务中启动
                context.startActivity(launchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据action打开一个带参数和数据的界面
     */
    private static void launchByAction(Context context, String params) {
        // Builds an implicit intent from the action key, copies extras from the param array, and
        // starts it only if some activity resolves it. When several activities resolve and the
        // JSON names a packageName, the intent is pinned to that package's first matching
        // activity; otherwise it stays implicit.
        Intent intentAction = null;
        try{
            JSONObject jsonObject = JSON.parseObject(params);
            intentAction = new Intent(jsonObject.getString("action"));//创建意图带action
            intentAction.setAction(jsonObject.getString("action"));
            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 设置标志以在新任务中启动
            if(intentAction != null){
                try {
                    // A missing param key gives a null array, which addExtrasFromJson ignores, and
                    // a JSONException from this block is dropped so the launch goes ahead without
                    // extras.
                    JSONArray sets = jsonObject.getJSONArray("param");
                    addExtrasFromJson(sets, intentAction);
                } catch (JSONException e1) {
                }
                List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intentAction, 0);
                boolean canHandleIntent = resolveInfoList.size() > 0;// 意图能被处理
                if(canHandleIntent){//如果action有效
                    if(resolveInfoList.size() > 1 && jsonObject.containsKey("packageName")){//action有效但是找到了多个
                        String presetPackageName = jsonObject.getString("packageName");
                        boolean isTargetAppInstalled = false;//不存在该包
                        String activityName = null;
                        for (ResolveInfo resolveInfo : resolveInfoList) {
                            if (resolveInfo.activityInfo.packageName.equals(presetPackageName)) {//判断是否是配置的包
                                isTargetAppInstalled = true;
                                activityName = resolveInfo.activityInfo.name;
                                break;
                            }
                        }
                        if (isTargetAppInstalled && activityName != null) {//找到了该包对应的界面
                            intentAction.setComponent(new ComponentName(presetPackageName, activityName));
                        }
                    }
                    startActivitySafely(context, intentAction);
                }
            }
        }catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Queries activities for an intent with only data and no action. If one of them belongs to
     * packageName, the intent is made explicit to it; otherwise it is started as it is.
     */
    public static void launchByUri(Context context,String packageName,String uri){
        Uri reserve = Uri.parse(uri);
        Intent intentReserve = new Intent();
        intentReserve.setData(reserve);
        String activityName = null;
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intentReserve, 0);

        for (ResolveInfo resolveInfo : resolveInfoList) {
            if(resolveInfo.activityInfo.packageName.equals(packageName)){
                activityName = resolveInfo.activityInfo.name;
                break;
            }
        }
        if(activityName != null){
            intentReserve.setComponent(new ComponentName(packageName, activityName));
        }
        startActivitySafely(context, intentReserve);
    }

    /**
     * 根据包名启动一个组件
     */
    private static void launchByComponent(Context context, String params) {
        // An activity name makes the intent explicit to that package and class. Otherwise the
        // intent is replaced by the package's launch intent, and when that is null nothing starts.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 设置标志以在新任务中启动
        try {
            JSONObject jsonObject = JSON.parseObject(params);
            String activity = jsonObject.getString("activity");
            String packageName = jsonObject.getString("packageName");
            if (activity != null && !activity.isEmpty()) {
                intent.setComponent(new ComponentName(packageName, activity));
            } else { // 直接启动应用
                intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
            if (intent != null) {
                try {
                    JSONArray sets = jsonObject.getJSONArray("param");
                    addExtrasFromJson(sets, intent);
                } catch (JSONException e1) {
                }
                startActivitySafely(context, intent);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }


    /**
     * Any launch failure, such as no matching activity, is logged here instead of reaching the
     * caller.
     */
    private static void startActivitySafely(Context context, Intent intent ){
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("wccc","Launch APK failed e=",e);
        }
    }

    /**
     * 为意图添加额外的扩展数据
     */
    private static void addExtrasFromJson(JSONArray params, Intent launchIntent) {
        // 没有配置参数时不添加
        if (params == null) {
            return;
        }
        // Each array element must be a JSON object, and every key in it becomes a string extra, so
        // [{"id":5}] adds extra id with value "5". A repeated key in a later object overwrites the
        // earlier value.
        for (int i = 0; i < params.size(); i++) {
            JSONObject paramsObj = (JSONObject) params.get(i);
            for(String key:paramsObj.keySet())
                launchIntent.putExtra(key, paramsObj.getString(key));
        }
    }
    
    /**
     * 通过本地的文件路径读取文件内容
     */
    public static String readFileContent(String path) {
		// Reads the file as UTF-8 line by line and joins the lines with no separator, so "a\nb"
		// comes back as "ab". An empty file gives an empty string, and any failure, including a
		// missing file, gives null.
		String content = null;
		Log.e("file", "readFile");
		try {
			File file = new File(path);
			InputStreamReader fileInput = new InputStreamReader(new FileInputStream(file), "UTF-8");
			BufferedReader br = new BufferedReader(fileInput);
			String line = "";
			content = "";
			while ((line = br.readLine()) != null) {
				content += line;
			}
			fileInput.close();
			br.close();
		}catch(Exception e){
			Log.e("file", "read error"+e);
			content = null;
		}
		return content;
	}
    
    
}
