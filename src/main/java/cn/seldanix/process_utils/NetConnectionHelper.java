/*
 * Tracks whether the device has an active network and what kind of link it is, and runs deferred
 * callbacks once a suitable connection appears. A single process-wide instance, created by doInit,
 * reads ConnectivityManager when it is built and again on each connectivity broadcast. The
 * broadcast receiver is registered only while the static paused flag is false, which onResume and
 * onPause toggle. Connected callbacks run at once if the current link qualifies; otherwise they
 * are queued until updateConnectionStatus drains them. Status listeners run on every update. Call
 * doInit first: only the connected-callback register and unregister paths check for a missing
 * instance.
 */
package cn.seldanix.process_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

public class NetConnectionHelper {
    private static final String TAG = "NetConnectionHelper";

    private static NetConnectionHelper sInstance = null;
    /**
     * Starts true, so an instance built before any onResume does not listen for broadcasts.
     * Because the flag is static, an onResume that comes before doInit is still honoured by the
     * constructor.
     */
    private static boolean sIsActivityPaused = true;

    private Context mContext = null;
    private NetworkChangeReceiver mNetworkChangeReceiver = null;
    /**
     * Only STATUS_NO_CONNECTION and STATUS_CONNECTED are ever assigned. isConnectedInternal treats
     * any value other than STATUS_NO_CONNECTION as connected.
     */
    private int mConnectStatus = STATUS_NO_CONNECTION;
    private String mLinkTypeName = LINK_TYPE_NAME_NONE;
    /**
     * One-shot callbacks waiting for a qualifying connection. setConnectedCallback removes an
     * earlier entry for the same Runnable before adding, so each Runnable appears at most once,
     * compared by identity.
     */
    private ArrayList<CallbackStruct> mConnectedCallbacks = new ArrayList<CallbackStruct>();
    /**
     * Runs on every status update, not just once. changeNetStatusListener keeps each Runnable at
     * most once, compared by identity.
     */
    private ArrayList<Runnable> mNetStatusListeners = new ArrayList<Runnable>();

    public static final String LINK_TYPE_NAME_NONE = "none";
    public static final String LINK_TYPE_NAME_WIFI = "wifi";
    public static final String LINK_TYPE_NAME_ETHERNET = "ethernet";
    public static final String LINK_TYPE_NAME_MOBILE = "mobile";

    private static final String CONDITION_ANY = "any";
    private static int STATUS_NO_CONNECTION = 0;
    private static int STATUS_CONNECTED = 1;
    private static int STATUS_CONNECT_BUT_NO_INTERNET = 2;

    /**
     * Pairs a pending callback with whether a mobile link is enough to trigger it.
     */
    private class CallbackStruct {
        public Runnable callback_ = null;
        public boolean supportMobile_ = false;

        public CallbackStruct(Runnable callback, boolean supportMobile) {
            callback_ = callback;
            supportMobile_ = supportMobile;
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectionStatus();
        }
    }

    /**
     * Reads the status right away, so isConnected and getLinkTypeName give real values before any
     * broadcast arrives.
     */
    private NetConnectionHelper(Context context) {
        mContext = context;

        updateConnectionStatus();

        if (!sIsActivityPaused) {
            registerReceiver();
        }
    }

    /**
     * Only the first call creates the instance. Later calls, and their contexts, are ignored.
     */
    public static void doInit(Context context) {
        if (sInstance == null) {
            sInstance = new NetConnectionHelper(context);
        }
    }

    public static boolean isConnected() {
        return sInstance.isConnectedInternal();
    }

    public static String getLinkTypeName() {
        return sInstance.mLinkTypeName;
    }

    public static void registerConnectedCallback(Runnable callback) {
        registerConnectedCallback(callback, false);
    }

    public static void registerConnectedCallback(Runnable callback, boolean supportMobile) {
        if (sInstance == null) {
            Log.e(TAG, "NOT inited on register");

            return ;
        }

        if (null == callback) {
            Log.e(TAG, "registerConnectedCallback(): callback is NULL");

            return ;
        }

        sInstance.setConnectedCallback(callback, supportMobile);
    }

    public static void unregisterConnectedCallbacks(Runnable callback) {
        if (sInstance == null) {
            Log.e(TAG, "NOT inited on unregister");

            return ;
        }

        if (null == callback) {
            Log.e(TAG, "unregisterConnectedCallbacks(): callback is NULL");

            return ;
        }

        sInstance.unsetConnectedCallback(callback);
    }

    public static void registerNetStatusListener(Runnable callback) {
        sInstance.changeNetStatusListener(callback, true);
    }

    public static void unregisterNetStatusListener(Runnable callback) {
        sInstance.changeNetStatusListener(callback, false);
    }

    public static void callWhenNetworkConnected(Runnable callback) {
        callWhenNetworkConnected(callback, false);
    }

    /**
     * The callback runs at most once: either immediately, or on the first later update whose link
     * qualifies.
     */
    public static void callWhenNetworkConnected(Runnable callback, boolean supportMobile) {
        if (null == callback) {
            Log.e(TAG, "callWhenNetworkConnected(): callback is NULL");

            return ;
        }

        registerConnectedCallback(callback, supportMobile);
    }

    /**
     * Registers for connectivity broadcasts; a status refresh then happens only when a broadcast
     * is delivered.
     */
    public static void onResume() {
        sIsActivityPaused = false;

        if (sInstance != null) {
            sInstance.registerReceiver();
        }
    }

    /**
     * Stops broadcasts, so status and queued callbacks stay frozen until the next onResume.
     */
    public static void onPause() {
        sIsActivityPaused = true;

        if (sInstance != null) {
            sInstance.unregisterReceiver();
        }
    }

    private void setConnectedCallback(Runnable callback, boolean supportMobile) {
        // Example: connected over mobile with supportMobile false, the callback is queued; a later
        // broadcast reporting wifi then runs it.
        if (isConnectedInternal() && (supportMobile || (!mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE)))) {
            callback.run();
        } else {
            tryRemoveOldCallback(callback);
            mConnectedCallbacks.add(new CallbackStruct(callback, supportMobile));
        }
    }

    private void unsetConnectedCallback(Runnable callback) {
        tryRemoveOldCallback(callback);
    }

    /**
     * Adding a Runnable that is already present does nothing. Removing deletes the first identical
     * entry, and nothing happens if there is none.
     */
    private void changeNetStatusListener(Runnable callback, boolean addFlag) {
        boolean find = false;

        for (int i = 0; i < mNetStatusListeners.size(); i++) {
            if (mNetStatusListeners.get(i) == callback) {
                if (!addFlag) {
                    mNetStatusListeners.remove(i);
                }

                find = true;
                break;
            }
        }

        if (!find && addFlag) {
            mNetStatusListeners.add(callback);
        }
    }

    /**
     * Removes only the first identical entry, which is enough because setConnectedCallback keeps
     * entries unique.
     */
    private void tryRemoveOldCallback(Runnable callback) {
        for (int i = 0; i < mConnectedCallbacks.size(); i++) {
            if (mConnectedCallbacks.get(i).callback_ == callback) {
                mConnectedCallbacks.remove(i);
                break;
            }
        }
    }

    /**
     * The null check makes repeated onResume calls harmless, and unregisterReceiver resets the
     * field so the next resume registers again.
     */
    private void registerReceiver() {
        if (null != mNetworkChangeReceiver) {
            Log.i(TAG, "registerReceiver(): already registered");
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            mNetworkChangeReceiver = new NetworkChangeReceiver();
            mContext.registerReceiver(mNetworkChangeReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        if (null != mNetworkChangeReceiver) {
            mContext.unregisterReceiver(mNetworkChangeReceiver);
            mNetworkChangeReceiver = null;
        }
    }

    private void updateConnectionStatus() {
        ConnectivityManager connectionManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            mConnectStatus = STATUS_CONNECTED;

            // Any connected type other than ethernet or mobile is reported as wifi.
            if (networkInfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_ETHERNET)) {
                mLinkTypeName = LINK_TYPE_NAME_ETHERNET;
            } else if (networkInfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_MOBILE)) {
                mLinkTypeName = LINK_TYPE_NAME_MOBILE;
            } else {
                mLinkTypeName = LINK_TYPE_NAME_WIFI;
            }
        } else {
            mConnectStatus = STATUS_NO_CONNECTION;
            mLinkTypeName = LINK_TYPE_NAME_NONE;
        }

        Log.i(TAG, "current net status: connected=" + isConnectedInternal() + " type_name=" + mLinkTypeName + " ConnectedCallbackSize=" + mConnectedCallbacks.size());

        if (isConnectedInternal() && mConnectedCallbacks.size() > 0) {
            // Collect eligible callbacks first, then run them in registration order
            ArrayList<Runnable> runnerList = new ArrayList<Runnable>();

            // Walking backwards lets remove(i) leave the indices still to visit unchanged.
            // runnerList therefore holds the newest callback first; for example, a queue [A,B,C]
            // yields [C,B,A]. Callbacks that are ineligible on mobile stay queued.
            for (int i = mConnectedCallbacks.size() - 1; i >= 0; i--) {
                CallbackStruct fResult = mConnectedCallbacks.get(i);

                if (fResult.supportMobile_ || (!mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE))) {
                    Log.i(TAG, "Connect callback invoke index=" + i + " Runner=" + fResult.callback_);

                    runnerList.add(fResult.callback_);
                    mConnectedCallbacks.remove(i);
                }
            }

            // Entries are taken off the queue before any callback runs, so a callback that
            // registers or unregisters callbacks cannot disturb this loop.
            for (int i = runnerList.size() - 1; i >= 0; i--) {
                Runnable fCallback = runnerList.get(i);

                Log.i(TAG, "Run runner=" + fCallback);
                fCallback.run();
            }
        }

        // Iterating a copy lets a listener unregister itself, or others, while the list is being
        // run.
        ArrayList<Runnable> listeners = new ArrayList<Runnable>(mNetStatusListeners);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).run();
        }
    }

    private boolean isConnectedInternal() {
        return mConnectStatus != STATUS_NO_CONNECTION;
    }
}
