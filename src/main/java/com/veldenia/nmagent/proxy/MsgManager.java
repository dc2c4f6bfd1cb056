package com.veldenia.nmagent.proxy;

import android.text.TextUtils;

import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.nmagent.proxy.xmpp.XmppUtil;
import com.veldenia.nmagent.util.DeviceUtil;

import cn.seldanix.process_utils.MathProxy;

/**
 * Logs the box in to the message server. The account is the box's own: the user name is its
 * serial number (ethernet MAC, else the install's device id) and the password is derived from it
 * and the app key, so the same credentials serve the in-band registration that XmppUtil makes
 * when the server does not know the box yet.
 */
public class MsgManager {

    private static final String TAG = "MsgManager";
    private static final MsgManager instance = new MsgManager();

    private MsgManager() {
    }

    public static MsgManager getInstance() {
        return instance;
    }

    /**
     * Blocks while the serial number is read, so it is called off the main thread
     * (ProxyRunThread).
     *
     * @param force log in again even when the connection is up
     */
    public void login(boolean force) {
        String username = DeviceUtil.getSerialNumber();
        if (TextUtils.isEmpty(username)) {
            LogUtil.error(TAG, "no serial number, no login");
            return;
        }
        username = username.toLowerCase();
        XmppUtil.login(username, MathProxy.getMd5(username + AppKeyUtil.getAppKey()), force);
    }
}
