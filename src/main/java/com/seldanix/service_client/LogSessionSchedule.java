/*
 * Sends session start, log and end events through a SeldaNixTvBridgeProxy while marked connected,
 * and queues them for replay when not connected or when a send gets no reply. startSession stores
 * the sid from the bridge's reply under the caller's id; logSession and endSession look that sid
 * up, and endSession removes it after a successful send. setConnected(true) replays the queue in
 * order through the same three methods, so an event that fails again during replay is queued
 * again.
 */
package com.seldanix.service_client;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class LogSessionSchedule {
	/**
	 * Maps the caller's id to the sid the bridge returned for that session.
	 */
	private Map<String, String> sessionIds = new HashMap<String, String>();

	private static int sessionCounter = 0;

	private SeldaNixTvBridgeProxy bridge;

	/**
	 * Each entry holds one key naming the event type; queued JSON uses the keys id, keycode and
	 * detail, which flushPending reads back.
	 */
	private Queue<Map<String, JSONObject>> pendingEvents = new LinkedList<Map<String, JSONObject>>();

	private boolean connected;

	private static final String logTag = LogSessionSchedule.class
			.getSimpleName();

	public void setBridge(SeldaNixTvBridgeProxy bridge) {
		this.bridge = bridge;
	}

	public String getSessionId(String pid) {
		return sessionIds.get(pid);
	}

	/**
	 * Only non-priority events enforce the cap: with 90 queued, one drops the oldest and the size
	 * stays 90, while a priority event makes it 91.
	 */
	public void enqueue(String type, JSONObject json, boolean priority) {
		Map<String, JSONObject> entry = new HashMap<String, JSONObject>();
		entry.put(type, json);
		if (!priority) {
			if (pendingEvents.size() >= 90) {
				pendingEvents.remove();
			}
		}
		pendingEvents.offer(entry);
	}

	/**
	 * Passing false only clears the flag; queued events wait for the next true.
	 */
	public void setConnected(boolean status) {
		connected = status;
		if (connected && !pendingEvents.isEmpty()) {
			flushPending();
		}
	}

	private void flushPending() {
		// Replay reads from the detached queue, while events that fail during replay are enqueued
		// into the fresh one.
		Queue<Map<String, JSONObject>> replay = pendingEvents;
		pendingEvents = new LinkedList<Map<String, JSONObject>>();
		Map<String, JSONObject> entry = replay.poll();
		// A failed send re-enqueues its event and clears connected, which ends the loop.
		// Remaining entries are kept behind it, in order, for the next setConnected(true).
		while (entry != null && connected == true) {
			for (String key : entry.keySet()) {
				JSONObject json = entry.get(key);
				try {
					switch (key) {
					case "start":
						startSession(json.getString("id"),
								json.getString("type"),
								json.getString("detail"));
						break;
					case "log":
						logSession(json.getString("id"),
								json.getString("keycode"),
								json.getString("detail"));
						break;
					case "end":
						endSession(json.getString("id"),
								json.getString("detail"));
						break;
					}
				} catch (Exception e) {
					// The entry is dropped; nothing more can be done here
				}
			}
			entry = replay.poll();
		}
		// The entry polled just before the loop saw the disconnection has not been sent, so it
		// goes back first, ahead of the rest.
		if (entry != null) {
			pendingEvents.offer(entry);
		}
		pendingEvents.addAll(replay);
	}

	public void startSession(String id, String type, String detail) {
		String reply = null;
		// When not connected no call is made, reply stays null and the event is queued below.
		if (connected) {
			try {
				final JSONObject json = new JSONObject();
				json.put("type", type);
				json.put("details", detail);
				reply = bridge.logAction("start", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(logTag, "startSession: JSON error");
				reply = null;
			}
		}

		if (reply != null) {
			try {
				JSONObject json = new JSONObject(reply);
				// A reply without sid throws and stores no mapping, so later log and end events
				// for this id are dropped while connected.
				String sid = json.getString("sid");
				sessionIds.put(id, sid);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(logTag, "startSession: JSON error");
			}
		} else {
			connected = false;
			try {
				JSONObject json = new JSONObject();
				json.put("id", id);
				json.put("type", type);
				json.put("detail", detail);
				enqueue("start", json, false);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(logTag, "startSession: enqueue JSON error");
			}
		}
	}

	public void logSession(String id, String keyCode, String detail) {
		String reply = null;
		if (connected) {
			try {
				String sid = getSessionId(id);
				// While connected, an id with no sid is discarded and not queued; while
				// disconnected this check is skipped and the event is queued.
				if (sid == null || sid.equals("")) {
					return;
				}
				JSONObject json = new JSONObject();
				json.put("sid", sid);
				json.put("keyCode", keyCode);
				json.put("details", detail);
				reply = bridge.logAction("log", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(logTag, "logSession: JSON error");
				reply = null;
			}
		}

		// A non-null reply is not inspected; only null counts as failure.
		if (reply == null) {
			connected = false;
			try {
				JSONObject json = new JSONObject();
				json.put("id", id);
				json.put("keycode", keyCode);
				json.put("detail", detail);
				enqueue("log", json, false);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(logTag, "logSession: JSON error");
			}
		}
	}

	public void endSession(String id, String detail) {
		String reply = null;
		if (connected) {
			try {
				String sid = getSessionId(id);
				if (sid == null || sid.equals("")) {
					return;
				}
				JSONObject json = new JSONObject();
				json.put("sid", sid);
				json.put("details", detail);
				reply = bridge.logAction("end", json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(logTag, "endSession: JSON error");
				reply = null;
			}
		}

		if (reply != null) {
			// Dropping the mapping means any later log or end event for this id is discarded while
			// connected.
			sessionIds.remove(id);
		} else {
			connected = false;
			try {
				JSONObject json = new JSONObject();
				json.put("id", id);
				json.put("detail", detail);
				enqueue("end", json, false);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(logTag, "logSession: JSON error");
			}
		}
	}
}
