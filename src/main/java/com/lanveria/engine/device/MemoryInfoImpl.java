/*
 * Offers only a static init() hook, and its body does nothing.
 */
package com.lanveria.engine.device;

public class MemoryInfoImpl {

	public static void init() {
		// do nothing
	}
}
