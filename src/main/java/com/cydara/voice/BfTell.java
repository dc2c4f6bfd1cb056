package com.cydara.voice;

import android.app.Application;
import android.util.Log;

import com.bftv.fui.constantplugin.bean.InterceptorNet;
import com.bftv.fui.tell.Tell;
import com.bftv.fui.tell.TellManager;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BfTell {
    //注册应用指令
    public static void registerAppOrder(Application application, ConcurrentHashMap<String, String> tagList) {
        Log.e("bftv", "registerAppOrder");
        Tell tell = new Tell();
        tell.b(tagList);
        tell.a = application.getPackageName();
        tell.d =4;////模式四
        TellManager.a().a(application, tell);
    }

    /**
     * 语音指令注册拦截器
     *
     * @param application Application
     * @param interceptors 语音指令集
     * @param pkgName 包名
     */
    public static void registerInterceptors(Application application,List<InterceptorNet> interceptors , String pkgName ){
        TellManager.a().a(application,pkgName,interceptors);
    }

    //注册view指令
    public static void registerViewOrder(Application application, ConcurrentHashMap<String, String> tagList,String viewTag) {
        Log.e("bftv", "registerViewOrder");
        Tell tell = new Tell();
        tell.a(tagList);
        tell.a = application.getPackageName();
        tell.b = viewTag;
        tell.d = 34;////模式34
        TellManager.a().a(application, tell);
    }
}
