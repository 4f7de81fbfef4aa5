/*
 * Sends one HTTP GET per call and reports the result to Lua once. Execute reads the request id
 * from the "http_request_execute" dict, builds the URL from that request's dict, registers a
 * timeout message and starts a thread running run(). The fetch thread and HandleTimeout race to
 * remove the id's message from mMsgs. Only the one that removes it calls deliver, so a late reply
 * after a timeout, or a timeout after a reply, is dropped. deliver writes the fields into the
 * request's dict on the Lua thread and then calls the Lua event.
 */
package com.lanveria.engine.made;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

/**
 * The GET twin of AppHttpPost: same Dict fields (http_request_<id>/url, data, timeout, event),
 * data sent as the query string, same replies and Lua events. Its timeout is message 5 on
 * AppActivity.getHandler().
 */
public class AppHttpGet implements Runnable {
	private static final int HTTP_REQUEST_FINISH = 3;
	private static final int HANDLER_HTTPGET_TIMEOUT = 5;
	private static final String kId = "id";
	private static final String kEvent = "event";
	private static final String kHttpResponse = "http_response";
	private static final String KEventPrefix = "event_http_response";
	private static final String KEventPrefix_ = KEventPrefix + "_";

	/**
	 * Maps each request id to its pending timeout message. An id present here means no answer has
	 * been delivered yet. Execute, the fetch thread and the handler all touch it, so every access
	 * locks the map.
	 */
	private static final HashMap<Integer, Message> mMsgs = new HashMap<Integer, Message>();
	private String url;
	private String event;
	private String ret;
	private int error;
	private int code;
	private int id;
	private int timeOut;


	private static Message RemoveMsg(int id) {
		synchronized (mMsgs) {
			return mMsgs.remove(id);
		}
	}

	public void Execute() {
		// Id 0 means no request is queued, so nothing is scheduled and no thread starts.
		id = Dict.getInt("http_request_execute", kId, 0);
		if (id == 0) {
			return;
		}
		String DictName = AppHttpPost.GetDictName(id);
		event = Dict.getString(DictName, kEvent);
		// The timeout never drops below 1000 ms. A missing value or 300 becomes 1000, while 5000
		// stays 5000.
		timeOut = Math.max(Dict.getInt(DictName, "timeout", 0), 1000);
		url = Dict.getString(DictName, "url");
		String data = Dict.getString(DictName, "data");
		if (url != null && !TextUtils.isEmpty(data)) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + data;
		}
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(kId, id);
		bundle.putString(kEvent, event);
		message.what = HANDLER_HTTPGET_TIMEOUT;
		message.setData(bundle);
		// The message is stored before it is sent and before the thread starts, so whichever side
		// finishes first can find and remove it.
		synchronized (mMsgs) {
			mMsgs.put(id, message);
		}
		// Connect and read each get the same timeOut below, so a slow request can take longer than
		// timeOut in total. In that case this message answers first with "timeout".
		AppActivity.getHandler().sendMessageDelayed(message, timeOut);
		new Thread(this).start();
	}

	public static void HandleTimeout(Message msg) {
		Bundle data = msg.getData();
		int id = data.getInt(kId);
		// Only the first side to remove the message delivers. A timeout reports error 1, code 0
		// and ret "timeout".
		if (RemoveMsg(id) != null) {
			deliver(id, data.getString(kEvent), 1, 0, "timeout");
		}
	}

	@Override
	public void run() {
		ret = "";
		error = 0;
		code = 0;
		try {
			URL u = new URL(url);
			Proxy proxy = AppHttpPost.getProxy();
			HttpURLConnection conn = (HttpURLConnection) (proxy != null ? u.openConnection(proxy) : u.openConnection());
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(timeOut);
			conn.setReadTimeout(timeOut);
			conn.setUseCaches(false);
			// Redirects are not followed, so a 3xx response arrives as its code with an empty ret.
			conn.setInstanceFollowRedirects(false);
			code = conn.getResponseCode();
			// Only a 200 reads the body. Any other code is delivered with error 0, that code and
			// an empty ret.
			if (code == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					// Every line gets a '\n' appended, the last line included.
					ret += line + '\n';
				}
				reader.close();
			}
			conn.disconnect();
		} catch (Exception e) {
			// On an exception, code keeps the value set before the failure, which is 0 if no
			// response arrived, and ret holds the exception text.
			error = 1;
			ret = e.toString();
		}
		if (RemoveMsg(id) != null) {
			deliver(id, event, error, code, ret);
		}
	}

	private static void deliver(final int id, final String event, final int error, final int code, final String ret) {
		final String DictName = AppHttpPost.GetDictName(id);
		AppActivity.getInstance().runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				// http_response/id tells Lua which request answered before its event is called.
				Dict.setInt(kHttpResponse, kId, id);
				Dict.setInt(DictName, "step", HTTP_REQUEST_FINISH);
				Dict.setInt(DictName, "error", error);
				Dict.setInt(DictName, "code", code);
				Dict.setString(DictName, "ret", ret);
				// A null event calls "event_http_response". Event "login" calls
				// "event_http_response_login".
				Sys.callLua(event == null ? KEventPrefix : KEventPrefix_ + event);
			}
		});
	}
}
