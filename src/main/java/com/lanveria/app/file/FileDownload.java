/*
 * Reads a JSON request naming a source URL and a target path, downloads that URL's bytes to the
 * path on a background task, then reports the outcome to a Lua event. doDownload parses the
 * request and hands the two values to onDoDownload, which starts a ThreadTask. In that task,
 * onThreadRun does the blocking transfer through httpDownload and stores the result in a flag.
 * onAfterUIRun then reads the flag and posts the callback to the Lua thread.
 */
package com.lanveria.app.file;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.GameActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownload {
	public static final String TAG_LOG = "FileDownload";

	/**
	 * A missing "loadUrl" or "savePath" key, or malformed JSON, throws JSONException, which is
	 * only logged. In that case no download starts and luaEvent is never raised.
	 */
	public void doDownload(String sJson, final String luaEvent) {
		try {
			JSONObject jsonObject = new JSONObject(sJson);
			final String loadUrl = jsonObject.getString("loadUrl");
			final String savePath = jsonObject.getString("savePath");
			
			Log.i(TAG_LOG, "loadUrl:" + loadUrl);
			Log.i(TAG_LOG, "savaPath:" + savePath);
			this.onDoDownload(loadUrl, savePath,10000,luaEvent);
			
		} catch (JSONException evt) {
			Log.i(TAG_LOG, evt.toString());
		}

	}
	 

	// 异步下载接口
	public void onDoDownload(final String loadUrl, final String savePath, final int timeOut,final String luaEvent) {

		ThreadTask.start(GameActivity.mActivity, "", false, new OnThreadTask() {

			// This flag belongs to the anonymous task. onThreadRun writes it on the worker thread
			// and the Lua-thread callback reads it afterwards. It stays false if httpDownload
			// fails.
			boolean saveSuccess=false;
			@Override
			public void onThreadRun() {
				Log.i(TAG_LOG, "开始下载....");
				saveSuccess = httpDownload(loadUrl,  savePath);

			}

			@Override
			public void onAfterUIRun() {

				GameActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG_LOG, "下载结果："+(saveSuccess?"成功":"失败"));
						// A failed download sends null rather than an error text, so the Lua
						// handler has to treat a null argument as failure.
						HandlerManager.getHandlerManager().luaCallEvent(luaEvent, saveSuccess?"success":null);
					}
				});
			}

			@Override
			public void onUIBackPressed() {

			}

		});

	}

	/**
	 * Synchronously copies the whole response body into savePath and replaces any existing file
	 * content. It returns false for a malformed URL or for any IOException from the connection,
	 * the read or the file open.
	 */
	public boolean httpDownload(String httpUrl, String savePath) {

		URL url;
		try {
			url = new URL(httpUrl);
		} catch (MalformedURLException e1) {

			e1.printStackTrace();
			return false;

		}

		try {
			URLConnection urlConn = url.openConnection();
			InputStream inputStream = urlConn.getInputStream();
			FileOutputStream outputStream = new FileOutputStream(savePath);

			int readLenght = 0;
			byte[] buf = new byte[1204];
			// read returns -1 at end of stream. Only the bytes actually filled are written, so a
			// final read of 300 bytes writes 300 bytes, not the whole 1204-byte buffer.
			while ((readLenght = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, readLenght);
			}
			Log.i("getVersion", "getVersion xml  下载成功");
			outputStream.close();
			return true;
		} catch (FileNotFoundException e) {
			Log.i("getVersion", "getVersion:" + e.toString());
			return false;
		} catch (IOException e) {
			Log.i("getVersion", "getVersion:" + e.toString());
			return false;
		}

	}

}
