/*
 * Keeps a static list of package names, stored as JSON under installedPackageList in the
 * DistributionApp preferences, which both app filters consult.
 */
package com.cydara.model.ad;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/**
 * 已安装列表
 */
public class InstalledListManager {

    private static JSONArray installedPackages;

    public static void load(Context context){
        installedPackages = JSON.parseArray(context.getSharedPreferences("DistributionApp", context.MODE_PRIVATE).getString("installedPackageList",null));
    }
    /**
     * Returns false until load or addInstalled has filled the list; names must match exactly.
     */
    public static boolean isInstalled(String packageName){
        boolean installed = false;
        if(installedPackages != null){
            for(int i=0;i< installedPackages.size();i++){
                if((installedPackages.getString(i)).equals(packageName))
                    return true;
            }
        }
        return installed;
    }

    /**
     * Loads lazily, creates an empty array when nothing is stored, then appends and rewrites the
     * whole list; adding a name twice stores it twice.
     */
    public static void addInstalled(Context context,String packageName){
        if(installedPackages == null)
            load(context);
        if(installedPackages == null)
            installedPackages = new JSONArray();
        installedPackages.add(packageName);
        context.getSharedPreferences("DistributionApp", context.MODE_PRIVATE).edit().putString("installedPackageList",installedPackages.toJSONString()).commit();
    }

}
