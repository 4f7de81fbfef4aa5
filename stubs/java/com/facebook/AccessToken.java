package com.facebook;

import java.util.Date;

/**
 * Stand-in for the Facebook SDK's AccessToken: the signed-in user's token. Nobody is signed in
 * unless setCurrentAccessToken was given one.
 */
public final class AccessToken {
	private static AccessToken sCurrent;

	private final String mToken;
	private final String mUserId;
	private final Date mExpires;

	public AccessToken(String accessToken, String userId, Date expirationTime) {
		mToken = accessToken;
		mUserId = userId;
		mExpires = expirationTime;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		sCurrent = accessToken;
	}

	public String getToken() {
		return mToken;
	}

	public String getUserId() {
		return mUserId;
	}

	public boolean isExpired() {
		return new Date().after(mExpires);
	}
}
