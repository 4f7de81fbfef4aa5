package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's BillingFlowParams: what launchBillingFlow buys, and the obfuscated
 * account and profile ids that the purchase then carries.
 */
public final class BillingFlowParams {
	final List<ProductDetailsParams> productDetailsParamsList;
	final String obfuscatedAccountId;
	final String obfuscatedProfileId;

	private BillingFlowParams(Builder builder) {
		productDetailsParamsList = new ArrayList<>(builder.mProductDetailsParamsList);
		obfuscatedAccountId = builder.mObfuscatedAccountId;
		obfuscatedProfileId = builder.mObfuscatedProfileId;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final List<ProductDetailsParams> mProductDetailsParamsList = new ArrayList<>();
		private String mObfuscatedAccountId;
		private String mObfuscatedProfileId;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
			mProductDetailsParamsList.clear();
			mProductDetailsParamsList.addAll(productDetailsParamsList);
			return this;
		}

		public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
			mObfuscatedAccountId = obfuscatedAccountId;
			return this;
		}

		public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
			mObfuscatedProfileId = obfuscatedProfileId;
			return this;
		}

		/**
		 * This builds even with no products, while Play's build throws IllegalArgumentException
		 * when the product list is empty.
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(this);
		}
	}

	public static final class ProductDetailsParams {
		final ProductDetails productDetails;
		final String offerToken;

		private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
			this.productDetails = productDetails;
			this.offerToken = offerToken;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private ProductDetails mProductDetails;
			private String mOfferToken;

			public Builder setProductDetails(ProductDetails productDetails) {
				mProductDetails = productDetails;
				return this;
			}

			public Builder setOfferToken(String offerToken) {
				mOfferToken = offerToken;
				return this;
			}

			/**
			 * A null ProductDetails is accepted here, while Play's build refuses it.
			 */
			public ProductDetailsParams build() {
				return new ProductDetailsParams(mProductDetails, mOfferToken);
			}
		}
	}
}
