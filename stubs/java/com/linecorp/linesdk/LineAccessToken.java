package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's LineAccessToken: the signed-in user's token.
 */
public class LineAccessToken {
	private final String mTokenString;

	public LineAccessToken(String tokenString) {
		mTokenString = tokenString;
	}

	public String getTokenString() {
		return mTokenString;
	}
}
