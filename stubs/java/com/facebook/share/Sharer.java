package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's Sharer: only the Result type that share callbacks receive.
 */
public interface Sharer {
	class Result {
	}
}
