package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's LineApiResponseCode: how a LINE call ended.
 */
public enum LineApiResponseCode {
	SUCCESS,
	CANCEL,
	INTERNAL_ERROR
}
