package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's LineApiError: the message of a failed LINE call.
 */
public class LineApiError {
	private final String mMessage;

	public LineApiError(String message) {
		mMessage = message;
	}

	@Override
	public String toString() {
		return "LineApiError{message='" + mMessage + "'}";
	}
}
