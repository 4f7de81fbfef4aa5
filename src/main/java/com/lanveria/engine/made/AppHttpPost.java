/*
 * Runs one HTTP POST per request id on a worker thread and reports the result to Lua. Execute
 * reads the request's url, body, timeout and event from the Dict entry named after the id. It then
 * queues a delayed timeout message, stores that message in a shared map keyed by id, and starts
 * run on a new thread. Whichever of run or HandleTimeout first removes the id's message from the
 * map writes step, error, code and ret into the Dict and calls the Lua event on the Lua thread.
 * The other path finds no entry and reports nothing.
 */
package com.lanveria.engine.made;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

public class AppHttpPost implements Runnable{
	private static final int HTTP_REQUEST_FINISH = 3;
	// 请求与返回信息字段
	private static final String kData = "data";
	private static final String kRet = "ret";
	private static final String kError = "error";
	private static final String kCode = "code";
	// 发送信息字段
	private static final String kUrl = "url";
	private static final String kTimeout = "timeout";
	private static final String kAbort = "abort";
	private static final String kId = "id";
	// C++、lua分发信息字段
	private static final String kHttpRequestExecute = "http_request_execute";
	private static final String kHttpResponse = "http_response";
	private static final String kStep = "step";
	private static final String kEvent = "event";
	
	/**
	 * Pending timeout messages keyed by request id, guarded by mSyncMsgs because worker threads
	 * and the handler both touch it.
	 */
	private static HashMap<Integer, Message> mMsgs = new HashMap<Integer, Message>(); 
	private static Object mSyncMsgs = new Object();
	private static final String KEventPrefix = "event_http_response";
	private static final String KEventPrefix_ = KEventPrefix + "_";
	private String data;
	private String event;
	private String ret;
	private String url;
	private int error;
	private int code;
	private int id;
	private int timeOut;
	static String GetDictName(int id) {
		// For example, id 7 gives "http_request_7", the Dict entry that holds that request's
		// fields.
		return String.format("%s_%d", "http_request", id);
	}
	public static void AddMsg(int id, Message message) {
		synchronized (mSyncMsgs) {
			mMsgs.put(id, message);
		}
	}
	/**
	 * Returns null when the id is absent, meaning the other path already took the request; this
	 * removal is what decides which path reports.
	 */
	public static Message RemoveMsg(int id) {
		synchronized (mSyncMsgs) {
			Message message = null;
			if (mMsgs.containsKey(id)) {
				message = mMsgs.get(id);
				mMsgs.remove(id);
			}
			return message;
		}
	}
	public void Execute() {
		id = Dict.getInt(kHttpRequestExecute, kId, 0);
		// 0 is the default when no id was set, so no request is started.
		if (id == 0) {
			return;
		}
		String DictName = GetDictName(id);
		event = Dict.getString(DictName, kEvent);
		timeOut = Dict.getInt(DictName, kTimeout, 0);
		url = Dict.getString(DictName, kUrl);
		data = Dict.getString(DictName, kData);
		// A missing or smaller timeout is raised to 1000 ms; the same value serves as the message
		// delay and as the connect and read timeouts.
		if (timeOut < 1000)
			timeOut = 1000;
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(kId, id);
		bundle.putString(kEvent, event);
		message.what = AppActivity.HANDLER_HTTPPOST_TIMEOUT;
		message.setData(bundle);
		AppActivity.getHandler().sendMessageDelayed(message, timeOut);
		// Registered before the thread starts, so run's RemoveMsg can find it.
		AddMsg(id, message);
		new Thread(this).start();
	}
	public static void HandleTimeout(final Message msg) {
		Bundle data = msg.getData();
		final int id = data.getInt(kId);
		final String event = data.getString(kEvent);
		final String DictName = GetDictName(id);
		// Reports only while the request is still pending; if run already removed it, this timeout
		// does nothing.
		if (RemoveMsg(id) != null)
		AppActivity.getInstance().runOnLuaThread(
			new Runnable() {
				@Override
				public void run() {
					Dict.setInt(kHttpResponse, kId, id);
					Dict.setInt(DictName, kStep, HTTP_REQUEST_FINISH);
					Dict.setInt(DictName, kError, 1);
					Dict.setInt(DictName, kCode, 0);
					Dict.setString(DictName, kRet, "timeout");
					// With no event the bare prefix "event_http_response" is called; event "login"
					// gives "event_http_response_login".
					Sys.callLua(event == null ? KEventPrefix : KEventPrefix_ + event);
				}
			}
		);
	}
	@Override
	public void run() {
		// The Lua-thread runnable reads these instance fields later, so they start from a known
		// state.
		ret = "";
		error = 0;
		code = 0;
		try {
			URL u = new URL(url);
			HttpURLConnection conn;
			Proxy proxy = getProxy();
			if (proxy != null) {
				conn = (HttpURLConnection) u.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) u.openConnection();
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setConnectTimeout(timeOut);
			conn.setReadTimeout(timeOut);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");		
			// 发送数据
			OutputStream out = conn.getOutputStream();
			out.write(data.getBytes());
			out.flush();
			out.close();
			code = conn.getResponseCode();
			// 收取返回内容
			if (code == HttpURLConnection.HTTP_OK) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// Each line gets a trailing newline, so a non-empty body always ends with
					// '\n'.
					ret += line + '\n';
				}
				bufferedReader.close();
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			// URL拼写错误什么的 
			error = 1;
			ret = e.toString();
		} catch (ProtocolException e) {
			// HTTP使用错误 
			error = 1;
			ret = e.toString();
		} catch (java.io.IOException e) {
			// 网络错误 
			error = 1;
			ret = e.toString();
		} catch (Exception e) {
			// 其他错误 
			error = 1;
			ret = e.toString();
		}
		// If the timeout already fired, this is null and the result is dropped; otherwise the
		// still-queued timeout later finds no entry and is ignored.
		final Message message = RemoveMsg(id);
		if (message != null) {
			// 执行lua event、清除timeout消息
			final String DictName = GetDictName(id);
			AppActivity.getInstance().runOnLuaThread(
				new Runnable() {
					@Override
					public void run() {
						Dict.setInt(kHttpResponse, kId, id);
						Dict.setInt(DictName, kStep, HTTP_REQUEST_FINISH);
						Dict.setInt(DictName, kError, error);
						Dict.setInt(DictName, kCode, code);
						Dict.setString(DictName, kRet, ret);
						Sys.callLua(event == null ? KEventPrefix : KEventPrefix_ + event);
					}
				}
			);
		}
	}
	/**
	 * Returns an HTTP proxy only when APNUtil reports one with a non-empty host; otherwise null,
	 * and run connects directly.
	 */
	static Proxy getProxy(){
		Context cxt = AppActivity.getInstance().getApplication().getApplicationContext();
		if (APNUtil.hasProxy(cxt)){
			String host = APNUtil.getApnProxy(cxt);
			int port = APNUtil.getApnPortInt(cxt);
			if (!TextUtils.isEmpty(host)){
				InetSocketAddress socketAddress = new InetSocketAddress(host, port);
				return new Proxy(Proxy.Type.HTTP, socketAddress);
			}
		}
		return null;
	}
}
