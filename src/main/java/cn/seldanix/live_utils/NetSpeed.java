/*
 * Samples the device's total received bytes on a Handler and turns each change into a rate that it
 * pushes to at most four registered listeners. The constructor records a baseline and schedules
 * the first sample after 1 second. Each sample reschedules itself 2 seconds later, so sampling
 * keeps running once started. The Handler binds to the constructing thread's looper, so samples
 * and listener calls run on that thread.
 */
package cn.seldanix.live_utils;

import android.net.TrafficStats;
import android.os.Handler;

public class NetSpeed {
	private static NetSpeed instance = null;
	private int max_listeners = 4;//最多可添加的监听器数量
	/**
	 * The array length must equal max_listeners. Slots freed by removal are reused, and an add
	 * with all four slots full is silently dropped.
	 */
	private OnNetSpeedRefreshListener[] listeners = {null, null, null, null};//添加进来的监听器
	private Handler handler = new Handler();
	private long rxBytes = 0;
	private long lastRxBytes = 0;
	private float speed = 0;
	final private Object speedLock = new Object();
	
	public interface OnNetSpeedRefreshListener{
		
    	public void onSpeedRefresh(float speed);

    }
	
	//单例模式，返回本类唯一实例对象
	public static NetSpeed getInstance() {
		if (instance == null) {
			instance = new NetSpeed();
		}
		return instance;
	}
	//设置回调监听器，理论上最多可设置max_listeners个
	public void setOnNetSpeedRefreshListener(OnNetSpeedRefreshListener onspeedrefresh_listener)
    {
		for (int i = 0; i < this.max_listeners; i++) {
			if (this.listeners[i] == null) {
				// Adding the same listener twice fills two slots, so it is then called twice per
				// sample.
				this.listeners[i] = onspeedrefresh_listener;
				break;
			}
		}
    }
	//删除某个已设置了的监听器
	public void removeOnNetSpeedRefreshListener(OnNetSpeedRefreshListener onspeedrefresh_listener){
		for (int i = 0; i < this.max_listeners; i++) {
			if (this.listeners[i] == onspeedrefresh_listener) {
				this.listeners[i] = null;
				break;
			}
		}
	}
	//本类的构造函数，初始化并开始监测网速
	public NetSpeed(){
		init();
		startRefresh();
	}
	//获取网速
	public float getSpeed(){
		synchronized(speedLock){
			return this.speed;
		}
	}
	
	private void init(){
		lastRxBytes = TrafficStats.getTotalRxBytes();

	}
	//开始定时刷新网速
	public void startRefresh(){
		// Removing first keeps a repeated call from starting a second chain of refreshTask.
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 1000);
	}
	
	private Runnable refreshTask = new Runnable(){

		@Override
		public void run() {
			updateSpeed();
			handler.postDelayed(refreshTask, 2000);
		}
		
	};
	
	private void updateSpeed(){
		rxBytes = TrafficStats.getTotalRxBytes();
		long this_rxbytes = rxBytes-lastRxBytes;
		lastRxBytes = rxBytes;
		//增量过大时不更新网速
		if(this_rxbytes<=100000000){
			synchronized(speedLock){
				// Integer division happens before the float conversion, giving KB per 2-second
				// period halved, i.e. KB/s: 2,097,152 bytes gives 2048 and then 1024.0.
				speed = this_rxbytes/1024/2;
			}
			
			for (int i = 0; i < this.max_listeners; i++) {
				if (this.listeners[i] != null) {
					this.listeners[i].onSpeedRefresh(speed);
				}
			}
		}	
	}
}
