package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinSdkConfiguration: what onSdkInitialized receives.
 */
public class AppLovinSdkConfiguration {
	AppLovinSdkConfiguration() {
	}
}
