/*
 * Repeats a callback every delay_ms on the thread that constructed the object, until cancel is
 * called. A background thread sleeps, checks the volatile flag, then posts onTick(data) to a
 * Handler created in the constructor, so construction needs a thread with a Looper.
 */
package cn.seldanix.live_utils;

import android.os.Handler;

public class SeldanixTimeInterval {
	private volatile boolean cancelled = false;
	private SeldanixTimeIntervalCallback callback = null;
	private int intervalMs = 0;
	private Object data = null;
	
	public SeldanixTimeInterval(SeldanixTimeIntervalCallback callback, int delay_ms, Object data) {
		this.callback = callback;
		this.intervalMs = delay_ms;
		this.data = data;
		final Handler msgHandler = new Handler();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(intervalMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The flag is checked only after each sleep, so cancel takes effect within one
					// interval and a tick already posted still runs. An interrupt only cuts that
					// sleep short.
					if (cancelled) {
						break;
					}
					msgHandler.post(new Runnable() {
						
						@Override
						public void run() {
							callback.onTick(data);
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
