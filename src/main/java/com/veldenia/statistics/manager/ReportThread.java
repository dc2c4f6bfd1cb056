/*
 * Singleton background thread that uploads stored events. Once its looper is ready it makes itself
 * the only observer of EventProvider and posts message 1 after 10 s; each message 1 reports and
 * reschedules itself after the interval. Provider notifications also trigger reports: Boolean true
 * forces one, anything else reports only when the stored count reaches the threshold. A report
 * queries raw events, deletes rows already marked reported, wraps the events via DataManager and
 * sends them through NetReport.
 */
package com.veldenia.statistics.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.veldenia.base.util.LogUtil;
import com.veldenia.statistics.json.Event;
import com.veldenia.statistics.json.StatisticalInfo;
import com.veldenia.statistics.net.NetReport;
import com.veldenia.statistics.provider.EventProvider;
import com.veldenia.ProxyEngine;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ReportThread extends HandlerThread implements Observer{
	private static final String TAG = "ReportThread";
	private static ReportThread sInstance = null;
	private Context mContext;
	private static Handler mHandler = null;
	
	/**
	 * Minutes between timed reports; the default of 1 gives a 60,000 ms delay.
	 */
	private int mInterval = 1;
	/**
	 * Stored-event count at which a notification triggers a report straight away.
	 */
	private int mNumber = 50;
	private ReportThread(Context context) {
		super(TAG);
		mContext = context.getApplicationContext();
	}

	public static ReportThread getInstance(Context context) {
		if(null == sInstance) {
			synchronized (ReportThread.class) {
				if (null == sInstance) {
					sInstance = new ReportThread(context);
					sInstance.start();
					sInstance.getLooper();
				}
			}
		}
		
		return sInstance;
	}

	@Override
	protected void onLooperPrepared() {
		
		// Removes all other observers so only this instance hears provider changes.
		EventProvider.getInstance(mContext).deleteObservers();
		EventProvider.getInstance(mContext).addObserver(this);
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					reportSync();
					// The interval is read at each reschedule, so an updateConfig change applies
					// from the next cycle; for example, 5 gives 300,000 ms.
					MsgManager.sendMessage(mHandler, 1, getInterval()*60*1000);
					break;

				default:
					break;
				}
			}
		};
		
		MsgManager.sendMessage(mHandler, 1, 10000);
	}

	private void report(List<Event> events) {
		LogUtil.debug(TAG, "report");
		EventProvider.getInstance(mContext).deleteAllReported();
		StatisticalInfo reportData = DataManager.obtainReportData(events);
		NetReport.getInstance(ProxyEngine.getContext()).report(reportData);
	}

	/**
	 * Synchronized because update() runs on whichever thread notifies the provider while the timer
	 * runs on this thread; the lock keeps the two from reporting at once.
	 */
	private synchronized void reportSync() {
		// The argument is fixed at 50 and does not follow getNumber().
		List<Event> events = EventProvider.getInstance(mContext).queryRaw(50);
		if (events.size() > 0) {
			report(events);
		}

	}
	
	/**
	 * 如果达到上报的条数 立即上报
	 */
	private void reportSyncIfNecessary() {
		// 判断上报数量
		int count = EventProvider.getInstance(mContext).getCount();			
		if (count >= getNumber()) {
			reportSync();
		}
	}

	public int getInterval() {
		return mInterval;
	}
	
	public int getNumber() {
		return mNumber;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Null or non-Boolean data falls back to the threshold check.
		if(null == data || !(data instanceof Boolean)) {
			reportSyncIfNecessary();
		}else{
			if((Boolean)(data)) 
				reportSync();
			else 
				reportSyncIfNecessary();
		}
	}
	
	/**
	 * 更新参数
	 * @param cKey
	 * @param cValue
	 */
	public void updateConfig(String cKey, int cValue) {
		LogUtil.debug(TAG, "updateConfig KEY : " + cKey + " VALUE : " + cValue);
		// Keys other than interval and number are ignored.
		if("interval".equals(cKey)) {
			setInterval(cValue);
		}else if("number".equals(cKey)) {
			setNumber(cValue);
		}
	}

	public void setInterval(int mInterval) {
		this.mInterval = mInterval;
	}

	public void setNumber(int mNumber) {
		this.mNumber = mNumber;
	}
}
