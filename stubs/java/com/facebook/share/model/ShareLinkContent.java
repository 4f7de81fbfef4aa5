package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's ShareLinkContent: a link to share.
 */
public final class ShareLinkContent extends ShareContent {
	/**
	 * Only the link is kept, and this stub has no getContentUrl, unlike the SDK's class.
	 */
	private final Uri mContentUrl;

	private ShareLinkContent(Builder builder) {
		mContentUrl = builder.mContentUrl;
	}

	public static final class Builder {
		private Uri mContentUrl;

		public Builder setContentUrl(Uri contentUrl) {
			mContentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
