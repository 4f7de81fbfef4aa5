package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX's MaxError: why an ad failed to load or show.
 */
public interface MaxError {
	int getCode();

	String getMessage();
}
