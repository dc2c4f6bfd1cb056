package com.veldenia.webserver;

import com.veldenia.base.util.LogUtil;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The phones that connected to the TV server, and sending data back to them.
 */
public class ControlManager {

    private static final ControlManager instance = new ControlManager();

    private final List<String> clientHosts = new ArrayList<>();

    public static ControlManager getInstance() {
        return instance;
    }

    public synchronized List<String> getClientHosts() {
        return new ArrayList<>(clientHosts);
    }

    synchronized void addClientHost(String host) {
        if (!clientHosts.contains(host)) {
            clientHosts.add(host);
        }
    }

    /**
     * Sends the data to the phone's socket port; a phone that cannot be reached is dropped from
     * the list.
     */
    public void sendSocketMessage(String host, byte[] data, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } catch (Exception e) {
            LogUtil.error("ControlManager", "send to " + host + ":" + port + " failed: " + e.getMessage());
            synchronized (this) {
                clientHosts.remove(host);
            }
        }
    }
}
