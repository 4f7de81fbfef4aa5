/*
 * Persists per-thread download progress in the filedownlog table. insert records the starting byte
 * counts for a path, update overwrites them as threads advance, getData reads them back as a
 * thread-id to length map, and delete removes the path's rows. Each call opens its own database
 * handle from the helper and closes it before returning, so calls share no connection state.
 */
package com.lanveria.downloader.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.lanveria.app.debug.Log;

import java.util.HashMap;
import java.util.Map;

public class DownloadLogDao {
	private static final String TAG_LOG = DownloadLogDao.class.getSimpleName();
	private static final String TAG ="DownloadLogDao";
	/**
	 * Every method gets a fresh database from this helper rather than keeping one open.
	 */
	private DownloadDBOpenHelper openHelper;
	
	public DownloadLogDao(Context context) {
		openHelper = new DownloadDBOpenHelper(context);
	}
	

	/**
	 * 获取每条线程已经下载的文件长度
	 * @param path
	 * @return
	 */
	public Map<Integer, Integer> getData(String path){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Map<Integer, Integer> data = null;
		try {
			db = openHelper.getReadableDatabase();
			// The path is a bind argument, so the match is exact; a path with no rows gives an
			// empty map rather than null.
			cursor = db.rawQuery("select "+ DownloadDBOpenHelper.TABLE_THREAD_ID +", "+ DownloadDBOpenHelper.TABLE_DOWNLOAD_LENGTH +" from "+ DownloadDBOpenHelper.DB_TABLE_NAME +" where "+ DownloadDBOpenHelper.TABLE_DOWNLOAD_PATH +"=?", new String[]{path});
			data = new HashMap<Integer, Integer>();
			while(cursor.moveToNext()){
				// Column 0 is the thread id and column 1 the length, matching the select order; a
				// thread id that appears twice keeps the last row read.
				data.put(cursor.getInt(0), cursor.getInt(1));
			}
		} catch (Exception e) {
			// 出错时返回已读取的部分（可能为null）
		}finally{
			try{
				if (cursor != null) {
					if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						cursor.close();
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		return data;
	}
	
	/**
	 * 保存每条线程已经下载的文件长度
	 * @param path
	 * @param map
	 */
	public void insert(String path, Map<Integer, Integer> map){
		SQLiteDatabase db = null;
		try {
			db = openHelper.getWritableDatabase();
			// One transaction covers all entries: if any insert throws, endTransaction runs
			// without setTransactionSuccessful and none of the rows are kept.
			db.beginTransaction();
			for(Map.Entry<Integer, Integer> entry : map.entrySet()){
				db.execSQL("insert into "+ DownloadDBOpenHelper.DB_TABLE_NAME +"("+ DownloadDBOpenHelper.TABLE_DOWNLOAD_PATH +", "+ DownloadDBOpenHelper.TABLE_THREAD_ID +", "+ DownloadDBOpenHelper.TABLE_DOWNLOAD_LENGTH +") "
					+ "values(?,?,?)", new Object[]{path, entry.getKey(), entry.getValue()});
			}
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * 实时更新每条线程已经下载的文件长度
	 * @param path
	 * @param map
	 */
	public void update(String path, Map<Integer, Integer> map){
		SQLiteDatabase db = null;
		try {
			db = openHelper.getWritableDatabase();
			db.beginTransaction();
			for(Map.Entry<Integer, Integer> entry : map.entrySet()){
				// Rows are matched on both path and thread id; an entry with no matching row
				// changes nothing, so insert must have run for that path first.
				db.execSQL("update "+ DownloadDBOpenHelper.DB_TABLE_NAME +" set "+ DownloadDBOpenHelper.TABLE_DOWNLOAD_LENGTH +"=? where "+ DownloadDBOpenHelper.TABLE_DOWNLOAD_PATH +"=? and "+ DownloadDBOpenHelper.TABLE_THREAD_ID +"=?",
					new Object[]{entry.getValue(), path, entry.getKey()});
			}
			db.setTransactionSuccessful();			
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * 当文件下载完成后，删除对应的下载记录
	 * @param path
	 */
	public void delete(String path){
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from "+ DownloadDBOpenHelper.DB_TABLE_NAME +" where "+ DownloadDBOpenHelper.TABLE_DOWNLOAD_PATH +"=?", new Object[]{path});
		db.close();
	}
}
