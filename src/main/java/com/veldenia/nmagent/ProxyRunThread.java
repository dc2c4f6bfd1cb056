/*
 * Thread whose only work is calling MsgManager's login with false.
 */
package com.veldenia.nmagent;

import com.veldenia.nmagent.proxy.MsgManager;

public class ProxyRunThread extends Thread {
    @Override
    public void run() {
        super.run();
        MsgManager.getInstance().login(false);
    }
}
