package com.lanveria.util;

/**
 * Checks that a text is strict JSON (RFC 8259) before Lua decodes it: an object or an array, with
 * double-quoted strings and keys, valid escapes, no trailing commas, comments or extra text.
 * Unlike org.json's lenient parser it accepts nothing that a strict decoder would refuse.
 */
public class JsonValidator {

	private static final JsonValidator sInstance = new JsonValidator();

	public static JsonValidator instance() {
		return sInstance;
	}

	/**
	 * 1 when json is a valid JSON object or array (whitespace around it allowed), else 0, null
	 * included.
	 */
	public int validate(String json) {
		if (json == null) {
			return 0;
		}
		int i = skipSpace(json, 0);
		if (i >= json.length() || (json.charAt(i) != '{' && json.charAt(i) != '[')) {
			return 0;
		}
		i = value(json, i);
		return i >= 0 && skipSpace(json, i) == json.length() ? 1 : 0;
	}

	// Each step reads one element from position i and returns the position after it, or -1.

	private static int skipSpace(String s, int i) {
		while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\n' || s.charAt(i) == '\r')) {
			i++;
		}
		return i;
	}

	private static int value(String s, int i) {
		if (i >= s.length()) {
			return -1;
		}
		switch (s.charAt(i)) {
		case '{':
			return members(s, i + 1, '}');
		case '[':
			return members(s, i + 1, ']');
		case '"':
			return string(s, i);
		case 't':
			return s.startsWith("true", i) ? i + 4 : -1;
		case 'f':
			return s.startsWith("false", i) ? i + 5 : -1;
		case 'n':
			return s.startsWith("null", i) ? i + 4 : -1;
		default:
			return number(s, i);
		}
	}

	/** The body of an object (close '}', "key": value pairs) or an array (close ']', values). */
	private static int members(String s, int i, char close) {
		i = skipSpace(s, i);
		if (i < s.length() && s.charAt(i) == close) {
			return i + 1;
		}
		while (true) {
			if (close == '}') {
				if (i >= s.length() || s.charAt(i) != '"') {
					return -1;
				}
				i = string(s, i);
				if (i < 0) {
					return -1;
				}
				i = skipSpace(s, i);
				if (i >= s.length() || s.charAt(i) != ':') {
					return -1;
				}
				i = skipSpace(s, i + 1);
			}
			i = value(s, i);
			if (i < 0) {
				return -1;
			}
			i = skipSpace(s, i);
			if (i >= s.length()) {
				return -1;
			}
			if (s.charAt(i) == close) {
				return i + 1;
			}
			if (s.charAt(i) != ',') {
				return -1;
			}
			i = skipSpace(s, i + 1);
		}
	}

	private static int string(String s, int i) {
		i++;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '"') {
				return i + 1;
			}
			if (c < 0x20) {
				return -1;
			}
			if (c == '\\') {
				if (++i >= s.length()) {
					return -1;
				}
				c = s.charAt(i);
				if (c == 'u') {
					if (i + 4 >= s.length()) {
						return -1;
					}
					for (int k = 1; k <= 4; k++) {
						if ("0123456789abcdefABCDEF".indexOf(s.charAt(i + k)) < 0) {
							return -1;
						}
					}
					i += 4;
				} else if ("\"\\/bfnrt".indexOf(c) < 0) {
					return -1;
				}
			}
			i++;
		}
		return -1;
	}

	/** -? (0 | [1-9][0-9]*) (. [0-9]+)? ([eE] [+-]? [0-9]+)? */
	private static int number(String s, int i) {
		if (i < s.length() && s.charAt(i) == '-') {
			i++;
		}
		if (i < s.length() && s.charAt(i) == '0') {
			i++;
		} else {
			int start = i;
			i = digits(s, i);
			if (i == start) {
				return -1;
			}
		}
		if (i < s.length() && s.charAt(i) == '.') {
			int start = ++i;
			i = digits(s, i);
			if (i == start) {
				return -1;
			}
		}
		if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			i++;
			if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
				i++;
			}
			int start = i;
			i = digits(s, i);
			if (i == start) {
				return -1;
			}
		}
		return i;
	}

	private static int digits(String s, int i) {
		while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
			i++;
		}
		return i;
	}
}
