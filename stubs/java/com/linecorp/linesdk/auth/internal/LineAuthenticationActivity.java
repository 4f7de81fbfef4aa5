package com.linecorp.linesdk.auth.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the LINE SDK's authentication activity. LINE sign-in is not rebuilt and this build has
 * no LINE channel, so the activity finishes at once with an error result. A signed-in user's result
 * would carry the access token under EXTRA_ACCESS_TOKEN.
 */
public class LineAuthenticationActivity extends Activity {
	public static final String EXTRA_ERROR = "com.linecorp.linesdk.error";
	public static final String EXTRA_ACCESS_TOKEN = "com.linecorp.linesdk.accessToken";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, "LINE login is not available"));
		finish();
	}
}
