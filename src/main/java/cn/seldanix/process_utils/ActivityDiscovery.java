/*
 * Works out the address range of the current /24 subnet from NetInfo and runs a DefaultDiscovery
 * task over that range. It records each host passed to addHost and forwards the host's IP to the
 * listener. The constructor computes the range, and startDiscovering cancels any earlier task,
 * starts a new one and resets the host list. mDiscoveryTask holds the single current task.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

public class ActivityDiscovery {
	private final String TAG = "ActivityDiscovery";
	private static LayoutInflater mInflater;
	private List<HostBean> hosts;

	public static final long VIBRATE = 250;
	public static final int SCAN_PORT_RESULT = 1;

	public static final int MENU_SCAN_SINGLE = 0;
	public static final int MENU_OPTIONS = 1;
	public static final int MENU_HELP = 2;
	private static final int MENU_EXPORT = 3;

	protected NetInfo net = null;
	private int currentNetwork = 0;
	private long network_ip = 0;
	private long network_start = 0;
	private long network_end = 0;

	private DefaultDiscovery mDiscoveryTask = null;

	public static interface IpScanListener {
		public void onIpScanned(String ip);
	}

	private IpScanListener mListener = null;

	public ActivityDiscovery(Context ctx, IpScanListener listener) {
		mListener = listener;

		net = new NetInfo(ctx);
		setInfo();
	}

	protected void setInfo() {
		// Recomputes only when the NetInfo hash differs from the last one seen, and cancels any
		// running task first so it cannot keep scanning an old range.
		if (currentNetwork != net.hashCode()) {
			Log.i(TAG, "Network info has changed");
			currentNetwork = net.hashCode();

			// Cancel currently running tasks
			cancelTasks();

			// Calculate network start & end addresses
			network_ip = NetInfo.getUnsignedLongFromIp(net.ip);
			// hard code to 24
			net.cidr = 24;

			int shiftby = (32 - net.cidr);
			if (net.cidr < 31) {
				network_start = (network_ip >> shiftby) << shiftby;
				network_start += 1;// Assign first IP to gateway
				network_end = network_start | ((1 << shiftby) - 1);
				network_end -= 1;// Broadcast
			} else {
				// For /31 and /32 there is no gateway or broadcast address to skip, so the whole
				// block is kept.
				network_start = (network_ip >> shiftby) << shiftby;
				network_end = network_start | ((1 << shiftby) - 1);
			}
		}
	}

	protected void cancelTasks() {
		if (mDiscoveryTask != null) {
			// Stops the task's executor as well as the task itself; clearing the field lets the
			// next start create a fresh task.
			mDiscoveryTask.shutdownExecutor();
			mDiscoveryTask.cancel(true);
			mDiscoveryTask = null;
		}
	}

	public void startDiscovering() {
		Log.i(TAG, "xyz:startDiscovering(),ip=" + network_ip
				+ ",start=" + network_start + ",end=" + network_end);

		// Cancel currently running tasks
		cancelTasks();

		// New background task!
		mDiscoveryTask = new DefaultDiscovery(this);

		// Run task!
		mDiscoveryTask.setNetwork(network_ip, network_start, network_end);
		mDiscoveryTask.execute();

		// Run as soon as possible!
		initList();
	}

	public void stopDiscovering() {
		Log.i(TAG, "xyz:stopDiscovering()");
		cancelTasks();
	}

	private void initList() {
		hosts = new ArrayList<HostBean>();
	}

	/**
	 * Numbers each host by its order of arrival and passes only its IP to the listener, if one was
	 * given.
	 */
	public void addHost(HostBean host) {

		Log.i(TAG,"xyz:host="+host.hostname);
		host.position = hosts.size();
		hosts.add(host);

		if (mListener != null) {
			mListener.onIpScanned(host.ipAddress);
		}
	}
}
