/*
 * Creates and versions the SQLite database that stores, for each download path and thread id, how
 * many bytes that thread has downloaded. DownloadLogDao builds its SQL from these table and column
 * constants.
 */
package com.lanveria.downloader.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDBOpenHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "lanveria_download.db";
    /**
     * Raising this makes onUpgrade run, which drops the table and discards every stored progress
     * row.
     */
    private static final int VERSION = 1;

	public static final String DB_TABLE_NAME = "filedownlog";
	public static final String ID = "_id";
	public static final String TABLE_DOWNLOAD_PATH = "downpath";
	public static final String TABLE_THREAD_ID = "threadid";
	public static final String TABLE_DOWNLOAD_LENGTH = "downlength";
	
	
	public DownloadDBOpenHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Each row is one (path, thread id, bytes done) triple; nothing enforces uniqueness, so
        // repeated inserts for the same pair add more rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+ DB_TABLE_NAME +" ("+ ID +" integer primary key autoincrement, "+ TABLE_DOWNLOAD_PATH +" varchar(100), "+ TABLE_THREAD_ID +" INTEGER, "+ TABLE_DOWNLOAD_LENGTH +" INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "+ DB_TABLE_NAME);
        onCreate(db);
	}

}
