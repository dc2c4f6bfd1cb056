package com.veldenia.nmagent.proxy.xmpp;

import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;

/**
 * Reads server settings from preferences on every call, so a changed preference takes effect on
 * the next login attempt.
 */
public class XmppConfig {
    public static String getServerHost() {
        String serverHost = PrefsUtil.get("mes_host", "");
        return serverHost;
    }

    public static int getServerPort() {
        int serverPort = 5222;
        try {
            // An empty or non-numeric preference makes parseInt throw; the error is logged and
            // 5222 is kept.
            serverPort = Integer.parseInt(PrefsUtil.get("mes_port", ""));
        } catch (Exception e) {
            LogUtil.error("XMPPConfig", e);
        } finally {
            // Returning from finally discards any exception, so callers always get a port.
            return serverPort;
        }
    }

    public static String getDomain() {
        String mxmppDomain = PrefsUtil.get("xmpp_domain", "shike");
        return mxmppDomain;
    }
}
