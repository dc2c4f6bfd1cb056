/*
 * Loads a plugin jar, unpacked from the app assets into the app's files directory, with a
 * DexClassLoader, and forwards each player call to the one shared IVMatchSDK instance it creates.
 * The static init must run first: it stores the context, app id and key, builds the plugin paths,
 * loads the plugin and starts the update thread, and loadVMatchSDK and updateVMatchSDK depend on
 * those stored values. Each player object holds only its own views, bundle and report fields and
 * passes them along. When no plugin instance exists, calls do nothing and return false or null,
 * and failures are caught and printed, not rethrown.
 */
package com.misavik.vmatch_player.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.misavik.vmatch_player.sdk.callback.FollowCallBack;
import com.misavik.vmatch_player.sdk.callback.PauseCallBack;
import com.misavik.vmatch_player.sdk.callback.PrevCallBack;
import com.misavik.vmatch_player.sdk.files.FileUtils;
import com.misavik.vmatch_player.sdk.files.IOUtils;
import com.misavik.vmatch_player.sdk.log.CrashHandler;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * VMatch Player
 *
 * 实际功能由动态加载的 VMatchSDK 实现。
 */
public class VMatch_Player implements DontObfuscateInterface{
    static final private String TAG = "VMatch_Player";
    /**
     * VMATCH_SDK_DIR under the files directory holds both the unpacked jar and the build marker
     * directory.
     */
    static final private String VMATCH_SDK_DIR = "VMatchSDK";
    static final private String VMATCH_SDK_DIR_TEMP = "VMatchSDKTemp";


    static public String mStaticDownloadFile = null;

    /**
     * These paths stay null until init builds them, and loadVMatchSDK needs them set: a null path
     * makes its File constructor throw, and it then returns with nothing loaded.
     */
    static public String mStaticLocalSDKFile = null;
    /**
     * Path of a directory whose existence marks that the assets were unpacked for this build; if
     * it is missing, loadVMatchSDK wipes the whole SDK directory and unpacks again.
     */
    static public String mStaticLocalSDKBuildVersion = null;
    static public String mStaticLocalSDKDir = null;
    static public String mStaticLocalSDKDirTemp = null;

    /**
     * The asset archive that holds the plugin, and the jar name expected inside it after
     * unpacking.
     */
    static private String mStaticAssetSDKFile = "VMatchSDK.zip";
    static private String mStaticSDKFile = "VMatchSDK.jar";

    /**
     * Shared by all players; set by init and used by the load, update and parameter methods.
     */
    private static Context mStaticContext = null;
    private static String mStaticAppId = null;
    private static String mStaticAppKey = null;

    private static UpdateSDKThread mStaticUpdateSDKThread = null;

    /**
     * Replaced by each successful load, and every instance method reads it at call time, so after
     * an update existing players use the new instance.
     */
    static public IVMatchSDK mStaticIVMatchSDK= null;

    private Context mContext = null;
    /**
     * Both layers stay null until attachTo and playerattachTo run, and are passed to the plugin as
     * they are.
     */
    private ViewGroup mRootView = null;
    private ViewGroup mPlayerRootView = null;

    private Object mTVTaoBaoBundle = null;

    /**
     * Set after the first follow call that reaches the plugin, so the plugin receives false only
     * on that first call for this player.
     */
    private boolean mIsFollow = false;

    /**
     * Report fields collected by the setters and sent together by actionReported.
     */
    private String mPlayType = null;
    private String mActionType = null;
    private String mIsPlay = null;

    /**
     * 初始化 SDK
     *
     * @param context   MainActivity
     * @param SDKAppID  AppId
     * @param accountType  AppKey
     */
    @NonNull
    static public void init(@NonNull Context context,
                            @NonNull String SDKAppID, @NonNull String accountType) {

        try {
            // Installed on every init call, which replaces any earlier default handler.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
            // The class lock keeps init and updateVMatchSDK from running at the same time, so a
            // reload cannot overlap an initial load.
            synchronized (VMatch_Player.class) {
                mStaticContext = context;
                mStaticAppId = SDKAppID;
                mStaticAppKey = accountType;

                // Paths are built and the plugin loaded only while no instance exists; later init
                // calls only update the stored values and re-run the plugin init.
                if (mStaticIVMatchSDK == null) {
                    // For example, with files dir /data/app/files the jar path becomes
                    // /data/app/files/VMatchSDK/VMatchSDK.jar.
                    mStaticLocalSDKFile = getFilesDir() + File.separator + VMATCH_SDK_DIR
                            + File.separator + mStaticSDKFile;
                    mStaticLocalSDKBuildVersion = getFilesDir() + File.separator + VMATCH_SDK_DIR
                            + File.separator + "30004";
                    mStaticLocalSDKDir =  getFilesDir() + File.separator + VMATCH_SDK_DIR;
                    mStaticLocalSDKDirTemp =  getFilesDir() + File.separator + VMATCH_SDK_DIR_TEMP;

                    loadVMatchSDK(false);
                }

                // Runs on every init, even when the plugin was loaded earlier; if loading failed,
                // this step is skipped.
                if (mStaticIVMatchSDK != null) {
                    mStaticIVMatchSDK.init(context, SDKAppID, accountType);
                }
            }

            // The update thread gets the stored context and is started only while this field is
            // still null.
            if(mStaticUpdateSDKThread == null) {
                mStaticUpdateSDKThread = new UpdateSDKThread(mStaticContext);
                if (mStaticUpdateSDKThread != null) {
                    mStaticUpdateSDKThread.start();
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }


    /**
     * Reloads the plugin into a fresh dex output folder, then re-initialises it with the
     * credentials saved by init, which are null if init never ran.
     */
    static public void updateVMatchSDK(){
        try{
            synchronized (VMatch_Player.class) {
                loadVMatchSDK(true);
                if (mStaticIVMatchSDK != null) {
                    mStaticIVMatchSDK.init(mStaticContext, mStaticAppId, mStaticAppKey);
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when no context has been stored or the lookup throws.
     */
    static public String getFilesDir(){

        String dir = "";

        try{
            if(mStaticContext != null) {
                dir = mStaticContext.getFilesDir().toString();
            }
        }catch(Throwable e){
            e.printStackTrace();
        }

        return dir;
    }

    static public Context getStaticContext(){
        return mStaticContext;
    }

    /**
     * On any failure the previous instance stays in mStaticIVMatchSDK; createNewTempFolderOfDex
     * picks a new timestamped optimisation folder and is set by reloads.
     */
    static public void loadVMatchSDK(boolean createNewTempFolderOfDex){

          try{
              final File localPluginFile = new File(mStaticLocalSDKFile);
              final File localPluginBuildVersion = new File(mStaticLocalSDKBuildVersion);

              // A missing marker makes the whole directory, jar included, be removed, which forces
              // the unpack below.
              if (!localPluginBuildVersion.exists()){
                  IOUtils.deleteFileOrDir(new File(mStaticLocalSDKDir));
              }

              // The marker is created only after a successful unpack; on failure the method
              // returns and the current instance is kept.
              if(!localPluginFile.exists()) {
                  boolean res = FileUtils.unZipFolderFromAsset(mStaticContext, mStaticAssetSDKFile,
                          mStaticLocalSDKDir, true);

                  if (res){
                      localPluginBuildVersion.mkdir();
                  }else{
                      return;
                  }
              }

              // Deleted and recreated on every load, which drops optimised output from earlier
              // loads.
              File dex = new File(getFilesDir() + File.separator + "dex" );
              IOUtils.deleteFileOrDir(dex);

              dex.mkdir();

              // 重新加载时使用新的 dex 优化目录
              DexClassLoader cl = null;
              // A reload gets a subfolder such as dex/<current millis>, so its output folder
              // differs from the one used by the first load.
              if (createNewTempFolderOfDex) {
                  File dexTemp = new File(getFilesDir() + File.separator + "dex" + File.separator + System.currentTimeMillis());
                  dexTemp.mkdir();

                  cl = new DexClassLoader(localPluginFile.getAbsolutePath(),
                          dexTemp.getAbsolutePath(),
                          null, mStaticContext.getClassLoader());

              }else{
                  // The first load writes optimised output straight into the freshly created dex
                  // folder.
                  cl = new DexClassLoader(localPluginFile.getAbsolutePath(),
                          dex.getAbsolutePath(),
                          null, mStaticContext.getClassLoader());
              }

              try {
                  // The class is created through its no-argument constructor; if it is missing or
                  // the cast fails, the exception is printed and mStaticIVMatchSDK keeps its old
                  // value.
                  Class libProviderClazz = cl.loadClass("com.misavik.vmatch_player.sdkImpl.VMatchSDK");
                  mStaticIVMatchSDK = (IVMatchSDK) libProviderClazz.newInstance();
                  Log.i(TAG, "SDK Version:" + mStaticIVMatchSDK.getSDKVersion()
                        + ":" + mStaticIVMatchSDK.getSDKVersionCode() + ":" + mStaticIVMatchSDK.getChannelId());

              } catch (Exception e) {
                  e.printStackTrace();
              }
          }catch(Throwable e){
              e.printStackTrace();
          }
    }

    /**
     * Each player keeps its own context for follow, pause, prev and reporting, while the plugin
     * instance is shared.
     */
    public VMatch_Player(@NonNull Context context) {
        mContext = context;
    }

    /**
     * @param rootView   外置 播放层
     *
     * @return 当前对象，方便链式语法
     */
    @NonNull
    public VMatch_Player attachTo(@NonNull View rootView) {
        try {
            // A view that is not a ViewGroup makes the cast throw, leaving mRootView unchanged.
            mRootView = (ViewGroup) rootView;
        }catch (Throwable e){
            e.printStackTrace();
        }

        return this;
    }

    /**
     * @param rootView   原始播放器播放层
     *
     * @return 当前对象，方便链式语法
     */
    @NonNull
    public VMatch_Player playerattachTo(@NonNull View rootView) {

        try {
            // A failed cast leaves mPlayerRootView unchanged.
            mPlayerRootView = (ViewGroup) rootView;
        }catch (Throwable e){
            e.printStackTrace();
        }

        return this;
    }


    /**
     * Depth-first search in child order that returns the first VideoView found, going into nested
     * groups before later siblings; returns null if root is null or holds none.
     */
    private VideoView findSpinner(ViewGroup root){
        try {
            if (root != null) {
                int childCount = root.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = root.getChildAt(i);
                    if (childAt instanceof VideoView) {
                        return (VideoView) childAt;
                    }

                    if(childAt instanceof ViewGroup){
                        VideoView videoView = findSpinner((ViewGroup)childAt);
                        if(videoView != null){
                            return videoView;
                        }
                    }
                }
            }
        }catch(Throwable e){
            e.printStackTrace();
        }

        return null;
    }


    /**
     * 释放 SDK 的资源
     *
     */
    public void destroyResources() {
        try{
            // Releases resources of the shared instance, which every player uses.
            if (mStaticIVMatchSDK != null) {
                mStaticIVMatchSDK.destroyResources();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * @param cPid
     * @param callBack
     *
     */
    public void follow(@NonNull Long cPid, @NonNull FollowCallBack callBack){
        try {
            if (mStaticIVMatchSDK != null) {
                // The flag passed is its value before this call, so the first call sends false and
                // later calls send true.
                mStaticIVMatchSDK.follow(mContext, mRootView, mPlayerRootView,
                        mTVTaoBaoBundle, mIsFollow, cPid, callBack);
                if (mIsFollow == false) {
                    mIsFollow = true;
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void pause(@NonNull PauseCallBack callBack){
        try {
            if (mStaticIVMatchSDK != null) {
                // The callback is handed to the plugin; when no plugin is loaded it is never
                // called.
                mStaticIVMatchSDK.pause(mContext, mRootView, mPlayerRootView, callBack);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void prev(@NonNull PrevCallBack callBack){
        try {
            if (mStaticIVMatchSDK != null) {
                mStaticIVMatchSDK.prev(mContext, mRootView, mPlayerRootView, callBack);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }


    /**
     * Kept as an opaque object and handed unchanged to the plugin on each follow call.
     */
    public void setTVTaoBaoBundle(Object TVTaoBaoBundle){
        mTVTaoBaoBundle = TVTaoBaoBundle;
    }

    public void setShowNewAd(boolean isNewAd){
        try {
            if (mStaticIVMatchSDK != null) {
                mStaticIVMatchSDK.setShowNewAd(isNewAd);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * @param mediaId
     *
     * @return 当前对象，方便链式语法
     */
    @NonNull
    public VMatch_Player setPid(@NonNull String mediaId) {
        try {
            if (mStaticIVMatchSDK != null) {
                // Forwarded straight to the plugin rather than stored, so nothing is kept when no
                // plugin is loaded.
                mStaticIVMatchSDK.setPid(mediaId);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return this;
    }

    /**
     * @param CPid
     *
     * @return 当前对象，方便链式语法
     */
    @NonNull
    public VMatch_Player setCPid(@NonNull String CPid) {
        try {
            if (mStaticIVMatchSDK != null) {
                mStaticIVMatchSDK.setCPid(CPid);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return this;
    }

    /**
     *
     * VMatch 相关数据上传
     *
     * @param PlayType  接口类型 字符串
     *
     * @return 当前对象，方便链式语法
     */
    public VMatch_Player setPlayType(@NonNull  String PlayType){
        // Only stored; nothing is sent until actionReported.
        mPlayType = PlayType;
        return this;
    }

    /**
     *
     * VMatch 相关数据上传
     *
     * @param ActionType  接口类型 字符串
     *
     * @return 当前对象，方便链式语法
     */
    public VMatch_Player setActionType(@NonNull String ActionType){
        mActionType = ActionType;
        return this;
    }

    /**
     *
     * VMatch 相关数据上传
     *
     * @param IsPlay
     *
     * @return 当前对象，方便链式语法
     */
    public VMatch_Player setIsNewPlay(@NonNull String IsPlay){
        mIsPlay = IsPlay;
        return this;
    }

    /**
     *
     * VMatch 相关数据上传
     *
     */
    public void actionReported() {
        try {
            if (mStaticIVMatchSDK != null) {
                // Any of the three fields whose setter was never called is sent as null.
                mStaticIVMatchSDK.actionReported(mContext, mPlayType,
                        mActionType, mIsPlay);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public boolean isShowingAd(){
        try {
            if (mStaticIVMatchSDK != null) {
                // Returns false both when no ad is showing and when no plugin is loaded.
                return mStaticIVMatchSDK.isShowingAd();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }

    public void resizeAd(){
        try {
            if (mStaticIVMatchSDK != null) {
                mStaticIVMatchSDK.resizeAd();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        try {
            if (mStaticIVMatchSDK != null) {
                // The result says whether the plugin consumed the key; false lets the caller
                // handle it.
                return mStaticIVMatchSDK.onKeyDown(keyCode, event);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        return false;
    }

    static public JsonObject getSDKUpatdeParams(int cmd){
        try {
            if (mStaticIVMatchSDK != null) {
                // Static so it works without a player; returns null before a plugin is loaded or
                // when the call throws.
                return mStaticIVMatchSDK.getSDKUpatdeParams(mStaticContext, cmd);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        return null;
    }

    static public JsonObject getCrashReportParams(int code, String reportMsg){
        try {
            if (mStaticIVMatchSDK != null) {
                // Returns null before a plugin is loaded or when the call throws.
                return mStaticIVMatchSDK.getCrashReportParams(mStaticContext, code, reportMsg);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * @param newConfig   系统配置
     *
     */
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (mStaticIVMatchSDK != null) {
                // Forwarded only when a plugin is loaded.
                mStaticIVMatchSDK.onConfigurationChanged(newConfig);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
