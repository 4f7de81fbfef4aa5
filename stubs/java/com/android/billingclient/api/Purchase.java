package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's Purchase: a completed purchase, as Play's JSON and its signature.
 * Billing answers unpaid here, so nothing is ever bought and no Purchase is ever made; this declares
 * what the game reads of one.
 */
public abstract class Purchase {
	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public abstract String getOriginalJson();

	public abstract String getSignature();

	public interface PurchaseState {
		int PURCHASED = 1;
	}
}
