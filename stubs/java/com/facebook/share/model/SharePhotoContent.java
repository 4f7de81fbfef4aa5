package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's SharePhotoContent: pictures to share.
 */
public final class SharePhotoContent extends ShareContent {
	/**
	 * Only the photos are kept, and this stub has no getPhotos, unlike the SDK's class.
	 */
	private final List<SharePhoto> mPhotos;

	private SharePhotoContent(Builder builder) {
		mPhotos = new ArrayList<>(builder.mPhotos);
	}

	public static final class Builder {
		private final List<SharePhoto> mPhotos = new ArrayList<>();

		public Builder addPhoto(SharePhoto photo) {
			if (photo != null) {
				mPhotos.add(photo);
			}
			return this;
		}

		public SharePhotoContent build() {
			return new SharePhotoContent(this);
		}
	}
}
