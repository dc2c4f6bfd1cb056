/*
 * Keeps one process-wide Tigase jaxmpp client logged in to the XMPP server. login() stores the
 * credentials and, unless blocked by a one-minute throttle or an existing live connection, calls
 * scheduleLogin, which posts loginRunnable on the main-thread Handler. The runnable starts a
 * worker thread that configures the client from XmppConfig and calls jaxmpp.login(). Event-bus
 * handlers drive the retries: a logout schedules a relogin after the "xmpp_relogin_interval"
 * preference (default 300000 ms), a failed authentication tries in-band registration and retries 3
 * s after it succeeds, and an exception during login schedules a relogin after a 30 s pause. All
 * state is static and shared by these paths: the client, the credentials, lastLoginTime and
 * handlersAdded.
 */
package com.veldenia.nmagent.proxy.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.veldenia.base.util.AppKeyUtil;
import com.veldenia.base.util.LogUtil;
import com.veldenia.base.util.PrefsUtil;
import com.veldenia.nmagent.callback.StringCallback2;
import com.veldenia.nmagent.proxy.XmppMessageHandler;

import tigase.jaxmpp.core.client.AsyncCallback;
import tigase.jaxmpp.core.client.BareJID;
import tigase.jaxmpp.core.client.Connector;
import tigase.jaxmpp.core.client.JaxmppCore;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.XMPPException;
import tigase.jaxmpp.core.client.connector.StreamError;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.modules.auth.AuthModule;
import tigase.jaxmpp.core.client.xmpp.modules.auth.SaslModule;
import tigase.jaxmpp.core.client.xmpp.modules.chat.MessageModule;
import tigase.jaxmpp.core.client.xmpp.modules.registration.InBandRegistrationModule;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;
import tigase.jaxmpp.j2se.Jaxmpp;
import tigase.jaxmpp.j2se.Presence;
import tigase.jaxmpp.j2se.connection.ConnectionManager;

public class XmppUtil {


    private static XmppUtil instance = new XmppUtil();

    /**
     * Bound to the main looper, so loginRunnable runs on the UI thread; that is why the runnable
     * only starts a thread and leaves the network work to it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The one client reused by every login attempt; its event bus keeps every handler registered
     * on it.
     */
    static final Jaxmpp jaxmpp = new Jaxmpp();
    /**
     * Set by login() and read later by the worker thread and by in-band registration, so they hold
     * the values from the most recent accepted login() call.
     */
    private static String username;
    private static String password;

    private XmppUtil() {
    }

    public static XmppUtil getInstance() {
        return instance;
    }

    /**
     * Fired on each logout, so a dropped session is retried without a new login() call.
     */
    static final JaxmppCore.LoggedOutHandler loggedOutHandler = new JaxmppCore.LoggedOutHandler() {

        @Override
        public void onLoggedOut(SessionObject sessionObject) {
            LogUtil.debug("XMPPUtil", " onLoggedOut " + Thread.currentThread().getName());
            // The Long default means 300000 ms, that is 5 minutes, unless the preference overrides
            // it.
            scheduleLogin(PrefsUtil.get("xmpp_relogin_interval", Long.valueOf(300000L)));

        }
    };

    static {
        // Runs once at class load, so these two handlers are never duplicated, unlike the ones
        // added inside the worker thread.
        jaxmpp.getEventBus().addHandler(JaxmppCore.LoggedOutHandler.LoggedOutEvent.class, loggedOutHandler);
        jaxmpp.getEventBus().addHandler(JaxmppCore.LoggedInHandler.LoggedInEvent.class, new JaxmppCore.LoggedInHandler() {
            @Override
            public void onLoggedIn(SessionObject sessionObject) {
                LogUtil.debug("XMPPUtil", " onLoggedIn ");
                // Every successful login passes the client to the message handler again.
                XmppMessageHandler.getInstance().register(jaxmpp);
            }
        }

        );
    }

    /**
     * Runs on the main thread and only spawns a worker thread, so the network calls below stay off
     * the UI thread.
     */
    private static Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            LogUtil.debug("XMPPUtil", "xmpp login " +
                                    " username : " + username + " serverHost : " + XmppConfig.getServerHost() + " serverPort : " + XmppConfig.getServerPort()+"; pro id : "+Thread.currentThread().getName());
                            Presence.initialize(jaxmpp);
                            jaxmpp.getSessionObject().setProperty("COMPRESSION_DISABLED", true);
                            // 2 * 60 * 1000 = 120000 ms socket timeout; the keep-alive delay below
                            // is 30000 ms.
                            jaxmpp.getSessionObject().setProperty("PLAIN_SOCKET_TIMEOUT_KEY", 2 * 60 * 1000);
                            jaxmpp.getSessionObject().setProperty("KEEP_ALIVE_DELAY_KEY", 30 * 1000);

                            // Host, port and domain are read from preferences on every attempt, so
                            // a changed server URL takes effect at the next attempt.
                            jaxmpp.getConnectionConfiguration().setServer(XmppConfig.getServerHost());
                            jaxmpp.getConnectionConfiguration().setPort(XmppConfig.getServerPort());
                            // The JID is built as username@domain, for example user "a" with
                            // domain "d" gives "a@d".
                            jaxmpp.getConnectionConfiguration().setUserJID(BareJID.bareJIDInstance(username + "@" + XmppConfig.getDomain()));
                            jaxmpp.getConnectionConfiguration().setUserPassword(password);
                            jaxmpp.getConnectionConfiguration().setDomain(XmppConfig.getDomain());
                            jaxmpp.getConnectionConfiguration().setDisableTLS(false);

                            LogUtil.debug("XMPPUtil", "get app key :" + AppKeyUtil.getAppKey());
                            // The app key becomes the XMPP resource, so sessions of the same user
                            // differ by app key.
                            jaxmpp.getConnectionConfiguration().setResource(AppKeyUtil.getAppKey());
                            // The module and handlers are added on the first run only: the event
                            // bus keeps every handler added, so a retry would add another copy.
                            if (!handlersAdded) {
                            handlersAdded = true;
                            jaxmpp.getModulesManager().register(new MessageModule());

                            jaxmpp.getEventBus().addHandler(MessageModule.MessageReceivedHandler.MessageReceivedEvent.class, XmppMessageHandler.getInstance());
                            jaxmpp.getEventBus().addHandler(ConnectionManager.ConnectionClosedHandler.ConnectionClosedEvent.class, new ConnectionManager.ConnectionClosedHandler() {
                                @Override
                                public void onConnectionClosed(SessionObject sessionObject) {
                                    LogUtil.debug("XMPPUtil", " onConnectionClosed ");
                                    flushLog();
                                }
                            }
                            );

                            jaxmpp.getEventBus().addHandler(Connector.ErrorHandler.ErrorEvent.class, new Connector.ErrorHandler() {
                                @Override
                                public void onError(SessionObject sessionObject, StreamError condition, Throwable caught) {
                                    LogUtil.debug("XMPPUtil", " onError condition:" + condition + ", caught:" + caught);
                                }
                            }
                            );

                            jaxmpp.getEventBus().addHandler(AuthModule.AuthFailedHandler.AuthFailedEvent.class, new AuthModule.AuthFailedHandler() {

                                @Override
                                public void onAuthFailed(SessionObject sessionObject, SaslModule.SaslError error) {
                                    Log.w("XMPPUtil", " AuthFailedEvent() " + error);
                                    try {
                                        // A failed authentication is taken to mean an unknown
                                        // account: the same username and password are registered
                                        // in-band.
                                        InBandRegistrationModule imr = new InBandRegistrationModule();
                                        imr.setContext(jaxmpp.getContext());
                                        imr.register(username, password, null, new AsyncCallback() {

                                            @Override
                                            public void onError(Stanza responseStanza, XMPPException.ErrorCondition error) {
                                                LogUtil.debug("XMPPUtil", " -- register onError");
                                            }

                                            @Override
                                            public void onSuccess(Stanza responseStanza) {
                                                LogUtil.debug("XMPPUtil", " -- register onSuccess");
                                                // Only a successful registration schedules a new
                                                // attempt, 3000 ms later; error and timeout just
                                                // log, leaving retries to the logout and exception
                                                // paths.
                                                scheduleLogin(3000);
                                            }

                                            @Override
                                            public void onTimeout() {
                                                LogUtil.debug("XMPPUtil", " -- register onTimeout");
                                            }
                                        }
                                        );
                                    } catch (Exception e) {
                                        LogUtil.error("XMPPUtil", "auth exception:" + e.getMessage());
                                    }
                                }
                            }
                            );
                            }

                            // Drops any current session first so login() always starts a fresh
                            // connection.
                            if (jaxmpp.isConnected()) {
                                jaxmpp.disconnect();
                            }
                            jaxmpp.login();
                        } catch (Exception e) {
                            LogUtil.error("XMPPUtil", "thread exception:" + e.getMessage()+","+Thread.currentThread().getName());
                            // Resetting the throttle lets a caller's next login() go through at
                            // once instead of being refused for up to a minute.
                            lastLoginTime = 0;
                            try {
                                // This sleep blocks only the worker thread; after it the relogin
                                // is scheduled only if no other path has reconnected in the
                                // meantime.
                                Thread.sleep(30000);
                            } catch (InterruptedException e1) {
                            }
                            LogUtil.debug("XMPPUtil", "tread exception,isConnected:" + jaxmpp.isConnected());
                            if (!jaxmpp.isConnected())
                                scheduleLogin(PrefsUtil.get("xmpp_relogin_interval", Long.valueOf(300000L)));
                        }
                    }
                };
                thread.start();
            } catch (Exception e) {
                LogUtil.error("XMPPUtil", "runnable exception:" + e.getMessage());
                // Reached only if creating or starting the thread throws.
                scheduleLogin(PrefsUtil.get("xmpp_relogin_interval", Long.valueOf(300000L)));
            }
        }
    };

    /**
     * Time of the last accepted login() call in ms; 0 means no throttle.
     */
    private static long lastLoginTime = 0;
    private static boolean needReconnect = false;
    /**
     * Read and set on the worker thread, guarding the one-time handler setup.
     */
    private static boolean handlersAdded = false;

    public static void setRemoteLogger(StringCallback2 callback) {
        try {
            LogUtil.setRemoteLogger(callback);
        } catch (Exception e) {
            LogUtil.error("XMPPUtil", e.getMessage());
        }
    }

    /**
     * A call within 60000 ms of the previous accepted one is ignored even when forceLogin is true;
     * for example, calls at t=0 and t=45000 run only the first, while one at t=61000 goes on. If
     * not forced and already connected, a keepalive is sent and nothing else happens; if the
     * keepalive throws, a full login is scheduled.
     */
    public static void login(String name, String pwd, boolean forceLogin) {
        if (System.currentTimeMillis() - lastLoginTime < 1 * 60 * 1000) {
            LogUtil.debug("XMPPUtil", "xmpp has already login "+(System.currentTimeMillis() - lastLoginTime)+"ms later. return ");
            return;
        }
        lastLoginTime = System.currentTimeMillis();
        username = name;
        password = pwd;
        if (!forceLogin && !needReconnect && jaxmpp.isConnected()) {
            try {
                jaxmpp.keepalive();
                LogUtil.debug("XMPPUtil", "xmpp has already connected");
                return;
            } catch (JaxmppException e) {
                e.printStackTrace();
            }
        }
        // A 3000 ms delay, and any earlier pending attempt is replaced by this one.
        scheduleLogin(3000);
        needReconnect = false;
    }

    /**
     * Runs when the connection closes and detaches the remote logger set by setRemoteLogger.
     */
    public static void flushLog() {
        try {
            LogUtil.clearRemoteLogger();
        } catch (Exception e) {
            LogUtil.error("XMPPUtil", e.getMessage());
        }
    }

    /**
     * removeCallbacks first keeps at most one attempt queued: scheduleLogin(300000) followed by
     * scheduleLogin(3000) gives one run after 3000 ms. A worker thread that is already running is
     * not stopped.
     */
    private static void scheduleLogin(long delayed) {
        mainHandler.removeCallbacks(loginRunnable);
        LogUtil.debug("XMPPUtil", "login after :" + delayed);
        mainHandler.postDelayed(loginRunnable, (delayed));
    }

}
