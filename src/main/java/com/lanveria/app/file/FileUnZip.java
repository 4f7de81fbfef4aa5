/*
 * Downloads a zip archive to a local path on a background task, unpacks it there with ZipUtil, and
 * reports the combined outcome to the fixed Lua event "getUpdate". onThreadRun runs both steps in
 * order and keeps one flag per step. The Lua-thread callback reports success only when both flags
 * are true.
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

public class FileUnZip {
	public void doDownLoad(final String httpUrl, final String savePath, int timeOut) {

		ThreadTask.start(GameActivity.mActivity, "", false, new OnThreadTask() {

			boolean saveSuccess = false;
			boolean unZipSuccess = false;
			@Override
			public void onThreadRun() {
				// Unzip runs even when the download returned false, so a failed download can still
				// be followed by an unzip attempt on whatever is at savePath. The result counts as
				// success only if both steps succeed.
				saveSuccess = httpDownload(httpUrl, savePath);
				ZipUtil zipUtil = new ZipUtil();
				unZipSuccess = zipUtil.Unzip(savePath);
				
			}

			@Override
			public void onAfterUIRun() {

				GameActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						Log.i("getUpdate", "getUpdate  最终结果："+(saveSuccess && unZipSuccess ? "成功" : "失败"));
						// The event name is fixed rather than passed in. On failure the argument
						// is null instead of "success".
						HandlerManager.getHandlerManager().luaCallEvent("getUpdate",
								saveSuccess && unZipSuccess ? "success" : null);
					}
				});
			}

			@Override
			public void onUIBackPressed() {

			}

		});

	}

	/**
	 * Works like a plain stream-to-file copy but keeps a running byte total and prints it after
	 * each chunk. For example, chunks of 1204, 1204 and 500 bytes print 1204, 2408 and 2908.
	 */
	public boolean httpDownload(String httpUrl, String savePath) {
		Log.i("getUpdate", "getUpdate zip  开始下载 ......");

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
			int count = 0;
			byte[] buf = new byte[1204];
			while ((readLenght = inputStream.read(buf)) != -1) {
				count += readLenght;
				System.out.println(count);
				outputStream.write(buf, 0, readLenght);
			}
			outputStream.close();

			Log.i("getUpdate", "getUpdate zip  下载成功");
			return true;
		} catch (FileNotFoundException e) {
			Log.i("getUpdate", "getUpdate zip  下载 失败 文件不能找到");
			return false;
		} catch (IOException e) {
			Log.i("getUpdate", "getUpdate zip  下载 失败 路径异常");
			return false;
		}

	}

}
