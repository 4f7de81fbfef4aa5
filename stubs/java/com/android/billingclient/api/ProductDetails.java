package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's ProductDetails: a product that Play sells, with its one-time offer.
 * Only in-app products exist here, so there are no subscription offers.
 */
public final class ProductDetails {
	private final String mProductId;
	private final String mProductType;
	private final String mName;
	private final String mTitle;
	private final String mDescription;
	private final OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;

	ProductDetails(String productId, String productType, String name, String title, String description,
			String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
		mProductId = productId;
		mProductType = productType;
		mName = name;
		mTitle = title;
		mDescription = description;
		mOneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode);
	}

	public String getProductId() {
		return mProductId;
	}

	public String getProductType() {
		return mProductType;
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return mOneTimePurchaseOfferDetails;
	}

	/** Always null: in-app products have no subscription offers. */
	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		return null;
	}

	public static final class OneTimePurchaseOfferDetails {
		private final String mFormattedPrice;
		private final long mPriceAmountMicros;
		private final String mPriceCurrencyCode;

		OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
			mFormattedPrice = formattedPrice;
			mPriceAmountMicros = priceAmountMicros;
			mPriceCurrencyCode = priceCurrencyCode;
		}

		public String getFormattedPrice() {
			return mFormattedPrice;
		}

		public long getPriceAmountMicros() {
			return mPriceAmountMicros;
		}

		public String getPriceCurrencyCode() {
			return mPriceCurrencyCode;
		}
	}

	/** A subscription offer; none exist here. */
	public static final class SubscriptionOfferDetails {
		private SubscriptionOfferDetails() {
		}
	}
}
