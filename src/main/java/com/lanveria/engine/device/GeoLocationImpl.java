/*
 * Gives the engine an init() entry point that does no work.
 */
package com.lanveria.engine.device;

public class GeoLocationImpl {

	public static void init() {
		// do nothing
	}
}
