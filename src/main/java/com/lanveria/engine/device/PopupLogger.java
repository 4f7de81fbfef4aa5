/*
 * Exposes only Init(), with a capital letter, and its body does nothing.
 */
package com.lanveria.engine.device;

public class PopupLogger {

	public static void Init() {
		// do nothing
	}
}
