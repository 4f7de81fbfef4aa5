package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's QueryProductDetailsParams: the products (id and type) to look up.
 */
public final class QueryProductDetailsParams {
	final List<Product> productList;

	private QueryProductDetailsParams(List<Product> productList) {
		this.productList = productList;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final List<Product> mProductList = new ArrayList<>();

		public Builder setProductList(List<Product> productList) {
			mProductList.clear();
			mProductList.addAll(productList);
			return this;
		}

		/**
		 * This accepts an empty list or mixed product types, while Play's build throws for either.
		 */
		public QueryProductDetailsParams build() {
			return new QueryProductDetailsParams(new ArrayList<>(mProductList));
		}
	}

	public static final class Product {
		final String productId;
		final String productType;

		private Product(String productId, String productType) {
			this.productId = productId;
			this.productType = productType;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private String mProductId;
			private String mProductType;

			public Builder setProductId(String productId) {
				mProductId = productId;
				return this;
			}

			public Builder setProductType(String productType) {
				mProductType = productType;
				return this;
			}

			/**
			 * A null id or type passes here, while Play throws.
			 */
			public Product build() {
				return new Product(mProductId, mProductType);
			}
		}
	}
}
