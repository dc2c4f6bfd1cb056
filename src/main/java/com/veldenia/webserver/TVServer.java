package com.veldenia.webserver;

import com.veldenia.base.util.LogUtil;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The box's socket server for phone remotes. Each phone that connects is remembered in
 * ControlManager, so ProxyEngine.sendDataToPhone can reach it; what it sends is logged.
 */
public class TVServer extends Thread {

    private static final String TAG = "TVServer";
    private final int port;

    public TVServer(int port) {
        super("TVServer");
        this.port = port;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (ServerSocket server = new ServerSocket(port)) {
            LogUtil.debug(TAG, "listening on " + port);
            while (!isInterrupted()) {
                try (Socket client = server.accept()) {
                    String host = client.getInetAddress().getHostAddress();
                    ControlManager.getInstance().addClientHost(host);
                    client.setSoTimeout(5000);
                    InputStream in = client.getInputStream();
                    byte[] buffer = new byte[4096];
                    int read = in.read(buffer);
                    if (read > 0) {
                        LogUtil.debug(TAG, "from " + host + ": " + new String(buffer, 0, read, "UTF-8"));
                    }
                } catch (Exception e) {
                    LogUtil.error(TAG, "client: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "server on " + port + ": " + e.getMessage());
        }
    }
}
