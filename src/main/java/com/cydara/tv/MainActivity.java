/*
 * Drives a full-screen live TV player. Creation builds the overlay views and shared controllers,
 * then waits for three load signals (the start ad showing, the parser loading, the channel data
 * loading) before picking the first channel. The ChannelController and SourceController call back
 * through the listener methods to load sources and resolve a play url. That url reaches the UI
 * handler as MSG_FROM_PARSER, where setVideoSrc picks a player and starts it. Player errors and
 * buffering come back through the same handler and lead to the next source or a re-parse. Keys,
 * taps, voice orders and order broadcasts are routed by the controller's focus id to one current
 * overlay view at a time.
 */
package com.cydara.tv;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.DrawableUtil;
import cn.seldanix.live_utils.HandlerUtil;
import cn.seldanix.live_utils.SeldanixLetvTime;
import cn.seldanix.live_utils.SendWarnUtil;
import cn.seldanix.process_utils.NetConnectionHelper;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bftv.fui.thirdparty.InterceptionData;
import com.bftv.fui.thirdparty.VoiceFeedback;
import com.veldenia.adview.callback.ViewVisibleListener;
import com.cydara.controller.ChannelController;
import com.cydara.controller.SourceController;
import com.cydara.model.DataManager;
import com.cydara.model.HeartBeat;
import com.cydara.model.ManagerLoadCallback;
import com.cydara.model.ParseManager;
import com.cydara.model.PatchManager;
import com.cydara.model.PermissionManager;
import com.cydara.model.ad.AdLog;
import com.cydara.model.ad.ExitAdManager;
import com.cydara.model.ad.JDPLiveAdControl;
import com.cydara.model.ad.StartAdManager;
import com.cydara.model.ad.StartUpAdManager;
import com.cydara.model.bean.ChannelList;
import com.cydara.model.bean.ChannelTab;
import com.cydara.util.Utils;
import com.cydara.util.WarnLog;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;
import com.cydara.view.BufferPromptView;
import com.cydara.view.ChannelInfoView;
import com.cydara.view.ChidSelectView;
import com.cydara.view.DebugView;
import com.cydara.view.LocationErrorView;
import com.cydara.view.MyToast;
import com.cydara.view.PatchPromptView;
import com.cydara.view.PlayStatePromptView;
import com.cydara.view.SeldanixView;
import com.cydara.view.RestartView;
import com.cydara.view.SetOperatorView;
import com.cydara.view.StartLoadingView;
import com.cydara.view.UpdateView;
import com.cydara.view.ad.Ad;
import com.cydara.view.ad.AdFactory;
import com.cydara.view.ad.ShieldAd;
import com.cydara.view.ad.StartAd;
import com.cydara.view.channellist.ChannelsView;
import com.cydara.view.menu.MenuView;
import com.cydara.view.playback.PlayBackPromptView;
import com.cydara.view.timeshift.TimeShiftPromptView;
import com.cydara.view.widget.LivePlayer;
import com.cydara.voice.BfTell;
import com.cydara.voice.VoiceAdapter;
import com.cydara.voice.VoiceController;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as both the channel listener (doChannelChangeImp, doPlaybackImp, onFocusStateChange) and
 * the source listener (onSourceChange, onParsing, doPlayImp, onTeError). Both listeners are
 * attached in onStart and detached in onStop, so no controller callback reaches a stopped
 * activity. The patch receiver lives from onCreate until release, and the order receiver from
 * onResume until onPause.
 */
public class MainActivity extends AppCompatActivity implements ChannelController.ChannelListener, SourceController.SourceListener {
    private static final String TAG = "MainActivity";

    /**
     * Handler message codes, all dispatched on msg.what in _UIHandler. The later ones are offsets
     * from MSG_RegisterNetStatus, so MSG_HideChannelsView is 3 and MSG_SHOW_PATCH_PROMPT is 2 + 13
     * = 15. A new code must not reuse any of these values.
     */
    public static final int MSG_HideChannelInfoView = 1;
    private static final int MSG_RegisterNetStatus = 2;
    public static final int MSG_HideChannelsView = MSG_RegisterNetStatus + 1;
    public static final int MSG_RefreshChannelList = MSG_RegisterNetStatus + 2;
    public static final int MSG_RefreshEpgList = MSG_RegisterNetStatus + 3;
    public static final int MSG_ShowBufferPromptView = MSG_RegisterNetStatus + 4;
    public static final int MSG_HideTimeShiftPromptView = MSG_RegisterNetStatus + 6;
    public static final int MSG_DoTimeShift = MSG_RegisterNetStatus + 7;
    public static final int MSG_HidePlayBackPromptView = MSG_RegisterNetStatus + 8;
    public static final int MSG_DoSeek = MSG_RegisterNetStatus + 9;
    public static final int MSG_ShowNetPrompt = MSG_RegisterNetStatus + 10;
    public static final int MSG_PlayNextSource = MSG_RegisterNetStatus + 11;
    public static final int MSG_FROM_PARSER = MSG_RegisterNetStatus + 12;
    public static final int MSG_SHOW_PATCH_PROMPT = MSG_RegisterNetStatus + 13;

    /**
     * Order names carried in the "order" extra of the action.METV_Order broadcast;
     * OrderBroadcastReceiver switches on these exact strings, and the first two are also values in
     * the voice order map, so renaming one changes both paths.
     */
    public static final String ORDER_PLAY_PRE_CHANNEL = "playPreChannel";
    public static final String ORDER_PLAY_NEXT_CHANNEL = "playNextChannel";
    public static final String ORDER_CHANGE_SOURCE = "changeSource";
    public static final String ORDER_SELECT_LOW_SOURCE = "selectLowSource";
    public static final String ORDER_SELECT_HIGH_SOURCE = "selectHighSource";

    /**
     * Static, so it survives the activity being destroyed and recreated inside the same process;
     * loadWhenFirstCreate clears it on first use, which limits the ad manager refresh to once per
     * process.
     */
    private static boolean _FirstCreate = true;

    /**
     * Counts load signals toward onLoaded's threshold of 3 and goes back to 0 when the threshold
     * is reached.
     */
    private int _LoadCount;
    private PatchManager _PatchManager;
    /**
     * Read from manifest meta-data in onCreate. When false, initData loads patches, release ends
     * the process, and backToHomepage shows an exit ad unless METV.isToC() holds.
     */
    private boolean _IsAar = true;
    /**
     * Screen width divided by 1280, set in onCreate; sizes drawn in code are multiplied by it, so
     * 32 px text becomes 48 px on a 1920-pixel-wide screen.
     */
    private float _SizeRatio = 1;
    /**
     * Maps a channel code to the source index last chosen in live state; doChannelChangeImp passes
     * it to loadSources so the channel reopens on that source, and passes -1 when the channel has
     * no entry.
     */
    private HashMap<String, Integer> _DefaultSourceMap = new HashMap<>();
    /**
     * Set only when the third load signal arrives with both parser and data loaded;
     * OrderBroadcastReceiver and the focus-based key handling ignore input until then.
     */
    private boolean _loaded;
    private ChannelController _ChannelController;
    private SourceController _SourceController;
    private BufferPromptView _BufferPromptView;
    /**
     * Lets the low-resolution hint in onRenderingStart appear at most once per activity instance.
     */
    private boolean _ShowToast = true;

    private StartLoadingView _StartLoadingView;

    /**
     * True from the first rendered frame until the next onParsing; it gates reload, play/pause on
     * enter and the live ad page.
     */
    private boolean _RenderStarted;
    /**
     * Time at which the live ad became visible, or 0 while none is showing; onHide reports the
     * difference and resets it.
     */
    private long liveAdShowTime;

    /**
     * Plays the channel named by the intent's "code" extra and tells whether playback was started.
     * With a "programIndex" extra it plays that programme, dateIndex defaulting to 0, and reports
     * true without asking the controller. Otherwise it returns the result of playByCode. A null
     * intent, a missing code or data not yet loaded give false, which makes onStart fall back to
     * backToLive.
     */
    private boolean playByIntent(Intent intent) {
        boolean played = false;
        if (intent != null) {
            String code = intent.getStringExtra("code");
            if (code != null) {
                if (getDataManager().isLoaded()) {
                    if (intent.hasExtra("programIndex")) {
                        int programIndex = intent.getIntExtra("programIndex", 0);
                        int dateIndex = intent.getIntExtra("dateIndex", 0);
                        getChannelController().playProgramByCode(code, programIndex, dateIndex);
                        played = true;
                    } else {
                        played = getChannelController().playByCode(code);
                    }
                } else if (!getDataManager().isLoaded() && !getDataManager().isLoading()) {
                }
            }
        }
        return played;
    }

    /**
     * Starts the player on a resolved url. The call is skipped while there is no current source,
     * while the network is down, or while an update dialog with a button is showing.
     */
    private void setVideoSrc(String url, Map<String, String> params) {
        if (getSourceController().getCurrentSource() == null || !isConnected()
                || (getUpdateView() != null && getUpdateView().hasButton())) {
            return;
        }
        // A new url makes earlier buffering irrelevant, so a pending buffer prompt is cancelled
        // and a visible one hidden before the player restarts.
        getUIHandler().removeMessages(MSG_ShowBufferPromptView);
        getBufferPromptView().hide();
        try {
            String location = getChannelController().getCurrentChannel().getString("location");
            _LivePlayer.setLunbo(location != null && location.contains("轮播"));
            int playerType = choosePlayer(url);
            // _StartPosition is non-zero only in playback state, where reload and onSourceChange
            // keep the last position so a new source resumes there; live and time shift always
            // start at 0.
            _LivePlayer.setVideoSrc(url, _StartPosition, params, playerType);
            getDebugView().setPlayerName(_LivePlayer.getPlayerName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recovers a stalled source. Before the first frame, or within 30 minutes (1,800,000 ms) of
     * the last re-parse, it moves to the next source instead. Otherwise it records the time and
     * re-parses the same source. Example: a re-parse at minute 0 followed by a stall at minute 10
     * switches sources, while a stall at minute 31 re-parses. onSourceChange clears
     * _PreReloadTime, so the first stall on a newly chosen source can re-parse once frames have
     * rendered.
     */
    public void reload() {
        Log.d(TAG, "reload");
        long now = System.currentTimeMillis();
        if (!isRenderStarted() || now - _PreReloadTime < 30 * 60 * 1000) {
            getSourceController().nextSource(false);
            return;
        }
        // Closes the lag record opened when the buffer prompt appeared, before the source
        // restarts.
        _LivePlayer.stopBufferTimer();
        if (getBufferPromptView().isShowing()) {
            WarnLog.onSourceLagOver();
        }
        _PreReloadTime = now;
        int lastPosition = _LivePlayer.getCurrentPosition();
        // In playback (live state 2) the current position is kept for the re-parsed source unless
        // it reads 0, in which case the earlier start position stays; every other state restarts
        // at 0.
        if (getSourceController().getLiveState() == 2) {
            if (lastPosition != 0)
                _StartPosition = lastPosition;
        } else
            _StartPosition = 0;
        getSourceController().reparseCurrent();
    }

    /**
     * Called from onSourceChange. It fills the debug view with the channel number, the 1-based
     * source number, play url, source id and type; sourceIndex 0 shows as source 1. It then closes
     * any open lag record and logs the source change with whether the user caused it.
     */
    private void initWarnLog(int sourceIndex, boolean isUser) {
        try {
            JSONObject source = getSourceController().getCurrentSource();
            String playUrl = source.getString("playUrl");
            String srcid = source.getString("source");
            String type = source.getString("type");
            int tabIndex = getChannelController().getTabIndex();
            int channelIndex = getChannelController().getChannelIndex();
            JSONObject channel = getDataManager().getChannelManager().getChannel(tabIndex, channelIndex);
            String chid = null;
            if (channel != null) {
                chid = channel.getIntValue("chid") + "";
            }
            getDebugView().setChannelInfo(chid, sourceIndex + 1, playUrl, srcid, type);
            _LivePlayer.stopBufferTimer();
            if (getBufferPromptView().isShowing()) {
                WarnLog.onSourceLagOver();
            }
            WarnLog.onSourceChange(isUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 根据源的类型选择播放器
    private int choosePlayer(String url) {
        // Returns 1, 2 or 3 for LivePlayer.setVideoSrc. The checks run in order: a source type
        // containing "cntv" always gives 3, then one market code sends rtsp urls to 2, and after
        // that the decode setting decides.
        Settings settings = Settings.getInstance(getApplicationContext());
        JSONObject src = getSourceController().getCurrentSource();
        String type = src.getString("type");
        if (type.contains("cntv")) {
            return 3;
        }

        int marketCode = CurrentAppVersion.getMarketCode2(this);
        if (marketCode == 547) {
            if (url.startsWith("rtsp")) {
                return 2;
            }
        }

        // Example with decode type 1 on a live source whose type has priority 0 in the source
        // priorities: the priority branch gives 2. Priority 1 gives 1. Any other non-zero priority
        // except 2 gives 1 only when hardwareDecode is true. A type with no priority falls back to
        // 1 with hardwareDecode and to 2 without it.
        int playerType = 1;
        switch (settings.getDecodeType()) {
            case 1:
                boolean hardwareDecode;
                // hardwareDecode is false for these three market codes and true for every other.
                hardwareDecode = marketCode != 530 && marketCode != 543 && marketCode != 544;

                boolean isPlayback = getSourceController().getLiveState() == 2;
                String brand = Utils.getSystemProperty("ro.product.brand");
                // For this market code, any brand other than rockchip keeps playerType 1 and skips
                // both the playback and the priority rules.
                if (CurrentAppVersion.getMarketCode2(MainActivity.this) == 537 && !(brand.equals("rockchip")))
                    break;

                // In playback only the brand matters: Allwinner gives 2, and any other brand keeps
                // 1.
                if (isPlayback) {
                    if (brand.equals("Allwinner"))
                        playerType = 2;
                    else if (brand.equals("rockchip"))
                        playerType = 1;
                    break;
                }

                // 根据源类型选择播放器
                if (getDataManager().getChannelManager().getSourcePriorities() != null && getDataManager().getChannelManager().getSourcePriorities().containsKey(type)) {
                    int priority = getDataManager().getChannelManager().getSourcePriorities().getIntValue(type);
                    if (priority == 1)
                        playerType = 1;
                    else if (priority != 0 && priority != 2 && hardwareDecode)
                        playerType = 1;
                    else
                        playerType = 2;
                    break;
                }
                playerType = hardwareDecode ? 1 : 2;
                break;
            // Decode type 3 forces 2; any value other than 1 or 3 gives 1.
            case 3:
                playerType = 2;
                break;

            default:
                playerType = 1;
                break;
        }
        return playerType;
    }

    /**
     * Leaves time shift or playback by setting live state 0, then asks the channel controller to
     * replay the current channel.
     */
    public void backToLive() {
        getSourceController().setLiveState(0);
        getChannelController().playCurrent();
    }

    /**
     * Voice hooks: onStart registers spoken phrases mapped to order strings, and
     * onVoiceInterception acts on the order that comes back.
     */
    class AppVoiceAdapter implements VoiceAdapter {
        @Override
        public void onStart() {
            // Several phrasings map to the same order. Each channel tab's name is added with the
            // value "channelTab:<index>", so saying a tab name opens that tab.
            ConcurrentHashMap<String, String> orders = new ConcurrentHashMap<>();
            orders.put("上一台", ORDER_PLAY_PRE_CHANNEL);
            orders.put("上一个", ORDER_PLAY_PRE_CHANNEL);
            orders.put("上一频道", ORDER_PLAY_PRE_CHANNEL);
            orders.put("上一个频道", ORDER_PLAY_PRE_CHANNEL);
            orders.put("下一台", ORDER_PLAY_NEXT_CHANNEL);
            orders.put("下一个", ORDER_PLAY_NEXT_CHANNEL);
            orders.put("下一频道", ORDER_PLAY_NEXT_CHANNEL);
            orders.put("下一个频道", ORDER_PLAY_NEXT_CHANNEL);
            orders.put("切台", ORDER_PLAY_NEXT_CHANNEL);
            orders.put("换台", ORDER_PLAY_NEXT_CHANNEL);
            orders.put("调台", ORDER_PLAY_NEXT_CHANNEL);
            orders.put("打开频道列表", "openChannelList");
            orders.put("频道列表", "openChannelList");
            orders.put("显示频道列表", "openChannelList");

            ArrayList<ChannelTab> tabs = getDataManager().getChannelManager().getTabs();

            // A null tab list registers only the fixed phrases.
            for (int i = 0; i < (tabs == null ? 0 : tabs.size()); i++) {
                orders.put(tabs.get(i).getTagName(), "channelTab:" + i);
            }
            BfTell.registerAppOrder(getApplication(), orders);
        }

        @Override
        public void onStop() {
        }

        @Override
        public VoiceFeedback onVoiceInterception(InterceptionData data) {
            // Only f == 4 leads to any action; the 2, 32 and 8 branches only log, and null is
            // returned in every case.
            if (data.f == 4) {
                Log.e(TAG, "应用指令词");
                // Previous and next channel go through the action.METV_Order broadcast instead of
                // a direct call. They therefore take the same path as outside orders, including
                // the receiver's loaded check and its registration only between onResume and
                // onPause.
                if (data.j.equals(ORDER_PLAY_PRE_CHANNEL)) {// 上一台
                    Log.e(TAG, "上一台");
                    Intent intent = new Intent();
                    intent.setAction("action.METV_Order");
                    intent.putExtra("order", ORDER_PLAY_PRE_CHANNEL);
                    sendBroadcast(intent);
                } else if (data.j.equals(ORDER_PLAY_NEXT_CHANNEL)) {//下一台
                    Log.e(TAG, "下一台");
                    Intent intent = new Intent();
                    intent.setAction("action.METV_Order");
                    intent.putExtra("order", ORDER_PLAY_NEXT_CHANNEL);
                    sendBroadcast(intent);
                } else if (data.j.equals("openChannelList")) {// 打开频道列表
                    // View work is posted to _UIHandler, which belongs to the activity's main
                    // looper, so it runs there whatever thread delivers this callback.
                    _UIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showChannelsView();
                            getChannelController().setFocusId(1);
                        }
                    });
                } else if (data.j.startsWith("channelTab:")) {// 打开某个频道tab
                    // Parses the tab index back out of the "channelTab:<index>" value built in
                    // onStart.
                    final int tabIndex = Integer.parseInt(data.j.split(":")[1]);
                    _UIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike showChannelsView, this replaces the current view only when
                            // the channel list is not already open. It opens the given tab at
                            // position 0 and schedules no hide message.
                            if (!_ChannelsView.isShowing()) {
                                clearCurrentSeldanixView();
                                _CurrentSeldanixView = _ChannelsView;
                            }
                            _ChannelsView.show(tabIndex, 0);
                            getChannelController().setFocusId(1);
                        }
                    });
                }
            } else if (data.f == 2) {
                Log.e(TAG, "界面指令词");
            } else if (data.f == 32) {
                Log.e(TAG, "提示指令词");
            } else if (data.f == 8) {
                Log.e(TAG, "系统指令词");
                if (data.l == 512) {
                    Log.e(TAG, "命中下一页");
                } else if (data.l == 64) {
                    Log.e(TAG, "命中播放第" + data.c);
                }
            }

            return null;
        }

    }

    /**
     * Toast showing one centred line on a rounded translucent box. Sizes scale with _SizeRatio, so
     * a 1280-wide screen gets 32 px text in a 56 px box with 28 px corners.
     */
    class CenterToast extends Toast {
        private TextView messageView;

        public CenterToast(Context context) {
            super(context);
            messageView = new TextView(context);
            messageView.setGravity(Gravity.CENTER);
            messageView.setSingleLine(true);
            messageView.setTextColor(Color.WHITE);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f * _SizeRatio);
            messageView.setBackground(DrawableUtil.createCornerDrawable((int) (28f * _SizeRatio), 0xaa000000));
            messageView.setPadding(20, 0, 20, 0);
            LinearLayout layout = new LinearLayout(context);
            // The TextView is added to the LinearLayout before its layout params are read, because
            // addView supplies default params; before that, getLayoutParams would return null.
            layout.addView(messageView);
            setView(layout);
            ViewGroup.LayoutParams params = messageView.getLayoutParams();
            params.height = (int) (56f * _SizeRatio);
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            messageView.setLayoutParams(params);
            setGravity(Gravity.CENTER,0,0);
        }

        /**
         * Overridden because a Toast given its own view through setView has no message view of the
         * platform's, so text must go to messageView.
         */
        @Override
        public void setText(CharSequence s) {
            messageView.setText(s);
        }

        @Override
        public void setText(int resId) {
            messageView.setText(resId);
        }
    }

    /**
     * Handles action.METV_Order broadcasts from the voice adapter or other senders. Orders are
     * dropped while no order is given or loading has not finished.
     */
    public class OrderBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.METV_Order")) {
                String order = intent.getStringExtra("order");
                if (order == null || !isLoaded())
                    return;

                switch (order) {
                    case ORDER_PLAY_PRE_CHANNEL:
                        getChannelController().playPrevious(true);
                        break;
                    case ORDER_PLAY_NEXT_CHANNEL:
                        getChannelController().playNext(true);
                        break;
                    case ORDER_CHANGE_SOURCE:
                        // sourceIndex is 1-based, and 0 or a missing extra means the next source.
                        // An extra of 3 plays index 2, keeping time shift when the live state is
                        // 1.
                        int sourceIndex = intent.getIntExtra("sourceIndex", 0);
                        if (sourceIndex == 0) {
                            getSourceController().nextSource(true);
                        } else {
                            getSourceController().playSource(sourceIndex - 1, getSourceController().getLiveState() == 1, true);
                        }
                        break;
                    case ORDER_SELECT_LOW_SOURCE:
                        getSourceController().switchToNonXdSource();
                        break;
                    case ORDER_SELECT_HIGH_SOURCE:
                        getSourceController().switchToXdSource();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the patch result actions. A restart request shows RestartView only when the patch
     * manager reports a restart is needed. A load notice cancels the pending patch prompt and
     * hides one already on screen.
     */
    class TinkerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.APP_NEED_RESTART")) {
                Log.d(TAG, "onReceive tinker result.");
                if (_PatchManager != null && _PatchManager.needsRestart()) {
                    // Showing a dialog fragment can throw once the activity's state has been
                    // saved, so the failure is caught and only printed.
                    try {
                        new RestartView().show(getSupportFragmentManager(), "RestartView");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent.getAction().equals("action.TINKER_LOADED")) {
                _UIHandler.removeMessages(MSG_SHOW_PATCH_PROMPT);
                if (_PatchPromptView != null) {
                    _PatchPromptView.hidePrompt();
                }
            }
        }
    }

    /**
     * On API 23 and later, requests all three entries of allPermissions at once, with request code
     * 1, if any one is not granted. Older versions skip the check.
     */
    public void applyPermission() {
        if (Build.VERSION.SDK_INT >= 23) {// 获取危险权限
            boolean needApplyPermission = false;
            for (int i = 0; i < allPermissions.length; i++) {
                int check = ContextCompat.checkSelfPermission(getApplicationContext(), allPermissions[i]);
                if (check != PackageManager.PERMISSION_GRANTED) {
                    needApplyPermission = true;
                }
            }
            if (needApplyPermission) {
                ActivityCompat.requestPermissions(this, allPermissions, 1);
            }
        }
    }

    String[] allPermissions = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

            }
        }
    }

    /**
     * The order of setup matters. The start time is taken first, so the startup report covers the
     * whole launch. The content view is set before the width is read and _SizeRatio is derived
     * from it. The patch receiver is registered before initActivity can start a patch load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyPermission();
        // Milliseconds from the monotonic nanoTime clock, so durations measured against it ignore
        // wall-clock changes.
        _StartTime = System.nanoTime() / 1000000;
        try {
            startService(new Intent(getApplicationContext(), MonitorService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SharedPreferences sp = getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
            // Launch counter kept in SeldanixLiveSave and reported as st_times by takeStartInfo; a
            // stored 4 becomes 5 on this launch.
            long times = sp.getLong("startTimes", 0) + 1;
            sp.edit().putLong("startTimes", times).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_main);
        _ScreenWidth = getResources().getDisplayMetrics().widthPixels;
        Log.d("MainActivity", "_ScreenWidth:" + _ScreenWidth);
        Log.d("MainActivity", "_ScreenHeight:" + getResources().getDisplayMetrics().heightPixels);
        Log.d("MainActivity", "dex::" + getResources().getDimension(R.dimen.x100));
        Log.d("MainActivity", "dey::" + getResources().getDimension(R.dimen.y100));
        // A 1920-pixel-wide screen gives 1.5; a 1280-pixel one gives 1.
        _SizeRatio = _ScreenWidth / 1280F;
        _Receiver = new TinkerBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("action.APP_NEED_RESTART");
        intentFilter.addAction("action.TINKER_LOADED");
        registerReceiver(_Receiver, intentFilter);
        _IsAar = Utils.getMetaDataBoolean(this, "IsAar");
        initActivity();
    }

    /**
     * Gets the shared managers and controllers, creates every overlay view and hooks the player
     * listener before the network check. This order matters because initData and the handler use
     * all of them. It then either starts loading or waits for the network.
     */
    private void initActivity() {
        SendWarnUtil.init(this);
        _ThreadPool = Executors.newCachedThreadPool();
        _PermissionManager = PermissionManager.getInstance(getApplicationContext());
        _DataManager = DataManager.getInstance(getApplicationContext());
        _ChannelController = ChannelController.getInstance(getApplicationContext());
        _ParseManager = ParseManager.getInstance(getApplicationContext());
        _SourceController = SourceController.getInstance(getApplicationContext());
        _ChidSelectView = new ChidSelectView(this);
        _ChannelInfoView = new ChannelInfoView(this);
        _ChannelsView = new ChannelsView(this);
        _MenuView = new MenuView(this);
        _SetOperatorView = new SetOperatorView(this);
        _PlayStatePromptView = new PlayStatePromptView(this);
        _BufferPromptView = new BufferPromptView(this);
        _TimeShiftPromptView = new TimeShiftPromptView(this);
        _PlayBackPromptView = new PlayBackPromptView(this);
        _DebugView = new DebugView(this);
        _LocationErrorView = new LocationErrorView(this);
        _MyToast = new MyToast(this);
        _HeartBeat = new HeartBeat(this);
        _VoiceController = new VoiceController(new AppVoiceAdapter());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        _RootView = (RelativeLayout) findViewById(R.id.contentview);
        _LivePlayer = (LivePlayer) findViewById(R.id.livePlayer);
        _LivePlayer.setPlayerListener(_PlayerListener);
        // Without a network, _NetStates goes false and initData waits for the reconnect message. A
        // normal launch shows the offline prompt at once. A launch with isBoot true waits 5 s and
        // shows the prompt only if the network is still down by then.
        if (NetConnectionHelper.isConnected()) {
            Log.d(TAG, "有网络。");
            initData();
        } else {
            _NetStates = false;
            if (!getIntent().getBooleanExtra("isBoot", false)) {
                showNetDisconnectDialog();
            } else {
                getUIHandler().sendEmptyMessageDelayed(MSG_ShowNetPrompt, 5000);
            }
            Log.d(TAG, "无网络。");
        }
        // The listener only posts MSG_RegisterNetStatus, so the reaction runs on the handler's
        // looper, which compares the new state with _NetStates and acts only on a change.
        NetConnectionHelper.registerNetStatusListener(new Runnable() {
            @Override
            public void run() {
                Message message = _UIHandler.obtainMessage();
                message.what = MSG_RegisterNetStatus;
                message.obj = null;
                _UIHandler.sendMessage(message);
            }
        });
    }

    /**
     * Begins loading. The start ad, or a direct call when data is already loaded, gives the first
     * of the three onLoaded signals, and downloadData gives the other two. Update checks run only
     * when data is not yet loaded, and patches load only when _IsAar is false. If the permission
     * manager refuses use, downloadData never runs, so this call cannot bring the load count to 3.
     */
    private void initData() {
        loadWhenFirstCreate();
        if (!_DataManager.isLoaded()) {
            StartAd startAd = AdFactory.createStartAd(this);
            // onShow counts as a load signal. onClose puts up the loading view, unless the
            // permission manager has loaded and refused use, and then attaches the live ad control
            // to tvBuyParent.
            startAd.setListener(new Ad.AdListener() {
                @Override
                public void onShow() {
                    Log.e(TAG, "onAdFinished()");
                    onLoaded();
                }

                @Override
                public void onClose() {
                    Log.e(TAG, "onAdDisplaying()");
                    if (!_PermissionManager.isLoaded() || _PermissionManager.isAllowed()) {
                        _StartLoadingView = new StartLoadingView();
                        _StartLoadingView.show(getRootView());
                    }

                    JDPLiveAdControl.init(getApplicationContext());
                    JDPLiveAdControl.attachToView(MainActivity.this, (ViewGroup) findViewById(R.id.tvBuyParent));
                    JDPLiveAdControl.addViewVisibleListener(MainActivity.this, new ViewVisibleListener() {
                        @Override
                        public void onShow() {
                            Log.e("wxxx", "onShow");
                            liveAdShowTime = WarnLog.nowMillis();
                            AdLog.logLiveAdShow(MainActivity.this);
                        }

                        @Override
                        public void onHide() {
                            Log.e("wxxx", "onHide");
                            // A hide without a recorded show is not reported. An ad shown at time
                            // 10,000 and hidden at 25,000 logs 15,000 ms.
                            if (liveAdShowTime != 0) {
                                AdLog.logLiveAdHide(MainActivity.this, WarnLog.nowMillis() - liveAdShowTime);
                                liveAdShowTime = 0;
                            }
                        }

                        @Override
                        public void onKeyGrap(int keyCode) {
                            Log.e("wxxx", "onKeyGrap:" + keyCode);
                            // Only the centre and enter keys count as a click on the live ad.
                            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                                AdLog.logLiveAdClick(MainActivity.this);
                            }
                        }
                    });
                    JDPLiveAdControl.resume(MainActivity.this);
                }
            });
            startAd.show();
        } else {
            onLoaded();
        }
        SeldanixLetvTime.getInstance();
        WarnLog.init(this);
        // Set before the asynchronous loads finish; onStart, onNewIntent, onPause and the
        // reconnect handler read it to know that initData has run.
        _HasBeenInit = true;
        _UpdateObj = SeldanixVersionUpdate.getInstance(getApplicationContext());
        // When the version is not the latest, the callback posts to the UI handler, which builds
        // and shows UpdateView. While that view has a button, setVideoSrc does not start playback.
        if (!_DataManager.isLoaded()) {
            _UpdateObj.checkUpdate(new SeldanixVersionUpdate.CheckListener() {
                @Override
                public void onError(final Exception e) {
                    e.printStackTrace();
                    CrashReport.postCatchedException(e);
                }

                @Override
                public void onResult(boolean isLatest, final String apkPath, final String versionCode, final String content) {
                    if (!isLatest) {
                        getUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                _UpdateView = new UpdateView();
                                _UpdateView.setApkPath(apkPath);
                                _UpdateView.setVersionCode(versionCode);
                                _UpdateView.setContent(content);
                                try {
                                    _UpdateView.show(getSupportFragmentManager(), "VersionUpdate");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }
            });
        }
        if (!_IsAar) { // 补丁
            if (_PatchManager == null) {
                _PatchManager = new PatchManager(this);
            }
            // On success, a patch path is handed to the patch installer and, if a restart is
            // needed, the patch prompt is scheduled 3 s later; a TINKER_LOADED broadcast before
            // then cancels it. A success without a path cleans the stored patch.
            _PatchManager.load(new ManagerLoadCallback() {
                @Override
                public void onLoadResult(boolean isSuccess) {
                    if (isSuccess) {
                        String path = _PatchManager.getPatchPath();
                        if (path != null) {
                            TinkerInstaller.onReceiveUpgradePatch(getApplicationContext(), path);
                            if (_PatchManager.needsRestart()) {
                                _UIHandler.sendEmptyMessageDelayed(MSG_SHOW_PATCH_PROMPT, 3000);
                            }
                        } else {
                            _PatchManager.cleanPatch();
                        }
                    }
                }
            });
        }
        // Both permission outcomes post to the UI handler, so downloadData and the failure path
        // run on its looper. A refusal reports status "1" with the permission manager's encoded
        // log, shows error -1 and removes the loading view.
        if (_PermissionManager.isAllowed()) {
            downloadData();
        } else {
            _PermissionManager.load(new ManagerLoadCallback() {
                @Override
                public void onLoadResult(boolean isSuccess) {
                    if (_PermissionManager.isAllowed()) {
                        _UIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadData();
                            }
                        });
                    } else {
                        Log.e(TAG, "no permission to use metv!");
                        _UIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                takeStartInfo("1", _PermissionManager.getEncodedLog());
                                showToast("加载失败！error:-1");
                                if (_StartLoadingView != null) {
                                    _StartLoadingView.hide();
                                    _StartLoadingView = null;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Starts the EPG load, which does not count toward onLoaded, then the parser and channel data
     * loads. Each of those two gives one onLoaded call: directly when already loaded, or through
     * the UI handler when its callback arrives, whether the load succeeded or failed.
     */
    private void downloadData() {
        if (!_DataManager.getEpgManager().isLoaded() && !_DataManager.getEpgManager().isLoading()) {
            _DataManager.getEpgManager().load(null);
        }

        if (!_ParseManager.isLoaded()) {
            _ParseManager.load(new ManagerLoadCallback() {
                @Override
                public void onLoadResult(boolean isSuccess) {
                    if (isSuccess) {
                        WarnLog.setVideoParseVersion(_ParseManager.getVideoParseVersion());
                        Log.d(TAG, "parse inited! time:" + (System.nanoTime() / 1000000 - _StartTime));
                    } else {
                        Log.e(TAG, "parse inite fail! time:" + (System.nanoTime() / 1000000 - _StartTime));
                    }
                    _UIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded();
                        }
                    });
                }
            });
        } else {
            onLoaded();
        }

        if (!_DataManager.isLoaded()) {
            _DataManager.load(new ManagerLoadCallback() {
                @Override
                public void onLoadResult(boolean isSuccess) {
                    if (isSuccess) {
                        Log.d(TAG, "data inited! time:" + (System.nanoTime() / 1000000 - _StartTime));
                    } else {
                        Log.e(TAG, "data init failed! time:" + (System.nanoTime() / 1000000 - _StartTime));
                    }
                    _UIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded();
                        }
                    });
                }
            });
        } else {
            onLoaded();
        }
    }

    public boolean isLoaded() {
        return _loaded;
    }

    /**
     * Counts load signals; the third one decides the outcome and resets the count. Example: start
     * ad shown, parser ready, data failed reaches 3 with only the parser loaded, so the channel
     * manager's error code is reported and error -2 is shown. On success, status "0" is reported,
     * the first channel comes from the launch intent, the location check runs when METV.isToC() is
     * false, and voice orders are registered.
     */
    private void onLoaded() {
        _LoadCount++;
        if (_LoadCount == 3) {
            if (_StartLoadingView != null) {
                _StartLoadingView.hide();
                _StartLoadingView = null;
            }
            _LoadCount = 0;
            if (_ParseManager.isLoaded() && _DataManager.isLoaded()) {
                takeStartInfo("0", null);
                _loaded = true;
                getChannelController().setFirstChannel(getIntent());
                if (!METV.isToC()) {
                    String ispEn = getDataManager().getIptvManager().getCarrier();
                    String ispCn = getDataManager().getIptvManager().getNetworkType();
                    String provinceLocated = getDataManager().getLocationManager().getProvince();
                    String cityLocated = getDataManager().getLocationManager().getCity();
                    String citySaved = getDataManager().getLocationManager().getCachedCity();
                    String provinceSaved = getDataManager().getIptvManager().getProvince();
                    SharedPreferences sp = getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
                    boolean isUserSet = sp.getBoolean("isUserSet", false);
                    // The location prompt is skipped when the user already set a location, when
                    // either located value is missing, or when both province and city match the
                    // saved ones. In that case a toast names the carrier and network type unless
                    // either reads "unknown". Otherwise focus 7 is set, network info refreshed and
                    // LocationErrorView shown.
                    if (isUserSet || provinceLocated == null || cityLocated == null || provinceLocated.equals(provinceSaved) && cityLocated.equals(citySaved)) {
                        if (!(ispCn.equals("unknown") || ispEn.equals("unknown"))) {
                            getMyToast().showMessage("已为您开启 " + ispEn + "-" + ispCn + " 节点加速");
                        }
                    } else {
                        getChannelController().setFocusId(7);
                        getDataManager().getIptvManager().refreshNetworkInfo();
                        getDataManager().setCity(provinceLocated);
                        showLocationErrorView();
                    }
                }

                _VoiceController.start();
            } else if (_ParseManager.isLoaded()) {
                takeStartInfo(_DataManager.getChannelManager().getErrorCode(), null);
                showToast("加载失败！error:-2");
            } else {
                takeStartInfo(_ParseManager.getErrorCode(), null);
                showToast("加载失败！error:-3");
            }
        }
    }

    /**
     * Sends a startup report as a GET whose result is only logged and whose failure is only
     * printed. It carries the launch count, milliseconds since _StartTime, auth status, optional
     * auth info, device uuid and market code. Example: status "0" reached after 3,200 ms on the
     * fifth launch sends st_times=5 and st_duration=3200.
     */
    private void takeStartInfo(String st_auth_status, String st_auth_info) {
        SharedPreferences sp = getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
        long st_times = sp.getLong("startTimes", 0);
        long st_duration = System.nanoTime() / 1000000 - _StartTime;
        String uuid = SystemInfo.getNewUUID(this);
        StringBuilder sb = new StringBuilder();
        sb.append("http://log-service.example/logstores/metv/track?");
        sb.append("APIVersion=0.6.0");
        sb.append("&__topic__=startup");
        sb.append("&uuid=").append(uuid);
        sb.append("&st_times=").append(st_times);
        sb.append("&st_duration=").append(st_duration);
        sb.append("&st_auth_status=").append(st_auth_status);
        if (st_auth_info != null)
            sb.append("&st_auth_info=").append(st_auth_info);
        int vendor = CurrentAppVersion.getMarketCode2(this);
        sb.append("&vendor=").append(vendor);
        OkHttpUtil.getString(sb.toString(), new ReqCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("start log", "result:" + result);
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * One CenterToast is created on first use and reused for every later message, with only its
     * text replaced.
     */
    public void showToast(String msg) {
        if (_Toast == null) {
            _Toast = new CenterToast(this);
            _Toast.setDuration(Toast.LENGTH_LONG);
        }
        _Toast.setText(msg);
        _Toast.show();
    }

    /**
     * Adds the full-screen offline prompt once. While _NetPrompt is non-null, onKeyDown handles
     * only back and menu; the reconnect handler removes the prompt and clears the field.
     */
    private void showNetDisconnectDialog() {
        if (_NetPrompt == null) {
            _NetPrompt = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layou_net_prompt, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            getRootView().addView(_NetPrompt, params);
        }
    }

    /**
     * When _IsAar or METV.isToC() holds, exit needs two back presses within 2500 ms. A press more
     * than 2500 ms after the recorded one shows the hint and records its time, and a quicker one
     * finishes. Example: presses at 0 and 1.8 s exit, while presses at 0 and 3 s show the hint
     * twice. In any other case the exit ad takes over.
     */
    public void backToHomepage() {
        if (_IsAar || METV.isToC()) {
            long time = System.currentTimeMillis();
            if (time - _BackTime > 2500) {
                _BackTime = time;
                Toast toast = new Toast(this);
                toast.setDuration(Toast.LENGTH_SHORT);
                TextView tv = new TextView(this);
                int extr = (int) (10 * _SizeRatio);
                tv.setPadding(extr, extr, extr, extr);
                tv.setBackgroundColor(0x7f000000);
                tv.setTextColor(0xffffffff);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * _SizeRatio);
                tv.setText("再按一次返回键退出");
                toast.setView(tv);
                toast.show();
            } else {
                finish();
            }
        } else {
            AdFactory.createExitAd(getApplicationContext(), getSupportFragmentManager()).show();
        }
    }

    public ViewGroup getRootView() {
        return _RootView;
    }

    public DataManager getDataManager() {
        return _DataManager;
    }

    public ChannelController getChannelController() {
        return _ChannelController;
    }

    public SourceController getSourceController() {
        return _SourceController;
    }

    private Intent _NeedPlayIntent;

    /**
     * Restarts visible work: heartbeat, analytics, network monitoring and controller listeners. An
     * intent saved by onNewIntent is played once parser, data, init and network are all ready,
     * falling back to backToLive; the intent is dropped even when not ready. Without one, live
     * state replays the current channel, and time shift or playback returns to live.
     */
    @Override
    protected void onStart() {
        super.onStart();
        _Visible = true;
        Log.d(TAG, "onStart");
        _HeartBeat.start();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new wake lock is made on every start and released in onStop, keeping acquire and
        // release paired per visible period.
        _WakeLock = powerManager.newWakeLock(536870922, "MainActivity");
        _WakeLock.acquire();
        MobclickAgent.onResume(this);
        NetConnectionHelper.onResume();
        getChannelController().addListener(this);
        getSourceController().addListener(this);
        if (_NeedPlayIntent != null) {
            if (getDataManager().isLoaded() && getParseManager().isLoaded() && _HasBeenInit && _NetStates) {
                if (!playByIntent(_NeedPlayIntent)) {
                    backToLive();
                }
            }
            _NeedPlayIntent = null;
        } else if (getDataManager().isLoaded() && getParseManager().isLoaded() && _HasBeenInit && _NetStates) {
            if (getSourceController().getLiveState() == 0) {
                getChannelController().playCurrent();
            } else {
                backToLive();
            }
        }
    }

    private OrderBroadcastReceiver _OrderReceiver;

    /**
     * The order receiver is registered on every resume and unregistered in onPause, so orders are
     * handled only while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (_OrderReceiver == null) {
            _OrderReceiver = new OrderBroadcastReceiver();
        }
        IntentFilter intentFilter = new IntentFilter("action.METV_Order");
        registerReceiver(_OrderReceiver, intentFilter);
        JDPLiveAdControl.resume(getApplicationContext());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged:" + hasFocus);
    }

    /**
     * A visible, initialised activity plays the intent at once, and a hidden one keeps an intent
     * with a code for onStart. A visible one before initData, or a hidden one without a code,
     * ignores it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String code = intent.getStringExtra("code");
        Log.d(TAG, "onNewIntent() code=" + code);
        if (_Visible) {
            if (_HasBeenInit) {
                playByIntent(intent);
            }
        } else if (code != null) {
            _NeedPlayIntent = intent;
        }
    }

    /**
     * Analytics and network pausing are undone only after initData has run; the order receiver
     * registered in onResume is removed here in every case.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(_HasBeenInit) {
            MobclickAgent.onPause(this);
            NetConnectionHelper.onPause();
        }
        unregisterReceiver(_OrderReceiver);
        JDPLiveAdControl.pause(getApplicationContext());
    }

    /**
     * Undoes onStart. It stops the heartbeat, releases the wake lock, stops parsing and the
     * player, and detaches the controller listeners so no callback arrives while stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        _Visible = false;
        Log.d(TAG, "onStop()");
        _HeartBeat.stop();
        if (_WakeLock != null)
            _WakeLock.release();
        if (_HasBeenInit && getSourceController() != null) {
            getSourceController().stopParsing();
        }
        _LivePlayer.stop();
        WarnLog.onSourceReady();
        getChannelController().removeListener(this);
        getSourceController().removeListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        release();
    }

    /**
     * Teardown called from onDestroy: destroys the live ad, stops voice, releases the warning log
     * and unregisters the patch receiver. When _IsAar is false it also stops the player, reports
     * to analytics and ends the whole process.
     */
    public void release() {
        JDPLiveAdControl.destroy(getApplicationContext());
        _VoiceController.stop();
        WarnLog.release();
        unregisterReceiver(_Receiver);
        if (!_IsAar) {
            _LivePlayer.stop();
            getSourceController().startParsing();
            MobclickAgent.onKillProcess(this);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Refreshes the ad managers and preloads the start ad only the first time in the process,
     * guarded by the static _FirstCreate.
     */
    private void loadWhenFirstCreate() {
        if (_FirstCreate) {
            _FirstCreate = false;
            StartUpAdManager adManager = StartUpAdManager.getInstance(getApplicationContext());
            adManager.refreshApps();
            StartAdManager startAdManager = StartAdManager.getInstance(getApplicationContext());
            if (!startAdManager.isLoaded()) {
                startAdManager.load(null);
            }
            ExitAdManager exitAdManager = ExitAdManager.getInstance(getApplicationContext());
            exitAdManager.refreshApps();
        }
    }

    /**
     * Routes keys in order. The live ad control may consume the key first. While
     * JDPLiveAdControl.isTVBuyShowing() is true, every key goes to the system. While the offline
     * prompt is up, only back and menu are handled. Otherwise, once loaded, the focus id picks a
     * handler and ChidSelectView gets what is left. Last, back closes the current view or leaves
     * the current mode.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        Log.d(TAG, "onKeyDown:" + keyCode);
        if (JDPLiveAdControl.dispatchKeyDown(this, keyCode, event)) {
            return consumed;
        }
        if (!JDPLiveAdControl.isTVBuyShowing()) {
            if (_NetPrompt != null) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (_NetPrompt != null) {
                        backToHomepage();
                    }
                } else if (keyCode != KeyEvent.KEYCODE_MENU) {
                    consumed = false;
                }
            } else {
                // Everything in this block needs loaded data; before that, only the back handling
                // below runs.
                if (isLoaded()) {
                    // Focus 0 is plain playback. Up or key 166 plays the next channel, and down or
                    // key 167 the previous one, only in live state. Left and right open the
                    // playback prompt in state 2 and the time-shift prompt otherwise, each hidden
                    // after 5 s.
                    if (getChannelController().getFocusId() == 0) {
                        boolean consumeChild = true;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case 166:
                                if (getSourceController().getLiveState() != 0)
                                    break;
                                getChannelController().playNext(true);
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case 167:
                                if (getSourceController().getLiveState() != 0)
                                    break;
                                getChannelController().playPrevious(true);
                                break;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (getSourceController().getLiveState() == 2) {
                                    // 回看状态
                                    getChannelController().setFocusId(6);
                                    getPlayBackPromptView().setProgress(_LivePlayer.getCurrentPosition(), _LivePlayer.getDuration());
                                    showPlayBackPromptView();
                                    _UIHandler.sendEmptyMessageDelayed(MSG_HidePlayBackPromptView, 5000);
                                } else {
                                    getChannelController().setFocusId(5);
                                    showTimeShiftPrompt();
                                    getUIHandler().sendEmptyMessageDelayed(MSG_HideTimeShiftPromptView, 5000);
                                }
                                break;
                            // In live state, enter opens the channel list. In time shift or
                            // playback it toggles pause once rendering has begun. Pausing shows
                            // the matching prompt without scheduling a hide message.
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                if (getSourceController().getLiveState() == 0) {
                                    showChannelsView();
                                    getChannelController().setFocusId(1);
                                } else {
                                    // Before the first frame the key is consumed and nothing
                                    // happens.
                                    if (!isRenderStarted()) {
                                        consumeChild = true;
                                        break;
                                    }
                                    if (_LivePlayer.isPause()) {
                                        _LivePlayer.start();
                                    } else {
                                        _LivePlayer.pause();
                                        if (getSourceController().getLiveState() == 1) {
                                            getChannelController().setFocusId(5);
                                            showTimeShiftPrompt();
                                        } else {
                                            getChannelController().setFocusId(6);
                                            getPlayBackPromptView().setProgress(_LivePlayer.getCurrentPosition(), _LivePlayer.getDuration());
                                            showPlayBackPromptView();
                                        }
                                    }
                                }
                                break;
                            case KeyEvent.KEYCODE_MENU:
                                getChannelController().setFocusId(2);
                                showMenu();
                                break;

                            // Keys not handled at focus 0 go on to the channel number view and the
                            // back handling.
                            default:
                                consumeChild = false;
                                break;
                        }
                        if (consumeChild)
                            return consumeChild;

                    } else if (getChannelController().getFocusId() == 1) {
                        if (_ChannelsView.handleKey(keyCode, event))
                            return consumed;
                    } else if (getChannelController().getFocusId() == 2) {
                        if (_MenuView.handleKey(keyCode, event)) {
                            return consumed;
                        }
                    } else if (getChannelController().getFocusId() == 4) {
                        if (_SetOperatorView.handleKey(keyCode, event)) {
                            return consumed;
                        }
                    } else if (getChannelController().getFocusId() == 5) {
                        if (_TimeShiftPromptView.handleKey(keyCode, event))
                            return consumed;
                    } else if (getChannelController().getFocusId() == 6) {
                        if (_PlayBackPromptView.handleKey(keyCode, event))
                            return consumed;
                    }

                    // ChidSelectView sees every key that no focus view consumed, including keys at
                    // focus ids with no view of their own, such as 3 and 7.
                    if (_ChidSelectView.handleKey(keyCode, event))
                        return consumed;
                }

                // Back closes the current overlay if there is one. With no overlay it tries to
                // exit in live state, and returns from time shift or playback to live otherwise.
                // Focus then goes back to 0. A menu key that reaches here is consumed without
                // action, and any other key goes to the system.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (_CurrentSeldanixView != null) {
                        clearCurrentSeldanixView();
                    } else if (getSourceController().getLiveState() == 0) {
                        backToHomepage();
                    } else {
                        backToLive();
                    }
                    getChannelController().setFocusId(0);
                } else if (keyCode != KeyEvent.KEYCODE_MENU) {
                    consumed = super.onKeyDown(keyCode, event);
                }
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    /**
     * Key-ups go to the live ad control first, matching onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (JDPLiveAdControl.dispatchKeyUp(this, keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent");
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

        }
        return super.dispatchKeyEvent(event);
    }

    public float getSizeRatio() {
        return _SizeRatio;
    }

    public ChannelInfoView getChannelInfoView() {
        return _ChannelInfoView;
    }

    /**
     * Only one SeldanixView is current at a time. Every show* method clears the previous one before
     * setting its own.
     */
    public void clearCurrentSeldanixView() {
        if (_CurrentSeldanixView != null) {
            _CurrentSeldanixView.hide();
            _CurrentSeldanixView = null;
        }
    }

    public SeldanixView getCurrentSeldanixView() {
        return _CurrentSeldanixView;
    }

    /**
     * Cancels a pending hide message so an earlier timer cannot close the info view just shown.
     * The 3 s hide is armed again when rendering starts or a shield ad closes.
     */
    public void showChannelInfoView() {
        clearCurrentSeldanixView();
        _CurrentSeldanixView = _ChannelInfoView;
        _UIHandler.removeMessages(MSG_HideChannelInfoView);
        _ChannelInfoView.showDefault();
    }

    public ChannelsView getChannelsView() {
        return _ChannelsView;
    }

    public void showChannelsView() {
        clearCurrentSeldanixView();
        _CurrentSeldanixView = _ChannelsView;
        _UIHandler.sendEmptyMessageDelayed(MSG_HideChannelsView, 7 * 1000);
        _ChannelsView.showDefault();
    }

    public void showMenu() {
        clearCurrentSeldanixView();
        _CurrentSeldanixView = _MenuView;
        _MenuView.show();
    }

    public void showSetOperatorView() {
        clearCurrentSeldanixView();
        _CurrentSeldanixView = _SetOperatorView;
        _SetOperatorView.show();
    }

    public void showTimeShiftPrompt() {
        clearCurrentSeldanixView();
        _CurrentSeldanixView = _TimeShiftPromptView;
        _TimeShiftPromptView.show();
    }

    public void showPlayBackPromptView() {
        clearCurrentSeldanixView();
        _CurrentSeldanixView = _PlayBackPromptView;
        _PlayBackPromptView.show();
    }

    public void showLocationErrorView() {
        clearCurrentSeldanixView();
        _CurrentSeldanixView = _LocationErrorView;
        _LocationErrorView.show();
    }

    public ExecutorService getThreadPool() {
        return _ThreadPool;
    }

    public Handler getUIHandler() {
        return _UIHandler;
    }

    public MenuView getMenuView() {
        return _MenuView;
    }

    public SeldanixVersionUpdate getUpdateObj() {
        return _UpdateObj;
    }

    public PlayStatePromptView getPlayStatePromptView() {
        return _PlayStatePromptView;
    }

    public BufferPromptView getBufferPromptView() {
        return _BufferPromptView;
    }

    public TimeShiftPromptView getTimeShiftPromptView() {
        return _TimeShiftPromptView;
    }

    public PlayBackPromptView getPlayBackPromptView() {
        return _PlayBackPromptView;
    }

    public DebugView getDebugView() {
        return _DebugView;
    }

    /**
     * Returns _NetStates as kept by the network handler, not a fresh query.
     */
    public boolean isConnected() {
        return _NetStates;
    }

    public MyToast getMyToast() {
        return _MyToast;
    }

    public UpdateView getUpdateView() {
        return _UpdateView;
    }

    public ParseManager getParseManager() {
        return _ParseManager;
    }

    /**
     * The live ad page is active only in plain live playback: focus 0, live state 0 and a rendered
     * frame. Any other focus, time shift, playback or a source still loading ends it.
     * onRenderingStart calls this again once frames appear.
     */
    @Override
    public void onFocusStateChange(int focus) {
        Log.e(TAG, "onFocusStateChange:" + focus);
        if (focus == 0 && getSourceController().getLiveState() == 0 && isRenderStarted()) {
            JDPLiveAdControl.pageStart(this);
        } else {
            JDPLiveAdControl.pageEnd(this);
        }
    }

    /**
     * Handles a channel switch. The first two EPG entries give the current and next titles, and
     * the current one is kept in currentEpg for isDisable. A null shield position loads the
     * channel's own sources, and an empty one loads those of the channel at tab 1, index 0. A
     * non-empty one shows a shield ad and loads no source. Loading starts from the index kept in
     * _DefaultSourceMap, or -1.
     */
    @Override
    public void doChannelChangeImp(JSONObject channel, boolean isUser) {
        JSONArray playList = null;
        WarnLog.onChannelChange();

        Log.e(TAG, "doChannelChangeImp()");
        String channelCode = channel.getString("code");
        ArrayList<JSONObject> epgList = getDataManager().getEpgManager().getPrograms(channelCode);
        String currentProgram = null;
        String nextProgram = null;
        try {
            if (epgList != null) {
                if (epgList.size() > 0)
                    currentProgram = epgList.get(0).getString("title");
                if (epgList.size() > 1)
                    nextProgram = epgList.get(1).getString("title");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        currentEpg = currentProgram;
        // 广告拦截
        String shieldPosition = Utils.getShieldPosition(channel, null, currentProgram, this);

        if (TextUtils.isEmpty(shieldPosition)) {
            if (shieldPosition != null) {
                playList = getDataManager().getChannelManager()
                        .getChannel(1, 0).getJSONArray("playList");
            } else {
                playList = channel.getJSONArray("playList");
            }
            // 根据用户手动修改过的视频源，设定默认播放源
            int playIndex = -1;
            if (_DefaultSourceMap.containsKey(channelCode))
                playIndex = _DefaultSourceMap.get(channelCode);
            Log.e(TAG, "playIndex:" + playIndex);
            getSourceController().loadSources(playList, playIndex, false, isUser);
        } else {
            showChannelAd(shieldPosition);
        }

        String chid = Utils.padChannelNumber(channel.getString("chid"));
        String channelName = channel.getString("name");

        // Time shift is offered only with no shield position, outside touch mode, and when at
        // least one source has shift "1"; the null check also keeps playList from being read when
        // no play list was loaded.
        boolean isSupportTimeShift = false;
        if (shieldPosition == null && !getWindow().getDecorView().isInTouchMode()) {
            for (int i = 0; i < playList.size(); i++) {
                if (playList.getJSONObject(i).containsKey("shift") && playList.getJSONObject(i).getString("shift").equals("1")) {
                    isSupportTimeShift = true;
                    break;
                }
            }
        }
        // The prompts are reset for the new channel: the time-shift offset is cleared, the EPG
        // swapped, the state returned to live and focus to 0. The info view is then filled and
        // shown.
        getTimeShiftPromptView().resetOffset();
        getTimeShiftPromptView().setEpg(getDataManager().getEpgManager().getEpg(channelCode));
        getTimeShiftPromptView().setSupportTimeShift(isSupportTimeShift);
        getSourceController().setLiveState(0);
        getChannelController().setFocusId(0);
        getChannelInfoView().setChannelNumber(chid);
        getChannelInfoView().setChannelName(channelName);
        getChannelInfoView().setSupportTimeShift(isSupportTimeShift);
        getChannelInfoView().setCurrentProgram(currentProgram);
        getChannelInfoView().setNextProgram(nextProgram);
        showChannelInfoView();
        // 播放频道,播放指示显示
        getChannelInfoView().refresh();
        drawChannelAdView();
        JDPLiveAdControl.switchTV(this, channelCode, channelName);
    }

    /**
     * Called when the controller settles on a source. Clearing _PreReloadTime lets the next stall
     * on this source re-parse at once. In live state the index is kept per channel code, and in
     * playback the current position carries over unless it is 0.
     */
    @Override
    public void onSourceChange(int sourceIndex, boolean isUser) {
        Log.e(TAG, "onSourceChange() " + sourceIndex);
        if (getChannelController().getFocusId() == 2) {
            getMenuView().refreshSettings();
        }
        _PreReloadTime = 0;
        if (getSourceController().getLiveState() == 0) {
            int channelTabIndex = getChannelController().getTabIndex();
            int channelNumberIndex = getChannelController().getChannelIndex();
            JSONObject channel = getDataManager().getChannelManager().getChannel(channelTabIndex, channelNumberIndex);
            String channelCode = "null";
            try {
                channelCode = channel.getString("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            putDefaultSourceIndex(channelCode, sourceIndex);
        }
        int currentPosition = _LivePlayer.getCurrentPosition();
        if (getSourceController().getLiveState() == 2) {
            if (currentPosition != 0)
                _StartPosition = currentPosition;
        } else {
            _StartPosition = 0;
        }
        initWarnLog(sourceIndex, isUser);
    }

    /**
     * Marks a new parse: no frame has rendered yet, the loading prompt shows and the live ad page
     * ends. _ReloadTimeout takes the source's "timeout", or 5 without one. Example: a timeout of 8
     * makes onBufferingChanged reload after 9 s of buffering.
     */
    @Override
    public void onParsing() {
        Log.e(TAG, "onParsing()");
        _RenderStarted = false;
        getPlayStatePromptView().showLoading();
        JDPLiveAdControl.pageEnd(this);
        JSONObject source = getSourceController().getCurrentSource();
        int timeout = 5;
        if (source.containsKey("timeout")) {
            timeout = source.getIntValue("timeout");
            Log.d(TAG, "has time out:" + timeout);
        }
        _ReloadTimeout = timeout;
    }

    @Override
    public void onParsed(boolean successful) {
        Log.e(TAG, "onParsed() " + successful);
    }

    /**
     * Passes the resolved url to the handler as MSG_FROM_PARSER so playback starts on its looper.
     * With headers, the url travels in the same map under "url", and the handler removes it before
     * using the rest as request headers.
     */
    @Override
    public void doPlayImp(String url, Map<String, String> headers) {
        Log.e(TAG, "doPlayImp() ");
        if (headers == null) {
            HandlerUtil.sendMessage(getUIHandler(), MSG_FROM_PARSER, url);
        } else {
            headers.put("url", url);
            HandlerUtil.sendMessage(getUIHandler(), MSG_FROM_PARSER, headers);
        }
    }

    /**
     * Posts reload so the choice between re-parse and next source runs on the handler's looper.
     */
    @Override
    public void onTeError() {
        Log.e(TAG, "onTeError() ");
        getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    /**
     * Enters playback. Already in playback, the new programme keeps the current source index.
     * Otherwise it starts from index 0 and switches to state 2. The start position is reset so the
     * programme plays from its start, and the playback prompt takes focus 6.
     */
    @Override
    public void doPlaybackImp(JSONArray sources, String epg, Date time) {
        Log.e(TAG, "doPlaybackImp()");
        _StartPosition = 0;
        if (getSourceController().getLiveState() == 2) {
            int sourceIndex = getSourceController().getCurrentIndex();
            getSourceController().loadSources(sources, sourceIndex, false, true);
        } else {
            getSourceController().loadSources(sources, 0, false, true);
            getSourceController().setLiveState(2);
        }
        getPlayBackPromptView().setStartTime(time);
        getChannelController().setFocusId(6);
        getPlayBackPromptView().setTitle(epg);
        showPlayBackPromptView();
        drawChannelAdView();
    }

    /**
     * A play position counts as disabled when the shield lookup for the current channel and
     * programme returns anything non-null, an empty string included.
     */
    @Override
    public boolean isDisable(String playPosition) {
        String currentProgram = currentEpg;
        return Utils.getShieldPosition(getChannelController().getCurrentChannel(), playPosition, currentProgram, this) != null;
    }

    /**
     * Live state 0 live, 1 time shift, 2 playback. The play-state prompt follows the player
     * instead: loading from each parse, failed on a source without a playable url, hidden at the
     * first frame.
     */
    @Override
    public void onLiveStateChange(int state) {
        Log.e(TAG, "onLiveStateChange() " + state);
    }

    /**
     * Replaces the kept source index for the channel code; onSourceChange calls it in live state.
     */
    public void putDefaultSourceIndex(String channelCode, int sourceIndex) {
        if (_DefaultSourceMap.containsKey(channelCode))
            _DefaultSourceMap.remove(channelCode);
        _DefaultSourceMap.put(channelCode, sourceIndex);
    }

    /**
     * Forgets every kept source, so each channel then loads from index -1.
     */
    public void clearDefaultSourceMap() {
        _DefaultSourceMap.clear();
    }

    public boolean isRenderStarted() {
        return _RenderStarted;
    }

    /**
     * Replaces playback with a shield ad. The player stops, the source controller is reset and any
     * earlier shield ad is hidden. Buffering prompts and timers are cleared so they cannot appear
     * over the ad. Closing the ad shows the channel info again for 3 s if it is still showing.
     * onRenderingStart hides the ad when the next frame renders.
     */
    private void showChannelAd(String adType) {
        _LivePlayer.stop();
        getSourceController().reset();
        if (shieldAd != null) {
            shieldAd.hide();
            shieldAd = null;
        }
        getUIHandler().removeMessages(MSG_ShowBufferPromptView);
        getBufferPromptView().hide();
        _LivePlayer.stopBufferTimer();
        shieldAd = AdFactory.createShieldAd(this, adType);
        shieldAd.setListener(new Ad.AdListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onClose() {
                if (getChannelInfoView().isShowing()) {
                    getChannelInfoView().show();
                    getUIHandler().sendEmptyMessageDelayed(MainActivity.MSG_HideChannelInfoView, 3 * 1000);
                }
            }
        });
        shieldAd.show();
    }

    /**
     * Shows the current channel's iconUrl as the player's bottom ad; a channel without that key
     * passes null.
     */
    public void drawChannelAdView() {
        int currentTabIndex = getChannelController().getTabIndex();
        int currentChannelIndex = getChannelController().getChannelIndex();
        JSONObject channel = getDataManager().getChannelManager().getChannel(currentTabIndex, currentChannelIndex);
        String url = null;
        try {
            url = channel.getString("iconUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        _LivePlayer.setBottomAd(url);
    }

    public LivePlayer getLivePlayer() {
        return _LivePlayer;
    }

    private RelativeLayout _NetPrompt;
    private PowerManager.WakeLock _WakeLock;
    /**
     * Seconds taken from the current source's "timeout" in onParsing; buffering that lasts (value
     * + 1) s triggers reload.
     */
    private int _ReloadTimeout = 5;
    private PlayStatePromptView _PlayStatePromptView;
    private LocationErrorView _LocationErrorView;
    private DebugView _DebugView;
    /**
     * Default until onCreate reads the real width.
     */
    private int _ScreenWidth = 1280;
    private RelativeLayout _RootView;
    private DataManager _DataManager;
    /**
     * Start position for the next setVideoSrc; only playback sets it above 0.
     */
    private int _StartPosition;
    private MyToast _MyToast;
    private ShieldAd shieldAd;
    /**
     * Starts true. It is false while the network is down, which blocks setVideoSrc and the replay
     * in onStart.
     */
    private boolean _NetStates = true;
    /**
     * Time of the last re-parse done by reload, set to 0 by each source change.
     */
    private long _PreReloadTime;
    /**
     * Time of the last back press that showed the exit hint.
     */
    private long _BackTime;
    private CenterToast _Toast;
    private ExecutorService _ThreadPool;
    /**
     * True once initData has run.
     */
    private boolean _HasBeenInit;
    private HeartBeat _HeartBeat;
    private VoiceController _VoiceController;
    /**
     * The single overlay view now shown, or null.
     */
    private SeldanixView _CurrentSeldanixView;
    private ChannelInfoView _ChannelInfoView;
    private ChidSelectView _ChidSelectView;
    private ChannelsView _ChannelsView;
    private MenuView _MenuView;
    private SetOperatorView _SetOperatorView;
    private TimeShiftPromptView _TimeShiftPromptView;
    private PlayBackPromptView _PlayBackPromptView;
    private LivePlayer _LivePlayer;
    /**
     * Created with the activity, so every message runs on the main looper. The branches are
     * independent and keyed by msg.what.
     */
    private Handler _UIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "msg:" + msg.what);
            if (msg.what == MSG_RegisterNetStatus) {// 网络开关检测处理
                if (NetConnectionHelper.isConnected()) {
                    Log.d(TAG, "网络恢复。");
                    // Acts only on a change of state. Reconnecting cancels the delayed offline
                    // prompt and removes the prompt. It also runs initData if that never ran, or
                    // replays the current channel if loading finished. Losing the network stops
                    // parsing and shows the prompt.
                    if (!_NetStates) {
                        removeMessages(MSG_ShowNetPrompt);
                        _NetStates = true;
                        if (!_HasBeenInit) {
                            initData();
                        } else if (getDataManager().isLoaded() && getParseManager().isLoaded()) {
                            getChannelController().playCurrent();
                        }
                        if (_NetPrompt != null) {
                            getRootView().removeView(_NetPrompt);
                            _NetPrompt = null;
                        }
                    }
                } else {
                    Log.d(TAG, "网络断开。");
                    if (_NetStates) {
                        _NetStates = false;
                        getSourceController().stopParsing();
                        showNetDisconnectDialog();
                    }
                }
            } else if (msg.what == MSG_FROM_PARSER) {
                String url;
                Map<String, String> headers = null;
                // obj is a url string, null from onPlayError, or a header map with the url under
                // "url".
                if (msg.obj == null || msg.obj instanceof String) {
                    url = (String) msg.obj;
                } else {
                    headers = (Map<String, String>) msg.obj;
                    url = headers.remove("url");
                }
                Log.d(TAG, "Seldanix got url from seldanixParser : " + url);
                // Null, empty, "-1" and "about:null" are treated as no playable url: the failed
                // prompt shows and the next source is tried after 300 ms. A failure arriving while
                // a parse runs and a next-source message is already queued is dropped.
                if (url == null || url.equals("") || url.equals("-1") || url.equals("about:null")) {
                    if (getParseManager().isParsing() && hasMessages(MSG_PlayNextSource)) {
                        Log.e(TAG, "can not playingnext");
                        return;
                    }
                    getPlayStatePromptView().showFailed();
                    sendEmptyMessageDelayed(MSG_PlayNextSource, 300);
                } else {
                    setVideoSrc(url, headers);
                }
            } else if (msg.what == MSG_HideChannelInfoView) {// 隐藏频道信息
                clearCurrentSeldanixView();
            } else if (msg.what == MSG_HideChannelsView) {
                // 无操作
            } else if (msg.what == MSG_RefreshChannelList) {// 频道列表数据指示变化处理
                // arg1 holds the index of the tab to refresh.
                int tab = msg.arg1;
                ArrayList<ChannelTab> tabs = getDataManager().getChannelManager().getTabs();
                ChannelList channelList = tabs.get(tab).getChannelList();
                getChannelsView().getChannelList().setData(channelList);
            } else if (msg.what == MSG_RefreshEpgList) {// EPG列表数据指示变化处理
                if (msg.obj == null) {
                    getChannelsView().getEpgList().setDay(null);
                } else {
                    getChannelsView().getEpgList().setDay((String) msg.obj);
                }
            } else if (msg.what == MSG_HideTimeShiftPromptView) {// 隐藏时移提示
                clearCurrentSeldanixView();
                getChannelController().setFocusId(0);
            } else if (msg.what == MSG_DoTimeShift) {// 时移
                // A zero offset means no shift: live state does nothing, and time shift returns to
                // live. Any other offset enables time shift over the current channel's play list.
                long requestTime = getTimeShiftPromptView().getCurrentOffset();
                getTimeShiftPromptView().resetOffset();
                if (requestTime == 0 && getSourceController().getLiveState() == 0)
                    return;
                if (requestTime == 0 && getSourceController().getLiveState() == 1) {
                    backToLive();
                    return;
                }
                int channelTabIndex = getChannelController().getTabIndex();
                int channelNumberIndex = getChannelController().getChannelIndex();
                JSONArray playList = getDataManager().getChannelManager().getChannel(channelTabIndex, channelNumberIndex).getJSONArray("playList");
                getSourceController().enableTimeShift(requestTime, playList);
            } else if (msg.what == MSG_ShowBufferPromptView) {
                // 显示缓冲
                String code = getChannelController().getCurrentChannel().getString("code");
                int srcid = getSourceController().getCurrentSource().getIntValue("srcid");
                getBufferPromptView().setSourceInfo(code, srcid);
                getBufferPromptView().show();
                WarnLog.onSourceLag();
            } else if (msg.what == MSG_HidePlayBackPromptView) {// 隐藏回看提示
                clearCurrentSeldanixView();
                getChannelController().setFocusId(0);
            } else if (msg.what == MSG_DoSeek) {// 回看Seek
                // arg1 is the seek position; ignored while no source is loaded.
                if (getSourceController().getCurrentSource() != null) {
                    _LivePlayer.seekTo(msg.arg1);
                }
            } else if (msg.what == MSG_ShowNetPrompt) {// 显示离线提示
                if (!_NetStates)
                    showNetDisconnectDialog();
            } else if (msg.what == MSG_PlayNextSource) {
                // Skipped while the parser is busy.
                if (!getParseManager().isParsing()) {
                    getSourceController().nextSource(false);
                } else {
                    Log.e(TAG, "can not playingnext");
                }
            } else if (msg.what == MSG_SHOW_PATCH_PROMPT) {
                // Scheduled 3 s after installing a patch that needs a restart; TINKER_LOADED
                // removes it if it comes first.
                _PatchPromptView = new PatchPromptView();
                _PatchPromptView.showPrompt(getSupportFragmentManager());
            }
        }

    };
    /**
     * Patch result receiver, registered in onCreate and unregistered in release.
     */
    private TinkerBroadcastReceiver _Receiver;
    private PermissionManager _PermissionManager;
    private ParseManager _ParseManager;
    /**
     * Current programme title set by doChannelChangeImp and read by isDisable.
     */
    String currentEpg;
    private long _StartTime;
    private PatchPromptView _PatchPromptView;
    /**
     * True between onStart and onStop; onNewIntent uses it to play at once or defer.
     */
    private boolean _Visible;
    private UpdateView _UpdateView;
    private SeldanixVersionUpdate _UpdateObj;
    /**
     * Player callbacks that feed failures, buffering and taps back into the handler, the
     * controllers and onKeyDown.
     */
    private LivePlayer.PlayerListener _PlayerListener = new LivePlayer.PlayerListener() {
        // Start time of the current stall, set when the buffer prompt is scheduled.
        private long lastBufferTime;

        @Override
        public void onPlayError() {
            // Reports a failure as a null MSG_FROM_PARSER, joining the no-url path. It does so
            // only when a source is loaded and no parse, pending url or pending next-source step
            // would already move playback on.
            if (getSourceController().getCurrentSource() != null &&
                    (!getParseManager().isParsing() && !getUIHandler().hasMessages(MSG_FROM_PARSER))
                    && !getUIHandler().hasMessages(MSG_PlayNextSource)) {
                Log.d(TAG, "发送报错消息");
                HandlerUtil.sendMessage(getUIHandler(), MSG_FROM_PARSER, null);
            }
        }

        @Override
        public void onRenderingStart() {
            JSONArray sources = getSourceController().getSources();
            Settings settings = Settings.getInstance(getApplicationContext());
            // The resolution hint shows once, when the source list has other than exactly one
            // entry, the video is at most 480 pixels wide and the sort mode is not 2.
            if (_ShowToast && sources != null && sources.size() != 1 && _LivePlayer.getVideoWidth() <= 480
                    && settings.getSourceSortMode() != 2) {
                _ShowToast = false;
                getMyToast().showMessage("若清晰度不佳，试试按菜单键切换播放源");
            }
            _RenderStarted = true;
            getPlayStatePromptView().hide();
            WarnLog.onSourceStartRender(_LivePlayer.getVideoWidth(), _LivePlayer.getVideoHeight());
            if (shieldAd != null) {
                shieldAd.hide();
                shieldAd = null;
            }
            // With playback focus the prompt gets a 5 s hide and fresh progress. Otherwise a
            // showing info view is shown again and hidden after 3 s. Either way the ad page is
            // then evaluated again for the current focus.
            if (getChannelController().getFocusId() == 6) {
                getUIHandler().sendEmptyMessageDelayed(MSG_HidePlayBackPromptView, 5000);
                getPlayBackPromptView().setProgress(_LivePlayer.getCurrentPosition(), _LivePlayer.getDuration());
            } else if (getChannelInfoView().isShowing()) {
                getChannelInfoView().show();
                getUIHandler().sendEmptyMessageDelayed(MainActivity.MSG_HideChannelInfoView, 3 * 1000);
            }
            onFocusStateChange(getChannelController().getFocusId());
        }

        @Override
        public void onBufferingChanged(boolean start) {
            // While not parsing, each buffering start, or a buffering end while paused, adds 500
            // to the time-shift start.
            if (!_ParseManager.isParsing() && (start || _LivePlayer.isPause()))
                getSourceController().setTimeShift(getSourceController().getTimeShiftStart() + 500);
            // A buffering end, a lost network or a running parse clears the prompt and closes the
            // lag record. A buffering start with nothing queued either schedules the prompt in
            // 1100 ms and records the time, or, if the prompt is up, reloads once (_ReloadTimeout
            // + 1) s have passed. Example: timeout 5, stall at 0, prompt at 1.1 s, a new buffering
            // start at 6.2 s reloads.
            if (!isConnected() || _ParseManager.isParsing() || !start) {
                getUIHandler().removeMessages(MSG_ShowBufferPromptView);
                if (getBufferPromptView().isShowing()) {
                    getBufferPromptView().hide();
                    WarnLog.onSourceLagOver();
                }
            } else {
                // 发送消息显示缓冲指示
                if (!getUIHandler().hasMessages(MSG_ShowBufferPromptView)) {
                    if (getBufferPromptView().isShowing()) {
                        long now = System.currentTimeMillis();
                        if (lastBufferTime == 0)
                            lastBufferTime = now;
                        Log.d(TAG, "buffer time:" + (now - lastBufferTime));
                        if (now - lastBufferTime >= (_ReloadTimeout + 1) * 1000) {
                            reload();
                        } else {
                            getBufferPromptView().refreshTimer();
                        }
                    } else {
                        lastBufferTime = System.currentTimeMillis();
                        getUIHandler().sendEmptyMessageDelayed(MSG_ShowBufferPromptView, 1100);
                    }
                }
            }
        }

        @Override
        public void onSeekComplete() {
            _LivePlayer.start();
        }

        // Swipes reuse the key path in live state only: swipe up acts as down (previous channel)
        // and swipe down as up (next channel).
        @Override
        public void onSwipeUp() {
            if (getSourceController().getLiveState() == 0) {
                onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
            }
        }

        @Override
        public void onSwipeDown() {
            if (getSourceController().getLiveState() == 0) {
                onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
            }
        }

        // At focus 0, a tap on the right half acts as menu and one on the left half as enter. With
        // the channel list or menu open, a tap acts as back. Example: on a 1280-wide player, x =
        // 700 opens the menu.
        @Override
        public void onSingleTap(MotionEvent event) {
            int focus = getChannelController().getFocusId();
            if (focus == 0) {
                Log.e(TAG, "x=" + event.getX() + "  width=" + _LivePlayer.getWidth());
                if (event.getX() > (_LivePlayer.getWidth() / 2)) {
                    onKeyDown(KeyEvent.KEYCODE_MENU, null);
                } else {
                    onKeyDown(KeyEvent.KEYCODE_ENTER, null);
                }
            } else if (focus == 1 || focus == 2) {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            getDebugView().setVideoSize(width, height);
        }

        // At the end of a playback programme the next one plays; completions in live or time shift
        // are ignored.
        @Override
        public void onPlaybackCompletion() {
            if (getSourceController().getLiveState() == 2) {
                try {
                    getChannelController().playNextPlayback();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
