package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Play services' AdvertisingIdClient. Play services are not part of this build, so no
 * advertising id can be had: getAdvertisingIdInfo throws, as the real one does without Play services.
 */
public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		throw new IOException("Google Play services is not available");
	}

	/** The advertising id of the device. */
	public static final class Info {
		private final String mId;

		Info(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}
}
