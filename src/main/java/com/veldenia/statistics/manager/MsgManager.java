package com.veldenia.statistics.manager;

import android.os.Handler;

/**
 * Schedules the loop messages of ConfigThread and ReportThread. A message already queued with the
 * same code is replaced, so each loop keeps a single pending run.
 */
public class MsgManager {

	public static void sendMessage(Handler handler, int what, long delayMillis) {
		if (handler == null) {
			return;
		}
		handler.removeMessages(what);
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}
}
