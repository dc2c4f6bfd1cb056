package cn.seldanix.live_utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;

final class Wcc$1 extends Thread {
	/* synthetic */ Wcc.CallBack val$callback;
	/* synthetic */ Context val$context;
	/* synthetic */ String val$encrypted;

	/**
	 * Decrypts on this worker thread, and the callback also runs here. It gets "error" if UTF-8 is
	 * unsupported.
	 */
	public void run() {
		try {
			this.val$callback.onDecrypted(Wcc.decryptString(
					this.val$context, this.val$encrypted));
		} catch (UnsupportedEncodingException e) {
			this.val$callback.onDecrypted("error");
			e.printStackTrace();
		}
	}
}
