package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX's MaxReward: the reward that onUserRewarded carries.
 */
public interface MaxReward {
}
