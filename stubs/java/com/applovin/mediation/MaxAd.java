package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX's MaxAd: the ad that listener callbacks name.
 */
public interface MaxAd {
}
