package com.veldenia.nmagent.proxy.xmpp;

import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;

/**
 * Reads server settings from preferences on every call, so a changed preference takes effect on
 * the next login attempt.
 */
public class XmppConfig {
    public static String getServerHost() {
        String serverHost = getServerAddress()[0];
        return serverHost;
    }

    public static int getServerPort() {
        int serverPort = 5222;
        try {
            // An empty or non-numeric port makes parseInt throw; the error is logged and
            // 5222 is kept.
            serverPort = Integer.parseInt(getServerAddress()[1]);
        } catch (Exception e) {
            LogUtil.error("XMPPConfig", e);
        } finally {
            // Returning from finally discards any exception, so callers always get a port.
            return serverPort;
        }
    }

    /**
     * Host and port of the message server as BootService stores it: "mes_url", else "xmpp_url",
     * written as host[:port], with or without a scheme and a path. The port is "" when absent.
     */
    private static String[] getServerAddress() {
        String url = PrefsUtil.get("mes_url", PrefsUtil.get("xmpp_url", ""));
        url = url.replaceFirst("^[a-zA-Z]+://", "").split("/")[0];
        int colon = url.indexOf(':');
        return colon < 0 ? new String[]{url, ""} : new String[]{url.substring(0, colon), url.substring(colon + 1)};
    }

    public static String getDomain() {
        String mxmppDomain = PrefsUtil.get("xmpp_domain", "shike");
        return mxmppDomain;
    }
}
