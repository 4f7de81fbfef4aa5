package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

/**
 * Stand-in for the LINE SDK's LineLoginApi. The login intent opens the SDK's authentication
 * activity, whose result the caller reads back with getLoginResultFromIntent in onActivityResult: the
 * access token of a signed-in user, else the error.
 */
public class LineLoginApi {
	public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
		return new Intent(context, LineAuthenticationActivity.class);
	}

	public static LineLoginResult getLoginResultFromIntent(Intent intent) {
		String error = "Callback intent is null";
		if (intent != null) {
			String token = intent.getStringExtra(LineAuthenticationActivity.EXTRA_ACCESS_TOKEN);
			if (token != null) {
				return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken(token)), null);
			}
			error = intent.getStringExtra(LineAuthenticationActivity.EXTRA_ERROR);
			if (error == null) {
				error = "Authentication result is not found";
			}
		}
		return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, new LineApiError(error));
	}
}
