package com.lanveria.app.common;

/** Outcome of an HTTP upload: code 1 ok, 0 timeout or network error, -1 any other error. */
public class RequestResult {
	public int code;
	public String retStr;

	public RequestResult() {
	}
}
