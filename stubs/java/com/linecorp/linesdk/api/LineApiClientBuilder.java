package com.linecorp.linesdk.api;

import android.content.Context;

/**
 * Stand-in for the LINE SDK's LineApiClientBuilder.
 */
public class LineApiClientBuilder {
	public LineApiClientBuilder(Context context, String channelId) {
	}

	public LineApiClient build() {
		return new LineApiClient();
	}
}
