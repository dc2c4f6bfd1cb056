/*
 * Runs a callback once, delay_ms after construction, on the constructing thread's Looper unless
 * cancel comes first. A background thread sleeps, then posts onTimeout(data) to a Handler made in
 * the constructor if the volatile flag is still clear.
 */
package cn.seldanix.live_utils;

import android.os.Handler;

public class SeldanixTimeout {
	private volatile boolean cancelled = false;
	private SeldanixTimeoutCallback callback = null;
	private int delayMs = 0;
	private Object data = null;
	
	public SeldanixTimeout(SeldanixTimeoutCallback callback, int delay_ms, Object data) {
		this.callback = callback;
		this.delayMs = delay_ms;
		this.data = data;
		final Handler msgHandler = new Handler();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A cancel that arrives after this check has passed cannot stop the posted
				// callback. An interrupt ends the sleep early and the callback still fires.
				if (!cancelled) {
					msgHandler.post(new Runnable() {
						
						@Override
						public void run() {
							callback.onTimeout(data);
						}
					});
				}
			}
		}).start();
		
	}
	public void cancel() {
		this.cancelled = true;
	}
}
