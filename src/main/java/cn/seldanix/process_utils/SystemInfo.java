/*
 * Static Android helpers that read device facts (memory, screen size, network addresses, MAC,
 * serial and system properties), derive device IDs from them and stop background apps to free
 * memory. Screen data lives in one shared ScreenInfo: measureScreen seeds it from display metrics
 * and attaches a full-size MeasureRect, whose first layout pass overwrites width and height with
 * the measured size, marks the info ready and runs callbacks queued via
 * setScreenInfoReadyCallback. The ID helpers all build on getMacAddress, which tries the eth0
 * sysfs file before the interface of the first non-loopback address. doMemoryClean stops services,
 * then stops low-importance processes, then signals every process named in forceKillListArray.
 */
package cn.seldanix.process_utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class SystemInfo {

    public static final String TAG = "SystemInfo";
    /**
     * Package names compared case-insensitively in killAppService and killAppProcess; a match is
     * never stopped by doMemoryClean.
     */
    private static String[] whiteListArray = {"com.ktcp.tvvideo", "com.qcode.rn.launcher", "qc.rn.core", "cn.seldanix.bootupguide", "com.softwinner.update", "com.android.settings", "iflytek.testTech.propertytool"};
    /**
     * Names looked up in busybox ps output and killed by PID at the end of each doMemoryClean.
     */
    private static String[] forceKillListArray = {"libtpnsWatchdog"};
    /**
     * Single shared instance handed out by getScreenInfo; measureScreen and MeasureRect write into
     * it, so readers see later updates.
     */
    private static ScreenInfo mScreenInfo = new ScreenInfo();
    private static ReentrantLock mScreeenInfoLocker = new ReentrantLock();
    /**
     * Stays null until measureScreen runs; setScreenInfoReadyCallback drops callbacks while it is
     * null.
     */
    private static MeasureRect mMeasureRect = null;
    /**
     * Previous free-memory reading in KB, used by getMemoryInfo to report the change between
     * calls.
     */
    static float mAvailMemSaved = 0.0f;

    /**
     * 获取总内存，单位为Bytes
     */
    @SuppressLint("NewApi")
    public static long getTotalMemory(Context context){
        long memSize=0;
        String str1="/proc/meminfo";
        String str2;
        ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        mActivityManager.getMemoryInfo(mInfo);

        // Before Jelly Bean the MemTotal line of /proc/meminfo is parsed; newer releases read
        // totalMem from MemoryInfo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                RandomAccessFile file = new RandomAccessFile(str1, "r");

                while ((str2=file.readLine())!=null){
                    if (str2.toLowerCase().indexOf("memtotal") >= 0) {
                        // The digits must have whitespace on both sides: "MemTotal:    2048000 kB"
                        // yields 2048000, which times 1024 gives 2097152000 bytes.
                        Pattern mPattern = Pattern.compile("\\s[0-9]+\\s");
                        Matcher mMatcher = mPattern.matcher(str2);
                        mMatcher.find();
                        str2 = mMatcher.group().trim();
                        memSize = Integer.parseInt(str2);
                        memSize *= 1024;
                        break;
                    }
                }
                file.close();
            } catch (java.io.IOException e)  {
                Log.e(TAG,"getTotalMemory(): read /proc/meminfo error");
                // On read failure 800 MB is assumed so callers still get a positive size.
                memSize = 800*1024*1024;
            }
        } else {
            memSize = mInfo.totalMem;
        }

        Log.d(TAG, "Memory total is " + memSize + " Bytes");
        return memSize;
    }

    /**
     * 获取当前可用内存，返回数据以M为单位
     * @param context 上下文
     * @return 当前可用内存
     */
    public static long getAvailMemory(Context context){
        // 获取android当前可用内存大小
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Bytes to whole MB with truncation, e.g. 524288000 / 1048576 = 500.
        return mi.availMem/(1024*1024);
    }

    /**
     * Must run before setScreenInfoReadyCallback; the metrics written here are provisional until
     * MeasureRect measures the real layout size.
     */
    public static void measureScreen(Context ctx, FrameLayout parent) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        mScreenInfo.ScreenWidth  = metrics.widthPixels;
        mScreenInfo.ScreenHeight = metrics.heightPixels;
        mScreenInfo.DpiScale = metrics.density;
        mScreenInfo.SpScale = metrics.scaledDensity;
        // The overlay fills the parent, so its measured size is the space the parent grants rather
        // than the raw display size.
        mMeasureRect = new MeasureRect(ctx);
        parent.addView(mMeasureRect, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The lock only guards fetching the reference; the returned object is the live shared
     * instance, not a snapshot.
     */
    public static ScreenInfo getScreenInfo() {
        mScreeenInfoLocker.lock();
        try {
            return mScreenInfo;
        } finally {
            mScreeenInfoLocker.unlock();
        }
    }

    public static void setScreenInfoReadyCallback(Runnable cb) {
        if (mMeasureRect == null) {
            Log.i(TAG, "setScreenInfoReadyCallback(): measureRect is not set");
            return;
        }

        mMeasureRect.addCallback(cb);
    }

    public static String getUUID(Context context){
        String mac = getMacAddress(context);
        // MAC-derived ID: MD5 of the brand string followed by the MAC, so it changes if the MAC
        // lookup returns a different value.
        String UUID = MathProxy.getMd5(Build.BRAND + mac);
        String uuid = UUID;
        return uuid;
    }

    public static String getNewUUID(Context context){
        String mac = getMacAddress(context);
        String serialNumber = getSerialNumber();
        // MD5 over a fixed prefix, the MAC and ro.serialno; an empty serial still yields a hash.
        String UUID = MathProxy.getMd5("SeldanixLauncher" + mac + serialNumber);
        return UUID;
    }

    public static String getIPAddress(boolean useIPv4) {
        String ip_address_ret = "0.0.0.0";

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            interfaceLoop:
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                if (intf.getName() != null) {
                    String ethname = intf.getName().toLowerCase();
                    // Interfaces with a null name skip this filter and are scanned as well.
                    if ((ethname.indexOf("wlan") == 0) || (ethname.indexOf("eth") == 0)) {
                        // 只处理无线和有线网卡
                    } else {
                        continue;
                    }
                }

                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4) {
                                ip_address_ret = sAddr;
                                break interfaceLoop;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // The zone suffix is cut from IPv6 results, e.g. "FE80::1%WLAN0"
                                // becomes "FE80::1"; the text is upper-cased first.
                                ip_address_ret = delim<0 ? sAddr : sAddr.substring(0, delim);
                                break interfaceLoop;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        Log.d(TAG, "getIPAddress(): ip address=" + ip_address_ret);
        return ip_address_ret;
    }

    /**
     * 获取系统Device描述
     */
    public static String getSystemDeviceName(){
        // Seven Build fields joined by "-" in fixed order: manufacturer, model, brand, product,
        // device, user, display.
        StringBuilder builder = new StringBuilder();
        // 运营商/制造商,手机型号,手机品牌, 产品名,设备名,手机硬件Hardware: user,系统显示编号
        builder.append(android.os.Build.MANUFACTURER).append("-").append(android.os.Build.MODEL)
                .append("-").append(android.os.Build.BRAND).append("-").append(android.os.Build.PRODUCT).append("-")
                .append(android.os.Build.DEVICE).append("-").append(android.os.Build.USER).append("-").append(android.os.Build.DISPLAY);
        return builder.toString();
    }

    public static String getVendorAndUUID(Context context) {
        // JSON text built by concatenation; the MAC is looked up here and again inside getUUID.
        String vendorUUID = "{"
                + "\"vendor\":\"" + Build.BRAND + "\""
                + "," + "\"mac\":\"" + getMacAddress(context) + "\""
                + "," + "\"uuid\":\"" + getUUID(context) + "\""
                + "}";
        return vendorUUID;
    }

    public static String getDeviceUUID(Context context) {
        return getNewUUID(context);
    }

    /**
     * Returns "" when the reflective lookup of ro.serialno fails.
     */
    public static String getSerialNumber() {
        String serialNumber = "";

        Class<?> classType;
        try {
            classType = Class.forName("android.os.SystemProperties");
            Method method = classType.getMethod("get", String.class);
            // SystemProperties.get is static, so the receiver passed to invoke is ignored.
            serialNumber = (String) method.invoke(classType, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getSerialNumber(): err= " + e);
        }

        return serialNumber;
    }

    /**
     * Same reflective SystemProperties.get as getSerialNumber but for any key; any failure yields
     * "".
     */
    public static String getSystemProperty(String propName) {
        String ret = "";
        Class<?> classType;

        try {
            classType = Class.forName("android.os.SystemProperties");
            Method method = classType.getMethod("get", String.class);
            ret = (String) method.invoke(classType, propName);
        } catch (Exception e) {
            Log.d(TAG, "getSystemProperty(): err= " + e.getMessage());
            ret = "";
        } catch (Throwable t) {
        }

        return ret;
    }

    public static String getLocatelanguage(Context context) {
        Locale curLocale = context.getResources().getConfiguration().locale;
        // The result is the language code of the JVM default locale, e.g. "zh"; the configuration
        // locale read above does not affect it.
        String country = Locale.getDefault().getLanguage();
        Log.i(TAG, "my phone language is  " + country);
        return country;
    }

    public static String getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        float availMem = memoryInfo.availMem/1024f;
        // On the first call mAvailMemSaved is 0, so Inc equals the whole free amount; later calls
        // report the KB change since the previous call.
        float inc = availMem - mAvailMemSaved;
        mAvailMemSaved = availMem;
        return "MemInfo(KB): Total:" + getTotalMemory(context)/1024f + "   Free:" + availMem + "   Inc:" + inc;
    }

    public static String getMemoryUsage(Context context) {
        String mymemInfo = new String();
        Process process = null;
        try {
            // Output of the ps command is filtered line by line; the process is destroyed in
            // finally even when reading fails.
            process = Runtime.getRuntime().exec("ps");
            BufferedReader buffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String myprocessInfo = "";
            while((myprocessInfo = buffer.readLine()) != null) {
                // Keeps the header line (it contains "RSS") plus every line naming this app's
                // package, each ending with a newline.
                if(myprocessInfo.contains("RSS") || myprocessInfo.contains(context.getPackageName())) {
                    mymemInfo = mymemInfo +myprocessInfo + "\n";
                }
            }
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return mymemInfo;
    }

    public static String getMacAddressFromLocalFile()
    {
        FileInputStream fstream = null;
        String addr = "";
        try {
            // Reads at most 8192 bytes in one read; returns "" if the file is missing or empty.
            fstream = new FileInputStream("sys/class/net/eth0/address");
            byte[] buffer = new byte[1024*8];
            int byteCount = fstream.read(buffer);
            if (byteCount > 0) {
                addr = new String(buffer, 0, byteCount, "utf-8");
                if (addr.contains(":"))
                    addr = addr.replaceAll(":", "");
            } else {
                addr = "";
            }
            if (addr.length() == 0 || addr == null)
                return "";
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (fstream != null) {
                try {
                    fstream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        // Trimming removes the file's trailing newline: "aa:bb:cc:dd:ee:ff\n" becomes
        // "aabbccddeeff".
        addr = addr.trim();
        return addr;
    }


    /**
     * Falls back to the hardware address of the interface holding getLocalIpAddress's address; any
     * exception there leaves the file result (usually "") as the return value.
     */
    public static String getMacAddress(Context context) {
        String macSerial = getMacAddressFromLocalFile();
        if(macSerial == null || macSerial.length() == 0){
            try {
                NetworkInterface ne = NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIpAddress()));
                byte[] mac = ne.getHardwareAddress();
                macSerial = byte2hex(mac);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return macSerial;
    }

    /**
     * Lowercase hex with two digits per byte, no separators: {0x0A, 0xFF} becomes "0aff".
     */
    public static String byte2hex(byte[] bytes) {
        StringBuffer hs = new StringBuffer(bytes.length);
        String stmp = "";
        int len = bytes.length;
        for (int n = 0; n < len; n++) {
            // Masking with 0xFF turns negative bytes into 0..255 before conversion; single digits
            // get a leading zero.
            stmp = Integer.toHexString(bytes[n] & 0xFF);
            if (stmp.length() == 1)
                hs = hs.append("0").append(stmp);
            else
                hs = hs.append(stmp);
        }
        return String.valueOf(hs);
    }

    /**
     * Returns the first non-loopback address of any interface, IPv4 or IPv6, in enumeration order,
     * or null when none is found or enumeration fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {

                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {

                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {

                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, "WifiPreference IpAddress" + ex.toString());
        }
        return null;
    }

    /*
     * 内存清理
     */
    public static void doMemoryClean(Context context) {

        Log.d(TAG,"doMemoryClean");

        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // 停止应用程序服务
        List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager.getRunningServices(100);
        // The service list is capped at 100 entries by the request above; whitelisted packages are
        // skipped inside killAppService.
        for (int i = 0; i < serviceList.size(); i++) {
            ComponentName service = serviceList.get(i).service;
            killAppService(context, service);
        }

        // 结束后台应用进程
        List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();
        if (appProcessList != null) {
            for (int i = 0; i < appProcessList.size(); ++i) {
                ActivityManager.RunningAppProcessInfo appProcess = appProcessList.get(i);

                String pkgList[] = appProcess.pkgList;
                // Lower importance numbers mean more important processes, so only processes whose
                // value exceeds 300 are stopped, one call per package in the process.
                if (appProcess.importance > 300) {
                    for (int j = 0; j < pkgList.length; ++j) {
                        killAppProcess(mActivityManager,pkgList[j], appProcess.pid);
                    }
                }
            }
        }

        // Runs after both passes, independent of what they stopped.
        forceKillSpecifiedAppProcess();

        return;
    }

    /**
     * A lookup that finds no PID yields -1 and is skipped; any exception aborts the rest of the
     * list.
     */
    private static void forceKillSpecifiedAppProcess() {

        try {
            for (int i = 0; i < forceKillListArray.length; ++i) {
                int pid = getPidByPackageName(forceKillListArray[i]);
                Log.d(TAG, "force kill process: " + forceKillListArray[i] + " pid: " + pid);

                if (pid <= 0)
                    continue;

                // Three kill attempts through the Android API, then a shell kill below; failures
                // of the shell command are only logged from its exit code and error stream.
                android.os.Process.sendSignal(pid, 10);
                android.os.Process.sendSignal(pid, 9);
                android.os.Process.killProcess(pid);

                String shell="busybox kill -9 "+ pid;
                Process p = Runtime.getRuntime().exec(shell);
                try {
                    if (p.waitFor() != 0) {
                        Log.d(TAG,"forceKillSpecifiedAppProcess exit value = " + p.exitValue());
                    }

                    BufferedReader strout = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    String str;
                    while ((str = strout.readLine()) != null) {
                        Log.d(TAG, "forceKillSpecifiedAppProcess Error: " + str);
                    }
                    strout.close();
                } finally {
                    p.destroy();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "forceKillSpecifiedAppProcess Exception: " +  e.getMessage());
        }
    }

    /**
     * Stops the service through stopService unless its package is whitelisted; a SecurityException
     * is logged and ignored.
     */
    private static void killAppService(Context context, ComponentName service) {
        String curPackageName = service.getPackageName();

        for (int i = 0; i < whiteListArray.length; ++i) {
            String trustedPkgName = whiteListArray[i];
            if (curPackageName.equalsIgnoreCase(trustedPkgName)) {
                return;
            }
        }

        try{
            Log.d(TAG,"kill app service packageName: " + curPackageName);
            context.stopService(new Intent().setComponent(service));
        }catch (SecurityException e){
            Log.e(TAG,"SecurityException: " + e.getMessage() + " packageName: " + curPackageName);
        }
    }

    /**
     * Whitelisted names return early. The hidden forceStopPackage method is tried first by
     * reflection.
     */
    private static void killAppProcess(ActivityManager mActivityManager, String processName, int pid) {

        for (int i = 0; i < whiteListArray.length; ++i) {
            String trustedPkgName = whiteListArray[i];
            if (processName.equalsIgnoreCase(trustedPkgName)) {
                return;
            }
        }

        Log.d(TAG,"killAppProcess() packageName: " + processName);

        try{
            Method forceStopPackage = mActivityManager.getClass().getDeclaredMethod("forceStopPackage", String.class);;
            forceStopPackage.setAccessible(true);
            forceStopPackage.invoke(mActivityManager, processName);
        }catch (Exception e){
            // Fallback when reflection fails: kill background processes of the package, then
            // signal and kill the given PID directly.
            Log.d(TAG,"invoke forceStopPackage failed, do killBackgroundProcesses: "+processName +" pid: " + pid);
            mActivityManager.killBackgroundProcesses(processName);
            android.os.Process.sendSignal(pid, 10);
            android.os.Process.sendSignal(pid, 9);
            android.os.Process.killProcess(pid);
        }
    }

    /**
     * Takes the first ps line containing the name, excluding the grep pipeline's own "busybox ps"
     * line, and reads its first column as the PID.
     */
    private static int getPidByPackageName(String packageName) throws java.io.IOException {

        int pid = -1;
        String shell="busybox ps | grep " + packageName;
        Process p = Runtime.getRuntime().exec(shell);

        try {
            if (p.waitFor() != 0) {
                Log.d(TAG,"exit value = " + p.exitValue());
            }
            BufferedReader strout = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            String str;
            StringBuffer result = new StringBuffer();
            while ((str = strout.readLine()) != null) {
                // Only the first accepted line is used because of the break below.
                if (!str.contains(packageName) || str.contains("busybox ps"))
                    continue;

                result.append(str);
                // Runs of whitespace become "|": "1234  root  0:01  foo" becomes
                // "1234|root|0:01|foo", giving PID 1234.
                Pattern pattern = Pattern.compile("\\s+");
                Matcher matcher = pattern.matcher(result.toString().trim());
                result = new StringBuffer();
                result.append(matcher.replaceAll("|"));
                break;
            }

            // 第一列为pid
            String[] array = result.toString().trim().split("\\|");
            // With no matching line the text is empty, parseInt throws, the exception is logged
            // and -1 is returned.
            pid = Integer.parseInt(array[0].trim());
        } catch (Exception e) {
            Log.e(TAG, "InterruptedException: " + e.getMessage());
        } finally {
            try {
                p.destroy();
            } catch (Exception e) {
                Log.e(TAG, "Process destroy exception: " + e.getMessage());
            }
        }

        return pid;
    }

    /**
     * Width and height are pixels; DpiScale and SpScale come from DisplayMetrics density and
     * scaledDensity. isReady turns true only after MeasureRect's first measurement.
     */
    public static class ScreenInfo {
        public int ScreenWidth = 0;
        public int ScreenHeight = 0;
        public float DpiScale = 0;
        public float SpScale = 0;
        public boolean isReady = false;
    }

    /**
     * Invisible full-size child whose measure pass reports the real layout size once and then
     * whenever it changes.
     */
    private static class MeasureRect extends FrameLayout {
        /**
         * Callbacks waiting for the first measurement; they are run and cleared on the main
         * thread.
         */
        private List<Runnable> mMeasuredCallbacks = new ArrayList<Runnable>();
        /**
         * Callbacks are always posted to the main looper, whatever thread measures.
         */
        private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
        private boolean mMeasureDone = false;

        public MeasureRect(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            super.measureChildren(widthMeasureSpec, heightMeasureSpec);

            int w = getMeasuredWidth();
            int h = getMeasuredHeight();

            Log.i(TAG, "MeasureRect onMeasure(): w=" + w + " h=" + h);

            // Returns early when a measurement was already accepted and the measured size equals
            // what is stored.
            if (mMeasureDone && (w == mScreenInfo.ScreenWidth) && (h == mScreenInfo.ScreenHeight)) {
                return;
            }

            // ScreenInfo is written under the shared lock, the same one getScreenInfo takes.
            mScreeenInfoLocker.lock();
            mScreenInfo.ScreenWidth = w;
            mScreenInfo.ScreenHeight = h;
            mScreenInfo.isReady = true;
            mScreeenInfoLocker.unlock();

            mMeasureDone = true;
            // Posting defers the callbacks until after the measure pass; every pending one is run
            // on each accepted measurement.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mMeasuredCallbacks.size(); i++) {
                        Runnable cb = mMeasuredCallbacks.get(i);
                        cb.run();
                    }

                    // Clearing prevents a callback from running again on a later size change.
                    mMeasuredCallbacks.clear();
                }
            });
        }

        /**
         * Before the first measurement the callback is queued; afterwards it runs at once on the
         * caller's thread.
         */
        public void addCallback(Runnable cb) {
            if (!mMeasureDone) {
                mMeasuredCallbacks.add(cb);
            } else {
                cb.run();
            }
        }
    }
}
