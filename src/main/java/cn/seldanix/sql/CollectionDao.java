package cn.seldanix.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The favourite channels, kept by channel code in a SQLite database of the app's storage, in the
 * order they were added. The tab and channel indexes at the time of adding are stored beside the
 * code.
 */
public class CollectionDao {
	private static final String DB_NAME = "collection.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "collection";

	private final SQLiteOpenHelper helper;

	public CollectionDao(Context context) {
		helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " code TEXT NOT NULL UNIQUE, tab_index INTEGER, channel_index INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The codes of the favourite channels, oldest first. */
	public ArrayList<String> getChannelCodes() {
		ArrayList<String> codes = new ArrayList<String>();
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { "code" },
				null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				codes.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return codes;
	}

	public boolean hasChannel(String code) {
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { "_id" },
				"code = ?", new String[] { code }, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/** Adds a favourite; a code already there keeps its place. */
	public void addChannel(String code, int tabIndex, int channelIndex) {
		ContentValues values = new ContentValues();
		values.put("code", code);
		values.put("tab_index", tabIndex);
		values.put("channel_index", channelIndex);
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void deleteChannel(String code) {
		helper.getWritableDatabase().delete(TABLE, "code = ?", new String[] { code });
	}
}
