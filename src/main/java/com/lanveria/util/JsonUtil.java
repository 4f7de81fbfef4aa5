package com.lanveria.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * Turns a map into the JSON object text that is handed to Lua. Nested maps become nested objects,
 * collections and arrays become JSON arrays, and a null value is written as null.
 */
public class JsonUtil {

	private final JSONObject json;

	public JsonUtil(Map<String, ?> map) {
		json = new JSONObject(map);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
