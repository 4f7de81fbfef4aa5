/*
 * Reads upload settings from a JSON string, then on a background thread zips the last file in a
 * comma-separated path list and sends it with form fields as a multipart POST. It deletes the zip
 * and reports the outcome to Lua. execute must run first because run reads the fields it sets.
 * mResult becomes 1 only after an HTTP 200 upload. The callback sends mResult, mModule and
 * mFilePath, as they stand when the Lua thread runs it.
 */
package com.lanveria.entity.statistics;

import com.lanveria.app.common.RequestResult;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileUtil;
import com.lanveria.app.file.ZipUtil;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.util.JsonUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传日志文件
 */
public class UploadLogFile implements Runnable {

	private static final String TAG = "UploadLogFile";
	private static final String kFileSuffix = ".zip";

	private String mUrl;
	private int mTimeout;
	private String mFileKey;
	private String mMimeType;
	private String mApp;
	private String mAction;
	private String mMid;
	private String mDate;
	private String mModule;
	private String mType;
	private String mFile_seq;
	private String mFilePath;
	/**
	 * Outcome sent to Lua. It starts at 0 and is only ever set to 1, so reusing one instance keeps
	 * a 1 from an earlier successful run.
	 */
	private int mResult = 0;

	public void execute(String param) {
		try {
			JSONObject obj = new JSONObject(param);
			mUrl = obj.getString("url");
			// Every key is required. A missing key or a wrong type throws JSONException at that
			// key, and later fields keep their previous values.
			mTimeout = obj.getInt("timeout");
			mFileKey = obj.getString("fileKey");
			mMimeType = obj.getString("mimeType");
			mApp = obj.getString("app");
			mAction = obj.getString("action");
			mMid = obj.getString("mid");
			mDate = obj.getString("date");
			mModule = obj.getString("module");
			mType = obj.getString("type");
			mFile_seq = obj.getString("file_seq");
			mFilePath = obj.getString("filePath");

			// 启动上传线程
			new Thread(this).start();

		} catch (JSONException e) {
			// Even when parsing fails the callback still fires, so Lua always gets an answer, with
			// result 0 on a fresh instance and no upload thread started.
			Log.e(TAG, "参数有误:" + e.toString());
			// 回调给lua
			callLua();
		}
	}

	public void run() {

		RequestResult requestResult = new RequestResult();
		// Example: "a/x.log,b/y.log" gives finalPath "b/y.log", zip path "b/y.zip" and zip name
		// "y.zip".
		String finalPath = getEndFilePath(mFilePath);// 得到最后一个文件路径
		String zipFilePath = getZipFilePath(finalPath);// 获取要上传的zip文件路径
		String zipFileName = getZipFileName(finalPath);// 获取要上传的zip文件名称

		ZipUtil zipUtil = new ZipUtil();
		String zipFile = zipUtil.zipFile(finalPath, zipFilePath);

		// With no archive the upload is skipped and mResult keeps its current value.
		if (zipFile == null) {// 没有产生zip文件
			requestResult.code = -1;// 压缩失败，不用再传
		} else {// 产生了zip文件
			requestResult = uploadFile(zipFilePath, zipFileName);

			if (requestResult.code == 1) {// 1的话才算上传成功
				mResult = 1;
			}

			// Runs whatever code the upload returned, so a failed upload leaves no zip behind.
			FileUtil.deleteFile(zipFilePath);// 删除压缩文件

		}

		callLua();

		
	}

    //得到最后一个文件路径
	private String getEndFilePath(String path) {
		String[] filePaths = path.split(",");
		// String.split drops trailing empty strings, so "a.log," still yields "a.log". A path with
		// no comma is returned whole.
		return filePaths[filePaths.length - 1];
	}
	
	//获得要压缩文件的路径
	private String getZipFilePath(String filePath) {
		// With no dot in the path the prefix is empty and the zip path becomes just ".zip".
		return getFilePathPrefix(filePath) + kFileSuffix;
	}

    //回调给lua
	private void callLua() {

		// The map is built on the Lua thread, so it reads the fields at that later moment rather
		// than when callLua was called.
		GameActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("result", mResult);
				parms.put("module", mModule);
				parms.put("filePath", mFilePath);
				HandlerManager.getHandlerManager().luaCallEvent(
						"uploadLogFileCallBack", new JsonUtil(parms).toString());
			}
		});
	}
	
	//获得文件路径前缀
	private String getFilePathPrefix(String filePath) {

		// Searches the whole path, not just the file name. Example: "logs.d/app" gives the prefix
		// "logs".
		int pos = filePath.lastIndexOf(".");
		String filePrefix = "";
		if (pos != -1) {// 包含点
			filePrefix = filePath.substring(0, pos);
		} else {
			Log.i(TAG, "文件名异常 filePath:" + filePath);
		}
		return filePrefix;
	}
	
	//获得文件名称
	private String getZipFileName(String filePath) {
		
		String filePathPrefix = getFilePathPrefix(filePath);
		// Needs a slash after the extension is cut. Example: "y.log" with no directory yields an
		// empty zip name.
		int pos = filePathPrefix.lastIndexOf("/");
		String zipFileName = "";
		if (pos != -1) {// 包含斜杠
			zipFileName = filePathPrefix.substring(pos + 1) + kFileSuffix;
		} else {
			Log.i(TAG, "文件名异常 filePath:" + filePath);
		}
		return zipFileName;
	}

	/**
	 * 上传zip文件
	 * 
	 * @param uploadFilePath
	 *            zip文件路径
	 * @param uploadFileName
	 *            zip文件名称
	 */
	private RequestResult uploadFile(String uploadFilePath, String uploadFileName) {
		RequestResult requestResult = new RequestResult();

		int timeout = 0;
		// Floors the connect timeout at 5000 ms. Example: 3000 becomes 5000, while 8000 stays
		// 8000. No read timeout is set.
		if (mTimeout < 5000) {
			timeout = 5000;
		} else {
			timeout = mTimeout;
		}

		String end = "\r\n";

		String twoHyphens = "--";

		// Each part begins with "--*****", and the body ends with "--*****--".
		String boundary = "*****";

		HttpURLConnection httpUrlConnection = null;
		DataOutputStream dos = null;
		FileInputStream fis = null;

		try {
			try {
				File uploadFile = new File(uploadFilePath);
				Log.i(TAG, "上传文件：" + uploadFile.getAbsolutePath());
				fis = new FileInputStream(uploadFile);

				// available() is used as the file size here and again when sizing the copy buffer.
				Log.i(TAG, "获得文件输入流成功，文件大小：" + fis.available());
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.toString());
				requestResult.code = -1;
				return requestResult;
			}

			Log.i(TAG, "请求url:" + mUrl);
			URL url = new URL(mUrl);
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setConnectTimeout(timeout);
			httpUrlConnection.setDoInput(true); // 允许输入流
			httpUrlConnection.setDoOutput(true);// 允许输出流
			httpUrlConnection.setUseCaches(false); // 不允许使用缓存
			httpUrlConnection.setRequestMethod("POST"); // 请求方式
			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			httpUrlConnection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			// getOutputStream opens the connection. Connect failures surface here as IOException
			// and are caught by the outer handlers with code 0.
			dos = new DataOutputStream(httpUrlConnection.getOutputStream());

			dos.writeBytes(addParam("app", mApp, twoHyphens, boundary, end));
			dos.writeBytes(addParam("action", mAction, twoHyphens, boundary,
					end));
			dos.writeBytes(addParam("mid", mMid, twoHyphens, boundary, end));
			dos.writeBytes(addParam("date", mDate, twoHyphens, boundary, end));
			dos.writeBytes(addParam("module", mModule, twoHyphens, boundary,
					end));
			dos.writeBytes(addParam("type", mType, twoHyphens, boundary, end));
			dos.writeBytes(addParam("file_seq", mFile_seq, twoHyphens,
					boundary, end));
			// The file part follows the seven text fields, under the form name taken from
			// mFileKey.
			dos.writeBytes(twoHyphens + boundary + end); // 文件数据分隔线
			dos.writeBytes("Content-Disposition: form-data; name=\""
					+ mFileKey + "\";filename=\"" + uploadFileName + "\""
					+ end + "Content-Type: " + mMimeType + end
					+ "Content-Transfer-Encoding: binary" + end + end);

			int bytesAvailable = fis.available();

			Log.i(TAG, "文件大小：" + bytesAvailable);
			// 每次最多读取1M

			int maxBufferSize = 1024 * 1024;
			// Example: for a 2.5 MB file the loop reads 1 MB, 1 MB and 0.5 MB. Then available() is
			// 0, the requested length is 0, read returns 0 and the loop stops. An empty file
			// writes no file bytes.
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			int bytesRead = fis.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				dos.write(buffer, 0, bufferSize);
				bytesAvailable = fis.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fis.read(buffer, 0, bufferSize);
			}

			// 写完要上传的文件写完之后需要有一个“\r\n”
			dos.writeBytes(end);

			// 定义结束分隔线
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);

			fis.close();

			dos.flush();
			dos.close();

			Log.i(TAG, "向服务器写数据完成");

			// IOExceptions while reading the response map to -1 here, unlike the outer IOException
			// handler, which gives 0.
			try {
				// 获得服务器响应 返回200为正确
				int responseCode = httpUrlConnection.getResponseCode();
				StringBuilder retSB = new StringBuilder();
				Log.i(TAG, "上传文件服务器返回 responseCode：" + responseCode);
				// Only 200 counts as success. The response lines are joined without newlines into
				// retStr.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inStr = httpUrlConnection.getInputStream();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(inStr));
					String lineStr = null;
					while ((lineStr = bufferedReader.readLine()) != null) {
						retSB.append(lineStr);
					}
					bufferedReader.close();
					httpUrlConnection.disconnect();
					Log.i(TAG, "读数据完成 结果：" + retSB.toString());

					requestResult.code = 1;
					requestResult.retStr = retSB.toString();
					return requestResult;
				} else {
					requestResult.code = -1;
					return requestResult;
				}
			} catch (IOException e) {
				requestResult.code = -1;
				Log.e(TAG, e.toString());
				return requestResult;
			}
		} catch (MalformedURLException e) {
			requestResult.code = -1;
			Log.e(TAG, e.toString());
			return requestResult;
		} catch (ProtocolException e) {
			requestResult.code = -1;
			requestResult.retStr = e.toString();
			Log.e(TAG, e.toString());
			return requestResult;
		} catch (ConnectTimeoutException e) {
			// run only checks for code 1, so 0 and -1 both leave mResult unchanged.
			requestResult.code = 0;
			requestResult.retStr = e.toString();
			Log.e(TAG, e.toString());
			return requestResult;
		} catch (IOException e) {
			requestResult.code = 0;
			requestResult.retStr = e.toString();
			Log.e(TAG, e.toString());
			return requestResult;
		}

	}

	private String addParam(String key, String value, String twoHyphens,
			String boundary, String end) {
		// Example: ("mid", "42") gives "--*****\r\nContent-Disposition: form-data;
		// name=\"mid\"\r\n\r\n42\r\n". writeBytes keeps only the low byte of each char.
		return twoHyphens
				+ boundary
				+ end
				+ "Content-Disposition: form-data; name=\""
				+ key
				+ "\""
				+ end
				+ end
				+ value + end;
	}
}
