/*
 * Performs a blocking HTTP GET whose query carries tid, appid and uid, and returns the response
 * body as one string. The static map is rebuilt on each call. The endpoint path is chosen by
 * mVersionTag. Any failure yields "".
 */
package com.lanveria.videodemo.utils;

import android.net.ParseException;

import com.lanveria.videosdk.LanveriaVoice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Builds a GET query from tid, appid and uid, then returns the response body of the endpoint
 * chosen by LanveriaVoice.mVersionTag.
 */
public class FetchSDKParams {
	String urlPath = null;
	public static Map<String, String> paramsValue;

	/**
	 * Replaces the static map on every call, so it holds only the latest three values.
	 */
	public static void initData (int tid, int appid, int uid)
	{
		paramsValue = new HashMap<String, String>();
		paramsValue.put("tid", String.valueOf(tid));
		paramsValue.put("appid", String.valueOf(appid));
		paramsValue.put("uid", String.valueOf(uid));
	}
	
	public static String getRequest(int tid, int appid, int uid) {
		initData(tid, appid, uid);
		String strParams;
		try {
			StringBuilder sb=new StringBuilder();
			//如果参数不为空，则进行编码
			if(paramsValue!=null&&paramsValue.size()!=0){
				//拼接参数
				for (Map.Entry<String, String> entry : paramsValue.entrySet()) {
					sb.append(entry.getKey())
					.append("=")
					.append(URLEncoder.encode(entry.getValue(), "utf-8"))
					.append("&");
				}
				sb.deleteCharAt(sb.length() - 1);
			}
			
			strParams=sb.toString(); 
			HttpClient httpclient = new DefaultHttpClient();
			
			StringBuilder strURL = null;
			// Tags 1 and 2 select their own paths; 0 and any other value use the same default
			// path.
			switch(LanveriaVoice.mVersionTag)
			{
				case 0:
				{
					strURL = new StringBuilder(
							"http://media.example/app/audio_dir.php?");
					break;
				}
				case 1:
				{
					strURL = new StringBuilder(
							"http://media.example/app/audio_dir_pre.php?");
					break;
				}
				case 2:
				{
					strURL = new StringBuilder(
							"http://media.example/app/audio_dir_test.php?");
					break;
				}
				default:
				{
					strURL = new StringBuilder(
							"http://media.example/app/audio_dir.php?");
				
				}
					break;
			}
			strURL.append(strParams);
			LogUtils.s("xuanfu", strURL.toString());
			HttpGet request = new HttpGet(strURL.toString());
			// Blocks until the server answers, so callers need a thread other than the UI thread.
			HttpResponse response = httpclient.execute(request);

			// Only status 200 returns a body; other statuses and all caught exceptions fall
			// through to "", so "" covers both failure and an empty body.
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				try {
					return inputStreamToString(response.getEntity()
							.getContent());

				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Joins lines with their line breaks removed, in the platform default charset; a read error
	 * returns whatever was read before it.
	 */
	private static String inputStreamToString(InputStream is) {
		String line = "";
		String result = "";
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			while ((line = rd.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
		}
		return result;
	}
}
