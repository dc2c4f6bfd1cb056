// Stand-in for the iQIYI TV client SDK (com.qiyi.tv.client.ConnectionListener), which is not served.
package com.qiyi.tv.client;

public interface ConnectionListener {
    void onConnected();

    void onAuthSuccess();

    void onDisconnected();

    void onError(int errorCode);
}
