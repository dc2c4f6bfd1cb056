package cn.seldanix.live_utils;

/**
 * Gets the data object given to SeldanixTimeout, on the thread that built it.
 */
public interface SeldanixTimeoutCallback {
	public void onTimeout(Object data);
}
