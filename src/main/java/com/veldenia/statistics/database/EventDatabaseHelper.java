/*
 * SQLite helper for a local event store with one table, keyed by a text id, that holds an event
 * text and a reported flag. onCreate builds the table, and onUpgrade drops it and builds it again,
 * so raising the version discards every stored row.
 */
package com.veldenia.statistics.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDatabaseHelper extends SQLiteOpenHelper{
	
	private static final String TAG = "EventDatabaseHelper";
	private static final String DATABASE_NAME = "statistics.db";
	private static final int DATABASE_VERSION = 1;
	
	public static final String TABLE_NAME = "EVENT_INFO";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_EVENT = "event";
	public static final String COLUMN_REPORTED = "reported";
	
	/**
	 * Values of the reported column, kept as strings because the column is declared TEXT.
	 */
	public static final String VALUE_UNREPORTED = "0";
	public static final String VALUE_REPORTED = "1";
	public static final String VALUE_REPORTING = "2";

	public EventDatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
		
	}
	
	public void createTables(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run on a database that already has the table without failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" + COLUMN_ID + " TEXT PRIMARY KEY," +
						COLUMN_EVENT + " TEXT," +
						COLUMN_REPORTED + " TEXT);");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is dropped rather than migrated, so any rows not yet sent are lost on a
		// version change.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
