package com.veldenia.nmagent.proxy;

import android.content.Context;

import com.veldenia.ProxyEngine;
import com.veldenia.base.util.AmCommandUtil;
import com.veldenia.base.util.JsonUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.nmagent.bean.MessageBody;
import com.veldenia.nmagent.callback.StringCallback2;
import com.veldenia.nmagent.proxy.xmpp.XmppConfig;
import com.veldenia.nmagent.proxy.xmpp.XmppUtil;
import com.veldenia.nmagent.util.CheckUtil;
import com.veldenia.nmagent.util.DeviceUtil;
import com.veldenia.nmagent.util.ParamUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tigase.jaxmpp.core.client.JID;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.xmpp.modules.chat.Chat;
import tigase.jaxmpp.core.client.xmpp.modules.chat.MessageModule;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;
import tigase.jaxmpp.j2se.Jaxmpp;

/**
 * Runs the commands the message server sends to the box. Only accounts of the box's own domain
 * ("xmpp_domain") are heard; others get no answer. A message body is a MessageBody in JSON;
 * its action says what to do:
 * <ul>
 * <li>"exec": runs each "am start|startservice|stopservice|broadcast ..." line of command; param
 * "pkg=..." names the target package of lines without -n;</li>
 * <li>"setprop": sets the system properties given in param as "key=value&amp;key=value";</li>
 * <li>"getprop": answers the system properties named in command, as "key=value&amp;...";</li>
 * <li>"check": requests each URL of command (CheckUtil);</li>
 * <li>"deviceinfo": answers the box's identity and network data in JSON;</li>
 * <li>"log" / "logoff": starts / stops sending each log line to the sender.</li>
 * </ul>
 * Each message is answered with a MessageBody (result "0", or "1" with errInfo) carrying the
 * action and the command result.
 */
public class XmppMessageHandler implements MessageModule.MessageReceivedHandler {

    private static final String TAG = "XmppMessageHandler";
    private static final XmppMessageHandler instance = new XmppMessageHandler();

    private volatile Jaxmpp jaxmpp;

    private XmppMessageHandler() {
    }

    public static XmppMessageHandler getInstance() {
        return instance;
    }

    /**
     * Keeps the logged-in client; answers go out through it.
     */
    public void register(Jaxmpp jaxmpp) {
        this.jaxmpp = jaxmpp;
    }

    @Override
    public void onMessageReceived(SessionObject sessionObject, Chat chat, Message stanza) {
        final JID from = stanza.getFrom() != null ? stanza.getFrom() : chat.getJid();
        LogUtil.debug(TAG, "message from " + from + ": " + stanza.getBody());
        if (from == null || !XmppConfig.getDomain().equals(from.getBareJid().getDomain())) {
            return;
        }
        MessageBody reply = MessageBody.build();
        try {
            MessageBody request = JsonUtil.getInstance().fromJson(stanza.getBody(), MessageBody.class);
            if (request == null || request.getAction() == null) {
                throw new IllegalArgumentException("no action");
            }
            reply.setAction(request.getAction());
            reply.setCommand(request.getCommand());
            reply.setCommandResult(handle(request, from));
        } catch (Exception e) {
            LogUtil.error(TAG, "message error: " + e.getMessage());
            reply.setResult("1");
            reply.setErrInfo(String.valueOf(e.getMessage()));
        }
        send(from, JsonUtil.getInstance().toJson(reply));
    }

    private String handle(MessageBody request, final JID from) {
        String action = request.getAction();
        List<String> command = request.getCommand() != null ? request.getCommand() : new ArrayList<String>();
        Map<String, String> params = ParamUtil.parseKeyValues(request.getParam(), "&", "=");
        StringBuilder result = new StringBuilder();
        if ("exec".equals(action)) {
            Context context = ProxyEngine.getContext();
            if (context == null) {
                throw new IllegalStateException("no context");
            }
            for (String line : command) {
                boolean started = AmCommandUtil.execCommand(context, line, params.get("pkg"));
                result.append(result.length() > 0 ? "&" : "").append(started ? "0" : "1");
            }
        } else if ("setprop".equals(action)) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                DeviceUtil.setSystemProperty(entry.getKey(), entry.getValue());
            }
        } else if ("getprop".equals(action)) {
            for (String key : command) {
                result.append(result.length() > 0 ? "&" : "").append(key).append("=")
                        .append(DeviceUtil.getSystemProperty(key, ""));
            }
        } else if ("check".equals(action)) {
            for (String url : command) {
                CheckUtil.checkDevice(url);
            }
        } else if ("deviceinfo".equals(action)) {
            Map<String, String> info = new TreeMap<String, String>();
            info.put("serialNumber", DeviceUtil.getSerialNumber());
            info.put("mac", DeviceUtil.getMacAddress());
            info.put("smartId", DeviceUtil.getSmartId());
            info.put("areaCode", DeviceUtil.getAreaCode());
            info.put("userId", DeviceUtil.getUserId());
            info.put("hardwareVersion", DeviceUtil.getHardwareVersion());
            info.put("ip", DeviceUtil.getIpAddress());
            info.put("gatewayIp", DeviceUtil.getGatewayIp());
            info.put("wifiSsid", DeviceUtil.getWifiSsid());
            result.append(JsonUtil.getInstance().toJson(info));
        } else if ("log".equals(action)) {
            XmppUtil.setRemoteLogger(new StringCallback2() {
                @Override
                public void onResult(String line) {
                    send(from, line);
                }
            });
        } else if ("logoff".equals(action)) {
            XmppUtil.flushLog();
        } else {
            throw new IllegalArgumentException("unknown action " + action);
        }
        return result.toString();
    }

    /**
     * Logs nothing itself: it also carries the remote log, where a log line per send would loop.
     */
    private void send(JID to, String body) {
        Jaxmpp client = jaxmpp;
        if (client == null) {
            return;
        }
        try {
            client.getModulesManager().getModule(MessageModule.class).sendMessage(to, body);
        } catch (Exception ignored) {
        }
    }
}
