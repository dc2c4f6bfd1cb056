// Stand-in for the XMPP message server that commands the boxes (not rebuilt). It listens on
// 127.0.0.1 (or the property backend.address, as the backend stand-in) and speaks the line
// protocol of the jaxmpp stand-in (tigase.jaxmpp.j2se.Jaxmpp): one line per request, fields
// separated by a space and URL-encoded (UTF-8).
//   client -> server: LOGIN user domain password resource   answer: OK | FAIL not-authorized
//                     REGISTER user password                answer: OK | FAIL conflict
//                     PRESENCE available | MESSAGE to body | PING (answer PONG) | QUIT
//   server -> client: MESSAGE from to body
// Accounts live in memory. Lines typed on standard input, "<jid> <text>", are sent to the logged-in
// client with that address (full or bare) from "console@<its domain>"; "who" lists the clients.
// Messages to an address with no client are printed. Run: java standin.xmpp.XmppServer [port]
package standin.xmpp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XmppServer {

    private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    /** Full address of each logged-in client to its session. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final ServerSocket serverSocket;

    public XmppServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1")));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Accepts clients on background threads.
     */
    public void start() {
        Thread acceptor = new Thread("xmpp-accept") {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        new Session(serverSocket.accept()).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Session session : sessions.values()) {
            session.close();
        }
    }

    /**
     * Delivers a message to every client whose full or bare address is "to".
     *
     * @return whether a client got it
     */
    public boolean deliver(String from, String to, String body) {
        boolean delivered = false;
        for (Session session : sessions.values()) {
            if (to.equals(session.jid) || to.equals(session.bareJid)) {
                delivered |= session.send("MESSAGE " + encode(from) + " " + encode(session.jid) + " " + encode(body));
            }
        }
        return delivered;
    }

    private class Session extends Thread {
        private final Socket socket;
        private Writer out;
        private volatile String jid;
        private volatile String bareJid;

        Session(Socket socket) {
            super("xmpp-session");
            setDaemon(true);
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                String line;
                while ((line = in.readLine()) != null && !"QUIT".equals(line)) {
                    handle(line.split(" "));
                }
            } catch (IOException ignored) {
            } finally {
                if (jid != null && sessions.get(jid) == this) {
                    sessions.remove(jid);
                    System.out.println(jid + " offline");
                }
                close();
            }
        }

        private void handle(String[] f) {
            String command = f[0];
            if ("LOGIN".equals(command) && f.length >= 4) {
                String user = decode(f[1]);
                String password = accounts.get(user);
                if (password == null || !password.equals(decode(f[3]))) {
                    send("FAIL not-authorized");
                    return;
                }
                bareJid = user + "@" + decode(f[2]);
                jid = f.length > 4 && f[4].length() > 0 ? bareJid + "/" + decode(f[4]) : bareJid;
                Session old = sessions.put(jid, this);
                if (old != null) {
                    old.close();
                }
                send("OK");
            } else if ("REGISTER".equals(command) && f.length == 3) {
                String user = decode(f[1]);
                String password = decode(f[2]);
                String known = accounts.putIfAbsent(user, password);
                send(known == null || known.equals(password) ? "OK" : "FAIL conflict");
            } else if ("PRESENCE".equals(command) && jid != null) {
                System.out.println(jid + " " + (f.length > 1 ? f[1] : "available"));
            } else if ("MESSAGE".equals(command) && jid != null && f.length == 3) {
                String to = decode(f[1]);
                String body = decode(f[2]);
                if (!deliver(jid, to, body)) {
                    System.out.println(jid + " -> " + to + ": " + body);
                }
            } else if ("PING".equals(command)) {
                send("PONG");
            }
        }

        synchronized boolean send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        XmppServer server = new XmppServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222);
        server.start();
        System.out.println("xmpp stand-in on " + server.serverSocket.getInetAddress().getHostAddress() + ":" + server.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = console.readLine()) != null) {
            line = line.trim();
            if ("who".equals(line)) {
                System.out.println(server.sessions.keySet());
                continue;
            }
            int space = line.indexOf(' ');
            if (space > 0) {
                String to = line.substring(0, space);
                String domain = to.contains("@") ? to.substring(to.indexOf('@') + 1).split("/")[0] : to;
                if (!server.deliver("console@" + domain, to, line.substring(space + 1))) {
                    System.out.println("no client " + to);
                }
            }
        }
    }
}
