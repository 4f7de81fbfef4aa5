package com.google.android.play.core.review;

/**
 * Stand-in for Play Review's ReviewInfo: the opaque handle that requestReviewFlow gives and
 * launchReviewFlow takes.
 */
public class ReviewInfo {
	ReviewInfo() {
	}
}
