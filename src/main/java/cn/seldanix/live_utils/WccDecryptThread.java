/*
 * Runs decryptString on a worker thread and passes its result, or "error", to the callback; all
 * three fields must be set before start().
 */
package cn.seldanix.live_utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;

final class WccDecryptThread extends Thread {
	Wcc.CallBack callback;
	Context context;
	String encrypted;

	public void run() {
		try {
			this.callback.onDecrypted(Wcc.decryptString(
					this.context, this.encrypted));
		} catch (UnsupportedEncodingException e) {
			this.callback.onDecrypted("error");
			e.printStackTrace();
		}
	}
}
