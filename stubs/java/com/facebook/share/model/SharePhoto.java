package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Facebook SDK's SharePhoto: one picture to share.
 */
public final class SharePhoto {
	private final Bitmap mBitmap;

	private SharePhoto(Builder builder) {
		mBitmap = builder.mBitmap;
	}

	public static final class Builder {
		private Bitmap mBitmap;

		public Builder setBitmap(Bitmap bitmap) {
			mBitmap = bitmap;
			return this;
		}

		public SharePhoto build() {
			return new SharePhoto(this);
		}
	}
}
