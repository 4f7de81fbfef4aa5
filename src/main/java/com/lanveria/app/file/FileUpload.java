/*
 * Uploads a local file as a multipart/form-data POST and turns the outcome into a RequestResult.
 * The body holds two text fields, "app" and "action", built by addParam, followed by one binary
 * file part and a closing boundary. The first try block writes the whole request body. Its
 * exceptions map to code 0 for a connect timeout or other I/O error, and to -1 for a bad URL, a
 * protocol error or a missing file. The second try block reads the HTTP status. HTTP 200 gives
 * code 1 with the response text in retStr. Any other status, or a read error, gives -1.
 */
package com.lanveria.app.file;

import com.lanveria.app.common.RequestResult;
import com.lanveria.app.debug.Log;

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

import org.apache.http.conn.ConnectTimeoutException;

public class FileUpload {
	private static final String TAG = "FileUpload";

	/**
	 * fileDir is the path of the file that is read. fileName is the filename declared in the part
	 * header, and requestName is that part's form field name. timeOut only sets the connect
	 * timeout.
	 */
	public RequestResult upload(String requestURL, String fileDir, 
			String fileName, int timeOut,
			String tempSavePath, String url, String requestName,
			String mimeType, String app, String action) {
		RequestResult requestResult = new RequestResult();
		HttpURLConnection conn = null;

		InputStream is = null;

		String end = "\r\n";
		String twoHyphens = "--";
		// 根据需要更改的
		String paramName = "app";
		String paramValue = app;
		String paramName2 = "action";
		String paramValue2 = action;
		// The same boundary must appear in the Content-Type header, in every part delimiter and in
		// the closing line. The server splits the parts on it.
		String boundary = "*****"; // 数据的分隔带，可以随便写，但是与底下的要一致
		String delimiter = "--" + boundary;

		int conn_time;
		// The connect timeout is never below 5000 ms. For example, timeOut 3000 becomes 5000,
		// while 8000 stays 8000.
		if (timeOut >= 5000) {
			conn_time = timeOut;
		} else {
			conn_time = 5000;
		}

		try {

			File file = new File(fileDir);
			Log.i(TAG, "上传文件：" + file.getAbsolutePath());
			is = new FileInputStream(file);
			Log.i(TAG, "获得文件输入流成功，文件大小："
					+ is.available());

			Log.i(TAG, "请求url:" + requestURL);
			URL urlLoad = new URL(requestURL);
			conn = (HttpURLConnection) urlLoad.openConnection();
			conn.setConnectTimeout(conn_time);

			conn.setDoInput(true);// 允许输入流
			conn.setDoOutput(true);// 允许输出流
			conn.setUseCaches(false);// 不允许使用缓存
			conn.setRequestMethod("POST");// 请求方式
			conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			// The body is written in a fixed order: the "app" field, the "action" field, then the
			// file part.
			DataOutputStream dos = new DataOutputStream(
					conn.getOutputStream());

			dos.writeBytes(addParam(paramName,
					(paramValue), twoHyphens,
					boundary, end));

			dos.writeBytes(addParam(paramName2,
					(paramValue2), twoHyphens,
					boundary, end));

			dos.writeBytes(delimiter + end);

			dos.writeBytes("Content-Disposition: form-data; name=\""
					+ requestName + "\"" + ";filename=\"" + fileName
					+ "\"\r\n");

			dos.writeBytes("Content-Type: " + mimeType + "\r\n");
			// The empty line ending this header block separates the part headers from the raw file
			// bytes that follow.
			dos.writeBytes("Content-Transfer-Encoding: binary\r\n\r\n");

			// 读取文件
			int bytes = 0;
			int availableMax = is.available();
			Log.i(TAG, "文件大小：" + availableMax);
			// The buffer is sized from available(), capped at 1 MB. A 300 KB file gets a 300 KB
			// buffer and a 3 MB file gets a 1 MB buffer. For an empty file the buffer has length
			// 0, read returns 0 and the loop body never runs.
			int bufferSize = Math.min(availableMax, 1 * 1024 * 1024); // 每次最大读取1MB
			byte[] buffer = new byte[bufferSize];

			bytes = is.read(buffer, 0, bufferSize);

			while (bytes > 0) {
				dos.write(buffer, 0, bufferSize);
				bufferSize = Math.min(is.available(), 1 * 1024 * 1024);
				bytes = is.read(buffer, 0, bufferSize);
			}

			// end for one contents

			dos.writeBytes(end);

			// The closing delimiter carries two trailing hyphens, "--*****--", which marks the end
			// of the multipart body.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);

			is.close();

			dos.flush();
			dos.close();

			Log.i(TAG, "向服务器写数据完成");

		} catch (ConnectTimeoutException e) {
			// retStr holds the exception text in this branch. The MalformedURLException and
			// FileNotFoundException branches leave retStr unset and only set the code.
			requestResult.code = 0;
			requestResult.retStr = e.toString();
			Log.e(TAG, e.toString());
			return requestResult;// 连接服务器超时
		} catch (MalformedURLException e) {
			requestResult.code = -1;
			Log.e(TAG, e.toString());
			return requestResult;// url异常
		} catch (ProtocolException e) {
			requestResult.code = -1;
			requestResult.retStr = e.toString();
			Log.e(TAG, e.toString());
			return requestResult;// 协议异常
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.toString());
			requestResult.code = -1;
			return requestResult; // 文件异常
		} catch (IOException e) {
			requestResult.code = 0;
			requestResult.retStr = e.toString();
			Log.e(TAG, e.toString());
			return requestResult;// 网络异常
		}

		// 获取上传文件服务器返回
		BufferedReader read = null;
		StringBuilder sb;
		try {
			// The status is read only after the body has been fully written and the output stream
			// closed.
			int responseCode = conn.getResponseCode();
			sb = new StringBuilder();
			Log.i(TAG, "上传文件服务器返回 responseCode：" + responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();
				read = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				// readLine strips line breaks and the lines are joined directly, so a response
				// "a\nb" is stored as "ab".
				while ((line = read.readLine()) != null) {
					sb.append(line);
				}

				read.close();

				conn.disconnect();

				Log.i(TAG, "读数据完成 结果：" + sb.toString());

				requestResult.code = 1;
				requestResult.retStr = sb.toString();

				return requestResult;
			}else{
				requestResult.code = -1;
				return requestResult;
			}
			

		} catch (IOException e) {
			requestResult.code = -1;
			Log.e(TAG, e.toString());
			return requestResult; // IO错误
		}

	}

	/**
	 * Builds one text part. For example, name "app" and value "x" give
	 * "--*****\r\nContent-Disposition: form-data; name=\"app\"\r\n\r\nx\r\n".
	 */
	private String addParam(String name, String value, String twoHyphens,
			String boundary, String end) {

		return twoHyphens + boundary + end
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + end
				+ end + value + end;

	}

	private String nonAsciiToUnicode(String string) {
		StringBuffer unicode = new StringBuffer("");
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c >= 0 && c <= 127) {
				unicode.append(string.charAt(i));
			} else {

				unicode.append("\\u" + Integer.toHexString((int) c));
			}
		}
		return unicode.toString();
	}

}
