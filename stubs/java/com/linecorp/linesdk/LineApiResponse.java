package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's LineApiResponse: the outcome of a LINE call and, on success, its data.
 */
public class LineApiResponse<R> {
	private final LineApiResponseCode mResponseCode;
	private final R mResponseData;
	private final LineApiError mErrorData;

	private LineApiResponse(LineApiResponseCode responseCode, R responseData, LineApiError errorData) {
		mResponseCode = responseCode;
		mResponseData = responseData;
		mErrorData = errorData;
	}

	public static <T> LineApiResponse<T> createAsError(LineApiResponseCode responseCode, LineApiError errorData) {
		return new LineApiResponse<>(responseCode, null, errorData);
	}

	public boolean isSuccess() {
		return mResponseCode == LineApiResponseCode.SUCCESS;
	}

	public R getResponseData() {
		if (mResponseData == null) {
			throw new IllegalStateException("response data is not available: " + mErrorData);
		}
		return mResponseData;
	}
}
