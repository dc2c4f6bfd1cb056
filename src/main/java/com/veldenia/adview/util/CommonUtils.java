/*
 * Static helpers for the ad module. They read system properties by reflection, delete directory
 * trees, extract zip archives, read the eth0 MAC address as text or as a number, and launch pages
 * or installed apps through the ProxyEngine context. Several methods log failures and return a
 * fallback such as an empty string, zero or false instead of throwing. unzip relies on deleteDir
 * to clear a failed extraction, getMacValue parses the output of getMacAddress, and startApp hands
 * off to openPage when a url is given.
 */
package com.veldenia.adview.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.veldenia.ProxyEngine;
import com.veldenia.base.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CommonUtils {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 获取系统属性信息
     */
    public static String getSystemProperty(String propName, String defaultValue) {
        String line;
        try {
            // SystemProperties is not part of the public SDK, so the class is loaded by name and
            // its get(key, default) is invoked reflectively.
            Class<?> clzz = Class.forName("android.os.SystemProperties");
            Method mh = clzz.getMethod("get", String.class, String.class);
            line = (String) mh.invoke(new Object(), propName, defaultValue);
        } catch (Exception e) {
            LogUtil.error("Utils", e);
            // On any reflection failure the result is an empty string, not defaultValue.
            line = "";
        }
        return line.trim();
    }

    /**
     * 删除文件夹
     */
    public static void deleteDir(String path) {
        try {
            File dir = new File(path);
            if (dir.exists()) {
                if (dir.isFile()) {
                    dir.delete();
                } else {
                    // Each child is deleted first, because a directory can only be removed once it
                    // is empty.
                    File[] files = dir.listFiles();
                    for (File f : files) {
                        deleteDir(f.getAbsolutePath());
                    }
                    dir.delete();
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so a partial delete leaves the remaining files in
            // place.
            LogUtil.debug("Utils", "delDir error:" + e.getMessage());

        }
    }


    /**
     * 启动第三方应用
     */
    public static void startApp(String pkgName, String url, String title) {
        // A non-empty url takes priority over pkgName: the page is opened and the app is not
        // launched.
        if (!TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(title)) {
                // An empty title becomes "#" before it is passed to openPage.
                title = "#";
            }
            openPage(url, title);
            return;
        }

        try {
            // Without a ProxyEngine context nothing is launched.
            if (ProxyEngine.getContext() != null) {
                Intent intent = ProxyEngine.getContext().getPackageManager().getLaunchIntentForPackage(pkgName);
                ProxyEngine.getContext().startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception from the package lookup or startActivity is logged and dropped.
            LogUtil.debug("Utils", "startApp fail " + e.getMessage());
        }
    }

    //解压缩
    public static boolean unzip(File zipFile, String descDir) {
        // Becomes true only if every entry is handled without an exception, and it then decides
        // between deleting descDir and deleting the archive.
        boolean flag = false;
        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            // Every entry's canonical output path must start with this prefix, which keeps writes
            // inside descDir.
            String basePrefix = pathFile.getCanonicalPath();
            // A separator is appended when descDir ends with one, so for "/data/ad/" a sibling
            // path such as "/data/ad2/x" fails the prefix test.
            if ((descDir.endsWith("/") || descDir.endsWith(File.separator))
                    && !basePrefix.endsWith(File.separator)) {
                basePrefix = basePrefix + File.separator;
            }
            for (Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String zipEntryName = entry.getName();

                    // descDir and the entry name are joined by plain concatenation, e.g.
                    // "/data/ad/" plus "img/a.png" gives "/data/ad/img/a.png".
                    String outPath = (descDir + zipEntryName).replace("/", File.separator);
                    // An entry whose resolved path leaves the target, such as "../x", is skipped
                    // without failing the whole archive.
                    if (!new File(outPath).getCanonicalPath().startsWith(basePrefix)) {
                        LogUtil.debug("Utils", "skip zip entry outside target dir: " + zipEntryName);
                        continue;
                    }
                    in = zip.getInputStream(entry);
                    //判断路径是否存在,不存在则创建文件路径
                    File file = new File(outPath.substring(0, outPath.lastIndexOf(File.separator)));
                    // Parent directories are created here because an archive need not list
                    // directory entries before the files inside them.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    //判断文件全路径是否为文件夹,如果是上面已经创建,不需要解压
                    if (new File(outPath).isDirectory()) {
                        continue;
                    }
                    out = new FileOutputStream(outPath);
                    byte[] buf1 = new byte[2048];
                    int len;
                    // Copies in 2048-byte chunks until read returns a value of zero or less.
                    while ((len = in.read(buf1)) > 0) {
                        out.write(buf1, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any per-entry error is rethrown as an IOException, which ends the loop and
                    // leaves flag false.
                    throw new IOException(e);
                } finally {
                    // Streams are closed for each entry, including skipped directory entries whose
                    // stream was already opened.
                    try {
                        if (in != null)
                            in.close();
                        if (out != null)
                            out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            flag = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // On failure all of descDir is deleted, including files that were there before the call;
        // on success the source archive is deleted.
        if (!flag) {  //压缩包解压失败
            deleteDir(descDir);
        } else {
            //压缩包解压完成,删除源压缩文件
            LogUtil.debug("Utils", " zipDecompressing success delete zipFile ");
            zipFile.delete();
        }
        LogUtil.debug("Utils", " zipDecompressing status : " + flag);
        return flag;
    }

    /**
     * 获取Mac地址
     */
    public static long getMacValue(Context context) {
        long mac = 0;
        try {
            // Dashes are stripped and the hex digits are parsed in base 16, e.g.
            // "00-1A-2B-3C-4D-5E" gives 0x001A2B3C4D5E = 112394521950; any parse error, such as an
            // empty string, leaves the result at zero.
            mac = Long.valueOf(getMacAddress(context).replaceAll("-", ""), 16);
        } catch (Exception e) {
            LogUtil.error("Utils", e);
        }
        return mac;
    }

    /**
     * 获取字符串Mac地址
     */
    public static String getMacAddress(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = manager.getActiveNetworkInfo();
        // Whatever the active network state, the address is read from eth0.
        if (netWorkInfo == null || !netWorkInfo.isAvailable()) {
            return getMacByInterface("eth0");
        } else {
            return getMacByInterface("eth0");
        }
    }

    @TargetApi(9)
    private static String getMacByInterface(String interfaceName) {
        StringBuilder macAddress = new StringBuilder();
        try {
            NetworkInterface iF = NetworkInterface.getByName(interfaceName);
            byte[] addr = iF.getHardwareAddress();
            // If the interface or its address is missing, the exception is logged and whatever has
            // been built so far, often an empty string, is returned.
            for (int i = 0; i < addr.length; i++) {
                // %02X formats a byte as unsigned, so -1 prints as "FF"; bytes are joined by
                // dashes, e.g. "00-1A".
                macAddress.append(String.format("%02X", addr[i]));
                if (i != (addr.length - 1)) {
                    macAddress.append("-");
                }
            }
        } catch (Exception e) {
            LogUtil.error("Utils", "getEthMacAddress error " + e.getMessage());
        }
        return macAddress.toString();
    }


    /**
     * 获取智及卡ID
     */
    public static String getSmartCardId() {
        String smarTcardId = CommonUtils.getSystemProperty("persist.sys.mmcp.smarcardid", "");
        // An empty or missing property, including a failed property read, falls back to a fixed
        // literal id.
        if (TextUtils.isEmpty(smarTcardId)) {
            smarTcardId = "123456";
        }
        return smarTcardId;
    }

    public static String getDefaultValue() {
        return "0";
    }

    /**
     * 打开页面
     */
    public static void openPage(String url, String title) {
        // When ProxyEngine has no context the call does nothing; otherwise PageLauncher opens url
        // with title.
        if (ProxyEngine.getContext() != null) {
            PageLauncher.openPage(ProxyEngine.getContext(), url, title);
        }
    }

    /**
     * 检查应用是否安装
     */
    public static boolean isAppInstalled(String packName) {
        boolean flag = false;
        if (ProxyEngine.getContext() != null) {
            // Package names are compared case-insensitively against every installed package, and
            // the result is false when no context is available.
            List<PackageInfo> listpg = ProxyEngine.getContext().getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < listpg.size(); i++) {
                if (listpg.get(i).packageName.equalsIgnoreCase(packName)) {
                    flag = true;
                }
            }
        }
        return flag;
    }
}
