package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Play Billing's BillingClient. Billing is not rebuilt, and this stand-in answers
 * unpaid: Play billing is unavailable, so startConnection ends with BILLING_UNAVAILABLE, the client
 * never becomes ready and every other call answers SERVICE_DISCONNECTED. Nothing is ever bought.
 * Every listener is called on the main thread after the call returns, and
 * onBillingServiceDisconnected is never called.
 *
 * Only tests make it answer paid, through the package-private setPaidForTest (from test code in this
 * package; main code never calls it). Then setup succeeds, the given products are on sale, each
 * launchBillingFlow buys its product at once, and bought products stay owned (queryPurchasesAsync
 * lists them, launchBillingFlow answers ITEM_ALREADY_OWNED) until consumeAsync consumes them.
 */
public class BillingClient {
	public interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int FEATURE_NOT_SUPPORTED = -2;
		int OK = 0;
		int USER_CANCELED = 1;
		int BILLING_UNAVAILABLE = 3;
		int DEVELOPER_ERROR = 5;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public interface ProductType {
		String INAPP = "inapp";
	}

	/** The products on sale; null while billing is unavailable, which is always so outside tests. */
	private static List<ProductDetails> sProducts;
	/** Bought and not yet consumed purchases, by purchase token. */
	private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();

	/**
	 * Test hook: with a product list (made with ProductDetails' package-private constructor), billing
	 * is available and sells those products; with null it is unavailable again. Either way nothing
	 * stays owned. Main code never calls this.
	 */
	static synchronized void setPaidForTest(List<ProductDetails> products) {
		sProducts = products == null ? null : new ArrayList<>(products);
		sOwned.clear();
	}

	private final Context mContext;
	private final PurchasesUpdatedListener mPurchasesUpdatedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mReady;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		mContext = context;
		mPurchasesUpdatedListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static final class Builder {
		private final Context mContext;
		private PurchasesUpdatedListener mListener;

		private Builder(Context context) {
			mContext = context;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		public BillingClient build() {
			if (mListener == null) {
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			}
			return new BillingClient(mContext, mListener);
		}
	}

	public boolean isReady() {
		return mReady;
	}

	public void startConnection(final BillingClientStateListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BillingResult result;
				synchronized (BillingClient.class) {
					if (sProducts == null) {
						result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.");
					} else {
						mReady = true;
						result = ok();
					}
				}
				listener.onBillingSetupFinished(result);
			}
		});
	}

	public void endConnection() {
		mReady = false;
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!mReady) {
			return disconnected();
		}
		if (params.productDetailsParamsList.isEmpty() || params.productDetailsParamsList.get(0).productDetails == null) {
			return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product details given.");
		}
		String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
		final BillingResult result;
		final List<Purchase> purchases;
		synchronized (BillingClient.class) {
			if (ownedProduct(productId)) {
				result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
				purchases = null;
			} else {
				Purchase purchase = buy(productId, params);
				sOwned.put(purchase.getPurchaseToken(), purchase);
				result = ok();
				purchases = Collections.singletonList(purchase);
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPurchasesUpdatedListener.onPurchasesUpdated(result, purchases);
			}
		});
		return ok();
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
		final BillingResult result = mReady ? ok() : disconnected();
		final List<ProductDetails> found = new ArrayList<>();
		if (mReady) {
			synchronized (BillingClient.class) {
				for (QueryProductDetailsParams.Product wanted : params.productList) {
					for (ProductDetails product : sProducts) {
						if (product.getProductId().equals(wanted.productId) && product.getProductType().equals(wanted.productType)) {
							found.add(product);
						}
					}
				}
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onProductDetailsResponse(result, found);
			}
		});
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
		final BillingResult result = mReady ? ok() : disconnected();
		final List<Purchase> owned = new ArrayList<>();
		if (mReady && ProductType.INAPP.equals(params.productType)) {
			synchronized (BillingClient.class) {
				owned.addAll(sOwned.values());
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryPurchasesResponse(result, owned);
			}
		});
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		final BillingResult result;
		if (!mReady) {
			result = disconnected();
		} else {
			synchronized (BillingClient.class) {
				result = sOwned.remove(params.purchaseToken) != null ? ok()
						: new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeResponse(result, params.purchaseToken);
			}
		});
	}

	private static boolean ownedProduct(String productId) {
		for (Purchase purchase : sOwned.values()) {
			if (purchase.getProductId().equals(productId)) {
				return true;
			}
		}
		return false;
	}

	private Purchase buy(String productId, BillingFlowParams params) {
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", "GPA." + UUID.randomUUID());
			json.put("packageName", mContext.getPackageName());
			json.put("productId", productId);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("purchaseToken", UUID.randomUUID().toString());
			json.put("obfuscatedAccountId", params.obfuscatedAccountId);
			json.put("obfuscatedProfileId", params.obfuscatedProfileId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new Purchase(json, "");
	}

	private static BillingResult ok() {
		return new BillingResult(BillingResponseCode.OK, "");
	}

	private static BillingResult disconnected() {
		return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
	}
}
