package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's ProductDetails: a product that Play sells, with its one-time offer.
 * Billing answers unpaid here, so nothing is on sale and no ProductDetails is ever made; this declares
 * what the game reads of one. Only in-app products exist here, so there are no subscription offers.
 */
public abstract class ProductDetails {
	public abstract String getProductId();

	public abstract String getProductType();

	public abstract String getName();

	public abstract String getTitle();

	public abstract String getDescription();

	public abstract OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails();

	/** Always null: in-app products have no subscription offers. */
	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		return null;
	}

	public abstract static class OneTimePurchaseOfferDetails {
		public abstract String getFormattedPrice();

		public abstract long getPriceAmountMicros();

		public abstract String getPriceCurrencyCode();
	}

	/** A subscription offer; none exist here. */
	public static final class SubscriptionOfferDetails {
		private SubscriptionOfferDetails() {
		}
	}
}
