package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's ShareContent: the base of what ShareDialog shows.
 */
public abstract class ShareContent {
}
