/*
 * One-shot AsyncTask: doGet calls execute, and an AsyncTask instance can be executed only once, so
 * each request needs a new HttpTask. doInBackground uses only the first URL it is given.
 */
package com.lanveria.godsdk.core.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * 在后台线程用 HttpUtils 发起请求，结果在主线程交给 onPostExecute：
 * 成功时 Bundle 中有 HttpUtils.HTTP_BODY，失败（网络错误或非 200/206）时为 null。
 */
public class HttpTask extends AsyncTask<String, Void, Bundle> {
	private final Activity mActivity;

	public HttpTask(Activity activity) {
		mActivity = activity;
	}

	public void doGet(String url) {
		execute(url);
	}

	@Override
	protected Bundle doInBackground(String... urls) {
		Bundle result = new HttpUtils(mActivity).doGet(urls[0]);
		return result.containsKey(HttpUtils.HTTP_BODY) ? result : null;
	}
}
