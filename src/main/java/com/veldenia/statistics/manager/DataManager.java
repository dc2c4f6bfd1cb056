/*
 * Builds report payloads by pairing a given event list with one stored header; setHeader must run
 * first, or payloads carry a null header.
 */
package com.veldenia.statistics.manager;

import com.veldenia.statistics.json.Event;
import com.veldenia.statistics.json.StatisticalInfo;

import java.util.List;

public class DataManager {
	private static final String TAG = "DataManager";
	
	private static StatisticalInfo.Header sHeader;

	public static StatisticalInfo obtainReportData(List<Event> events) {
		StatisticalInfo statisticalInfo = new StatisticalInfo();
		statisticalInfo.setHeader(sHeader);
		statisticalInfo.setEvent(events);
		return statisticalInfo;
	}
	
	public static void setHeader(StatisticalInfo.Header header) {
		sHeader = header;
	}
}
