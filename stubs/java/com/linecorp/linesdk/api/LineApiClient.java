package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;

/**
 * Stand-in for the LINE SDK's LineApiClient. Nobody ever signs in to LINE here (see LineLoginApi),
 * so no access token is stored: every call answers INTERNAL_ERROR.
 */
public class LineApiClient {
	private static final String NOT_SIGNED_IN = "access token is null";

	LineApiClient() {
	}

	public LineApiResponse<LineAccessToken> verifyToken() {
		return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR, new LineApiError(NOT_SIGNED_IN));
	}

	public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
		return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR, new LineApiError(NOT_SIGNED_IN));
	}

	public LineApiResponse<?> logout() {
		return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR, new LineApiError(NOT_SIGNED_IN));
	}
}
