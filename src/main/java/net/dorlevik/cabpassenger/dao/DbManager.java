/*
 * Keeps one saved login, the mobile number and verification code, in an SQLite table.
 * savePassengerInfo replaces the table's rows with a single row, and getPassengerInfo reads back
 * the newest one or null. The single helper is created lazily on first use.
 */
package net.dorlevik.cabpassenger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.dorlevik.cabpassenger.CustomAppllication;
import net.dorlevik.cabpassenger.dao.bean.PassengerInfo;

/**
 * The app's SQLite database: the credentials of the last login.
 */
public class DbManager extends SQLiteOpenHelper {
	private static DbManager instance;

	private DbManager() {
		// The application object serves as the context, so getInstance works only after
		// CustomAppllication.onCreate has run.
		super(CustomAppllication.getInstance(), "cabpassenger.db", null, 1);
	}

	public static DbManager getInstance() {
		if (instance == null) {
			instance = new DbManager();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE passenger_info (id INTEGER PRIMARY KEY AUTOINCREMENT, mobile TEXT, verify_code TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Keeps only this login's credentials. */
	public void savePassengerInfo(PassengerInfo info) {
		SQLiteDatabase db = getWritableDatabase();
		// Delete and insert share one transaction, so if the insert fails the previous credentials
		// stay.
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM passenger_info");
			db.execSQL("INSERT INTO passenger_info (mobile, verify_code) VALUES (?, ?)",
					new Object[] { info.mobile, info.verifyCode });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The saved credentials, or null if none are saved. */
	public PassengerInfo getPassengerInfo() {
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT mobile, verify_code FROM passenger_info ORDER BY id DESC LIMIT 1", null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			PassengerInfo info = new PassengerInfo();
			info.mobile = cursor.getString(0);
			info.verifyCode = cursor.getString(1);
			return info;
		} finally {
			cursor.close();
		}
	}
}
