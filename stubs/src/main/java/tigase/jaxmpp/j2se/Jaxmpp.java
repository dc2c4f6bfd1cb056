// Stand-in for tigase jaxmpp (not served on Maven Central): the client with its transport. It logs
// in over a plain TCP socket to the XMPP server stand-in (standin.xmpp.XmppServer), one URL-encoded
// text line per request, and hands the messages the server delivers to the MessageModule.
package tigase.jaxmpp.j2se;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import tigase.jaxmpp.core.client.BareJID;
import tigase.jaxmpp.core.client.Connector;
import tigase.jaxmpp.core.client.JID;
import tigase.jaxmpp.core.client.JaxmppCore;
import tigase.jaxmpp.core.client.connector.StreamError;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.modules.auth.AuthModule;
import tigase.jaxmpp.core.client.xmpp.modules.auth.SaslModule;
import tigase.jaxmpp.core.client.xmpp.modules.chat.MessageModule;
import tigase.jaxmpp.j2se.connection.ConnectionManager;

public class Jaxmpp extends JaxmppCore {

    private static final int DEFAULT_SOCKET_TIMEOUT = 120000;
    private static final int DEFAULT_KEEP_ALIVE_DELAY = 30000;

    private final ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
    private volatile Socket socket;
    private BufferedReader in;
    private Writer out;
    private volatile boolean loggedIn;
    private volatile Socket readingSocket;

    public Jaxmpp() {
        super(new Transport());
        ((Transport) context.getConnector()).jaxmpp = this;
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    @Override
    public boolean isConnected() {
        Socket s = socket;
        return loggedIn && s != null && !s.isClosed();
    }

    /**
     * Connects and logs in, blocking until the server answers. A refused login fires
     * AuthFailedEvent while the connection is still open (so a handler can register), then
     * closes it.
     */
    @Override
    public synchronized void login() throws JaxmppException {
        ConnectionConfiguration config = connectionConfiguration;
        String host = isEmpty(config.getServer()) ? config.getDomain() : config.getServer();
        BareJID user = config.getUserJID();
        if (isEmpty(host) || user == null) {
            throw new JaxmppException("no server or user configured");
        }
        int timeout = intProperty("PLAIN_SOCKET_TIMEOUT_KEY", DEFAULT_SOCKET_TIMEOUT);
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, config.getPort()), timeout);
            s.setSoTimeout(timeout);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            socket = s;
        } catch (IOException e) {
            throw new JaxmppException("cannot connect to " + host + ":" + config.getPort(), e);
        }
        String reply = context.getConnector().request("LOGIN " + encode(user.getLocalpart()) + " "
                + encode(user.getDomain()) + " " + encode(config.getUserPassword()) + " "
                + encode(config.getResource() == null ? "" : config.getResource()));
        if (reply == null || !reply.startsWith("OK")) {
            eventBus.fire(new AuthModule.AuthFailedHandler.AuthFailedEvent(sessionObject,
                    SaslModule.SaslError.not_authorized));
            close();
            eventBus.fire(new ConnectionManager.ConnectionClosedHandler.ConnectionClosedEvent(sessionObject));
            return;
        }
        loggedIn = true;
        if (Boolean.TRUE.equals(sessionObject.getProperty(Presence.ENABLED))) {
            context.getConnector().send("PRESENCE available");
        }
        startReading(socket);
        eventBus.fire(new JaxmppCore.LoggedInHandler.LoggedInEvent(sessionObject));
    }

    /**
     * Ends the session from this side; no LoggedOutEvent follows, unlike a session the server or
     * the network ends.
     */
    @Override
    public void disconnect() throws JaxmppException {
        loggedIn = false;
        try {
            context.getConnector().send("QUIT");
        } catch (JaxmppException ignored) {
        }
        close();
    }

    @Override
    public void keepalive() throws JaxmppException {
        if (!isConnected()) {
            throw new JaxmppException("not connected");
        }
        context.getConnector().send("PING");
    }

    private void startReading(final Socket s) {
        final int keepAlive = intProperty("KEEP_ALIVE_DELAY_KEY", DEFAULT_KEEP_ALIVE_DELAY);
        final int timeout = intProperty("PLAIN_SOCKET_TIMEOUT_KEY", DEFAULT_SOCKET_TIMEOUT);
        readingSocket = s;
        Thread reader = new Thread("jaxmpp-reader") {
            @Override
            public void run() {
                Throwable failure = null;
                StreamError condition = StreamError.undefined_condition;
                try {
                    s.setSoTimeout(keepAlive);
                    long idle = 0;
                    while (true) {
                        String line;
                        try {
                            line = in.readLine();
                        } catch (SocketTimeoutException e) {
                            idle += keepAlive;
                            if (idle >= timeout) {
                                condition = StreamError.connection_timeout;
                                throw e;
                            }
                            context.getConnector().send("PING");
                            continue;
                        }
                        if (line == null) {
                            break;
                        }
                        idle = 0;
                        String[] parts = line.split(" ");
                        MessageModule module = modulesManager.getModule(MessageModule.class);
                        if ("MESSAGE".equals(parts[0]) && parts.length == 4 && module != null) {
                            module.onMessage(JID.jidInstance(decode(parts[1])), JID.jidInstance(decode(parts[2])),
                                    decode(parts[3]));
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                } finally {
                    if (readingSocket == s) {
                        readingSocket = null;
                    }
                    boolean lost = loggedIn && socket == s;
                    if (socket == s) {
                        close();
                    }
                    if (lost && failure != null) {
                        eventBus.fire(new Connector.ErrorHandler.ErrorEvent(sessionObject, condition, failure));
                    }
                    eventBus.fire(new ConnectionManager.ConnectionClosedHandler.ConnectionClosedEvent(sessionObject));
                    if (lost) {
                        eventBus.fire(new JaxmppCore.LoggedOutHandler.LoggedOutEvent(sessionObject));
                    }
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private void close() {
        loggedIn = false;
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private int intProperty(String key, int defaultValue) {
        Object value = sessionObject.getProperty(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Transport implements Connector {
        Jaxmpp jaxmpp;

        @Override
        public String request(String line) throws JaxmppException {
            if (jaxmpp.readingSocket != null && jaxmpp.readingSocket == jaxmpp.socket) {
                throw new JaxmppException("the session is reading the connection");
            }
            send(line);
            try {
                return jaxmpp.in.readLine();
            } catch (IOException e) {
                throw new JaxmppException("no answer to " + line.split(" ")[0], e);
            }
        }

        @Override
        public void send(String line) throws JaxmppException {
            Socket s = jaxmpp.socket;
            if (s == null) {
                throw new JaxmppException("not connected");
            }
            try {
                synchronized (this) {
                    jaxmpp.out.write(line + "\n");
                    jaxmpp.out.flush();
                }
            } catch (IOException e) {
                throw new JaxmppException("send failed", e);
            }
        }
    }
}
