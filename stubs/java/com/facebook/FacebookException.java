package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException: the error that callbacks receive.
 */
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
