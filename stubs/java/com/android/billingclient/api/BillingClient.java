package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for Play Billing's BillingClient. Billing is not rebuilt, and this stand-in answers
 * unpaid: Play billing is unavailable, so startConnection ends with BILLING_UNAVAILABLE, the client
 * never becomes ready and every other call answers SERVICE_DISCONNECTED. Nothing is ever bought.
 * Every listener is called on the main thread after the call returns, and
 * onBillingServiceDisconnected is never called.
 *
 * Like Play's BillingClient, an abstract class, it can be subclassed and its methods overridden.
 */
public class BillingClient {
	public interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int FEATURE_NOT_SUPPORTED = -2;
		int OK = 0;
		int USER_CANCELED = 1;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_ALREADY_OWNED = 7;
	}

	public interface ProductType {
		String INAPP = "inapp";
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The listener the client was built with; this one never calls it, as nothing is ever bought. */
	protected final PurchasesUpdatedListener mPurchasesUpdatedListener;

	protected BillingClient(PurchasesUpdatedListener listener) {
		mPurchasesUpdatedListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener mListener;

		private Builder() {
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
			return new BillingClient(mListener);
		}
	}

	public boolean isReady() {
		return false;
	}

	public void startConnection(final BillingClientStateListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			}
		});
	}

	public void endConnection() {
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return disconnected();
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onProductDetailsResponse(disconnected(), new ArrayList<ProductDetails>());
			}
		});
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
			}
		});
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeResponse(disconnected(), params.purchaseToken);
			}
		});
	}

	private static BillingResult disconnected() {
		return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
	}
}
