package cn.seldanix.live_utils;

/**
 * Runs on the thread that built the SeldanixTimeInterval and gets its data object.
 */
public interface SeldanixTimeIntervalCallback {
	public void onTick(Object data);
}
