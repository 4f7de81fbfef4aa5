package com.android.billingclient.api;

import org.json.JSONObject;

/**
 * Stand-in for Play Billing's Purchase: a completed purchase, as Play's JSON and its signature. Only
 * the billing stand-in makes purchases, and only when a test has made it answer paid.
 */
public final class Purchase {
	private final JSONObject mJson;
	private final String mSignature;

	Purchase(JSONObject json, String signature) {
		mJson = json;
		mSignature = signature;
	}

	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public String getOriginalJson() {
		return mJson.toString();
	}

	public String getSignature() {
		return mSignature;
	}

	String getPurchaseToken() {
		return mJson.optString("purchaseToken");
	}

	String getProductId() {
		return mJson.optString("productId");
	}

	public interface PurchaseState {
		int PURCHASED = 1;
	}
}
