package com.facebook;

/**
 * Stand-in for the Facebook SDK's Profile: only the current profile, which sign-out clears.
 */
public final class Profile {
	private static Profile sCurrent;

	public static synchronized void setCurrentProfile(Profile profile) {
		sCurrent = profile;
	}
}
