package com.veldenia.statistics.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.veldenia.base.util.LogUtil;
import com.veldenia.statistics.constant.Constants;
import com.veldenia.statistics.database.EventDatabaseHelper;
import com.veldenia.statistics.json.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.UUID;

/**
 * Local store of statistics events (EventDatabaseHelper). A row goes from unreported to reporting
 * when queryRaw hands it out, then to reported (upload accepted) or back to unreported (upload
 * failed). Observers are told of each new event with a Boolean: true asks for a report at once.
 */
public class EventProvider extends Observable {

	private static final String TAG = "EventProvider";
	private static EventProvider sInstance = null;

	private final EventDatabaseHelper mHelper;
	private final Gson mGson = new Gson();

	private EventProvider(Context context) {
		mHelper = new EventDatabaseHelper(context.getApplicationContext(), null);
		// Rows left "reporting" by a process that died during an upload are sent again.
		setReportingResult(false);
	}

	public static EventProvider getInstance(Context context) {
		if (null == sInstance) {
			synchronized (EventProvider.class) {
				if (null == sInstance) {
					sInstance = new EventProvider(context);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Stores the event, dropping the oldest row once MAX_EVENT_COUNT rows are kept. Observers are
	 * not told; StatisticsManager calls notifyChange off the caller's thread.
	 */
	public synchronized void insertQuietly(Event<?> event) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if (DatabaseUtils.queryNumEntries(db, EventDatabaseHelper.TABLE_NAME) >= Constants.MAX_EVENT_COUNT) {
			db.delete(EventDatabaseHelper.TABLE_NAME, "rowid IN (SELECT rowid FROM "
					+ EventDatabaseHelper.TABLE_NAME + " ORDER BY rowid LIMIT 1)", null);
		}
		ContentValues values = new ContentValues();
		values.put(EventDatabaseHelper.COLUMN_ID, UUID.randomUUID().toString());
		values.put(EventDatabaseHelper.COLUMN_EVENT, mGson.toJson(event));
		values.put(EventDatabaseHelper.COLUMN_REPORTED, EventDatabaseHelper.VALUE_UNREPORTED);
		db.insert(EventDatabaseHelper.TABLE_NAME, null, values);
	}

	public void notifyChange(boolean immediately) {
		setChanged();
		notifyObservers(immediately);
	}

	/**
	 * Returns at most max unreported events, oldest first, and marks them as reporting.
	 */
	public synchronized List<Event> queryRaw(int max) {
		List<Event> events = new ArrayList<Event>();
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Cursor cursor = db.query(EventDatabaseHelper.TABLE_NAME,
				new String[]{EventDatabaseHelper.COLUMN_ID, EventDatabaseHelper.COLUMN_EVENT},
				EventDatabaseHelper.COLUMN_REPORTED + "=?", new String[]{EventDatabaseHelper.VALUE_UNREPORTED},
				null, null, "rowid", String.valueOf(max));
		try {
			ContentValues reporting = new ContentValues();
			reporting.put(EventDatabaseHelper.COLUMN_REPORTED, EventDatabaseHelper.VALUE_REPORTING);
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				try {
					events.add(mGson.fromJson(cursor.getString(1), Event.class));
					db.update(EventDatabaseHelper.TABLE_NAME, reporting, EventDatabaseHelper.COLUMN_ID + "=?", new String[]{id});
				} catch (Exception e) {
					LogUtil.error(TAG, "drop unreadable event " + id + ": " + e.getMessage());
					db.delete(EventDatabaseHelper.TABLE_NAME, EventDatabaseHelper.COLUMN_ID + "=?", new String[]{id});
				}
			}
		} finally {
			cursor.close();
		}
		return events;
	}

	/**
	 * Number of events waiting to be reported.
	 */
	public synchronized int getCount() {
		return (int) DatabaseUtils.queryNumEntries(mHelper.getReadableDatabase(), EventDatabaseHelper.TABLE_NAME,
				EventDatabaseHelper.COLUMN_REPORTED + "=?", new String[]{EventDatabaseHelper.VALUE_UNREPORTED});
	}

	public synchronized void deleteAllReported() {
		mHelper.getWritableDatabase().delete(EventDatabaseHelper.TABLE_NAME,
				EventDatabaseHelper.COLUMN_REPORTED + "=?", new String[]{EventDatabaseHelper.VALUE_REPORTED});
	}

	/**
	 * Ends an upload: the rows being reported become reported on success, unreported otherwise.
	 */
	public synchronized void setReportingResult(boolean success) {
		ContentValues values = new ContentValues();
		values.put(EventDatabaseHelper.COLUMN_REPORTED,
				success ? EventDatabaseHelper.VALUE_REPORTED : EventDatabaseHelper.VALUE_UNREPORTED);
		mHelper.getWritableDatabase().update(EventDatabaseHelper.TABLE_NAME, values,
				EventDatabaseHelper.COLUMN_REPORTED + "=?", new String[]{EventDatabaseHelper.VALUE_REPORTING});
	}
}
