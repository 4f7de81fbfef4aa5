package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's Scope: the permissions a login asks for.
 */
public class Scope {
	public static final Scope PROFILE = new Scope("profile");

	private final String mCode;

	private Scope(String code) {
		mCode = code;
	}

	@Override
	public String toString() {
		return mCode;
	}
}
