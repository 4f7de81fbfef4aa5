/*
 * Drives the game's Google Play pay paths from Lua calls under Robolectric and checks what reaches
 * Lua through Dict results. start launches the game and, for a paid run, uses reflection to swap
 * GoogleBillingManager's private billingClient for PaidBillingClient and reconnect. It then clears
 * the result keys and writes the pay parameters Lua would have set. call runs one Lua function and
 * waits; result reads and parses an answer. The billing manager comes from getInstance and is
 * shared by every test, so tearDown ends its connection and turns its notice switch off after each
 * one.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.LuaHost;
import com.lanveria.entity.googleBilling.GoogleBillingManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Google Play pay, from the started game as Lua runs it. Billing answers unpaid; the paid
 * tests put PaidBillingClient in place of the game's client (in this package, for the billing types'
 * package-private parts).
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayJobsTest {

	@After
	public void tearDown() {
		GoogleBillingManager.getInstance().endConn();
		// Matches the noticeSwitch 0 that start writes to Dict, so a test that turned it on leaves
		// nothing behind.
		GoogleBillingManager.getInstance().setNoticeSwitch(0);
	}

	/**
	 * The swap must come before startConn is invoked again: the connection the manager then sees
	 * comes from PaidBillingClient, whose startConnection answers OK. An unpaid start keeps the
	 * game's own client, which answers failures.
	 */
	private static Game start(boolean paid) throws Exception {
		Game game = LuaHost.start();
		if (paid) {
			Field client = GoogleBillingManager.class.getDeclaredField("billingClient");
			client.setAccessible(true);
			// PaidBillingClient is built from the game's client, so purchases it reports go to the
			// same PurchasesUpdatedListener the manager registered.
			client.set(GoogleBillingManager.getInstance(), new PaidBillingClient((BillingClient) client.get(GoogleBillingManager.getInstance())));
			Method startConn = GoogleBillingManager.class.getDeclaredMethod("startConn");
			startConn.setAccessible(true);
			// startConn is private, so it is invoked by reflection. LuaHost.idle afterwards lets
			// the setup answer, which is posted to the main looper, reach the manager before any
			// Lua call.
			startConn.invoke(GoogleBillingManager.getInstance());
			LuaHost.idle();
		}
		// Clears the answer each event left in Dict, so an answer from an earlier test can't pass
		// an assertion here.
		for (String event : new String[] { "payResult", "queryProductInfo", "doQueryInventory" }) {
			Dict.setString(event, event + "_result", null);
		}
		// The pay parameters Lua stores before it pays. coins_1 is the product COINS sells.
		// order-1 comes back in the purchase JSON in the paid test. 0.99 is the amount that one
		// test later removes.
		Dict.setString("lanveria_godsdk", "pay_params", "{\"productId\":\"coins_1\"}");
		Dict.setString("lanveria_godsdk", "pay_pmode", "12");
		Dict.setString("lanveria_godsdk", "productId", "coins_1");
		Dict.setString("lanveria_godsdk", "product_id_csv", "coins_1");
		Dict.setString("lanveria_godsdk", "orderId", "order-1");
		Dict.setString("lanveria_godsdk", "uid", "user-1");
		Dict.setString("lanveria_godsdk", "pamountUSD", "0.99");
		Dict.setInt("googlebillhelper", "noticeSwitch", 0);
		return game;
	}

	/**
	 * Each wait covers a different queue. LuaHost.idle covers the billing answers
	 * PaidBillingClient posts on the main looper. The empty Lua-thread task covers work queued to
	 * the Lua thread before it. Together they let the result be read after both have settled.
	 */
	private static void call(Game game, String name) throws InterruptedException {
		LuaHost.call(game, name, null);
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });
	}

	/**
	 * Fails with the event's name when no answer was written, rather than with a JSONException on
	 * a null string.
	 */
	private static JSONObject result(String name) throws Exception {
		String result = LuaHost.result(name);
		assertNotNull(name + " was not answered", result);
		return new JSONObject(result);
	}

	/** Billing is unavailable: a pay and a product query answer payResult ret 1, nothing is owned. */
	@Test
	public void unpaidPayAndQueryFail() throws Exception {
		Game game = start(false);

		call(game, "requestGodSDKPay");
		assertEquals(1, result("payResult").getInt("ret"));

		// Clears the first failure, so the next check passes only if queryProductInfo writes its
		// own ret 1 to payResult.
		Dict.setString("payResult", "payResult_result", null);
		call(game, "queryProductInfo");
		assertEquals(1, result("payResult").getInt("ret"));

		// With nothing owned, doQueryInventory writes no result at all.
		call(game, "doQueryInventory");
		assertNull(LuaHost.result("doQueryInventory"));
	}

	/** Paid: the product list reaches Lua, the pay answers ret 0 with the purchase, which is consumed. */
	@Test
	public void paidPayIsReportedAndConsumed() throws Exception {
		Game game = start(true);

		call(game, "queryProductInfo");
		// The product list reaches Lua as a JSON array, and COINS's price appears under
		// oneTimePurchaseOfferDetails.formattedPrice.
		JSONObject product = new JSONArray(LuaHost.result("queryProductInfo")).getJSONObject(0);
		assertEquals("coins_1", product.getString("productId"));
		assertEquals("$0.99", product.getJSONObject("oneTimePurchaseOfferDetails").getString("formattedPrice"));

		call(game, "requestGodSDKPay");
		JSONObject paid = result("payResult");
		assertEquals(0, paid.getInt("ret"));
		// OriginalJson is the JSON that launchBillingFlow built, so the orderId set in start comes
		// back in it.
		JSONObject purchase = new JSONObject(paid.getString("OriginalJson"));
		assertEquals("coins_1", purchase.getString("productId"));
		assertEquals("order-1", purchase.getString("obfuscatedProfileId"));

		// With noticeSwitch 0 the manager consumes the purchase, which empties mOwned, so
		// inventory finds nothing.
		call(game, "doQueryInventory");
		assertNull("the purchase was not consumed", LuaHost.result("doQueryInventory"));
	}

	/**
	 * With the notice switch on, the purchase stays owned until Lua's noticeCheckOut consumes it; paying
	 * for it again reports it through doQueryInventory.
	 */
	@Test
	public void noticeSwitchLeavesThePurchaseForNoticeCheckOut() throws Exception {
		Game game = start(true);
		Dict.setInt("googlebillhelper", "noticeSwitch", 1);
		// setNoticeSwitch picks up the 1 just written to Dict.
		call(game, "setNoticeSwitch");

		call(game, "requestGodSDKPay");
		assertEquals(0, result("payResult").getInt("ret"));
		// The second pay meets the purchase that is still owned. launchBillingFlow answers
		// ITEM_ALREADY_OWNED, and the owned purchase is reported through doQueryInventory instead
		// of payResult.
		call(game, "requestGodSDKPay");
		JSONObject owned = new JSONObject(result("doQueryInventory").getString("OriginalJson"));
		assertEquals("coins_1", owned.getString("productId"));

		// noticeCheckOut gets the token through checkoutId's purchaseToken, and consumeAsync
		// removes that token from mOwned.
		Dict.setString("checkoutId", "purchaseToken", owned.getString("purchaseToken"));
		call(game, "noticeCheckOut");
		// Clears the earlier inventory answer, so the null check sees only the new query.
		Dict.setString("doQueryInventory", "doQueryInventory_result", null);
		call(game, "doQueryInventory");
		assertNull("noticeCheckOut did not consume the purchase", LuaHost.result("doQueryInventory"));
	}

	/** A purchase whose amount Lua left out is still reported to Lua. */
	@Test
	public void paidWithoutAmountStillReachesLua() throws Exception {
		Game game = start(true);
		// Sets the amount to null, as if Lua never gave one.
		Dict.setString("lanveria_godsdk", "pamountUSD", null);

		call(game, "requestGodSDKPay");

		assertEquals(0, result("payResult").getInt("ret"));
	}

	/** Play with a paying user: setup succeeds, coins_1 is on sale, and a purchase stays owned until consumed. */
	private static final class PaidBillingClient extends BillingClient {
		/**
		 * Every answer is posted to the main looper's Handler instead of given on the caller's
		 * stack, so the answers arrive only when the tests idle that looper.
		 */
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		/** Owned purchases, by purchase token. */
		private final Map<String, Purchase> mOwned = new LinkedHashMap<>();

		/** Tells purchases to the listener the game built its own client with. */
		PaidBillingClient(BillingClient gameClient) {
			// mPurchasesUpdatedListener is package-private in BillingClient, which is why this
			// test lives in the billing package.
			super(gameClient.mPurchasesUpdatedListener);
		}

		@Override
		public void startConnection(BillingClientStateListener listener) {
			mHandler.post(() -> listener.onBillingSetupFinished(ok()));
		}

		/** Buys at once, or answers ITEM_ALREADY_OWNED while a purchase is owned. */
		@Override
		public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
			// Only one purchase can be owned at a time: while mOwned holds any purchase, a flow
			// buys nothing and reports ITEM_ALREADY_OWNED with no purchases.
			if (!mOwned.isEmpty()) {
				update(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, ""), null);
				return ok();
			}
			// nanoTime keeps tokens distinct within a run, so keys in mOwned never overwrite each
			// other.
			String token = "token-" + System.nanoTime();
			// Only the fields the tests and the manager read: the product asked for, the token
			// that consumeAsync keys on, and the profile id from the flow parameters.
			String json = new JSONObject(Map.of("productId", params.productDetailsParamsList.get(0).productDetails.getProductId(),
					"purchaseToken", token, "obfuscatedProfileId", params.obfuscatedProfileId)).toString();
			Purchase purchase = new Purchase() {
				@Override
				public String getOriginalJson() {
					return json;
				}

				@Override
				public String getSignature() {
					return "";
				}
			};
			// The purchase is stored before the update is posted, so any query answered after this
			// call sees it as owned.
			mOwned.put(token, purchase);
			update(ok(), Collections.singletonList(purchase));
			return ok();
		}

		private void update(BillingResult result, List<Purchase> purchases) {
			mHandler.post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(result, purchases));
		}

		@Override
		public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
			// Answers with COINS whatever products were asked for.
			mHandler.post(() -> listener.onProductDetailsResponse(ok(), new ArrayList<>(Collections.singletonList(COINS))));
		}

		@Override
		public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
			// The list is copied when the posted task runs, not when the query is made, so a
			// consume that happens in between is already reflected.
			mHandler.post(() -> listener.onQueryPurchasesResponse(ok(), new ArrayList<>(mOwned.values())));
		}

		@Override
		public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
			// The removal is synchronous, before the answer is posted, so a query made after
			// consumeAsync returns sees nothing owned even before the answer arrives.
			mOwned.remove(params.purchaseToken);
			mHandler.post(() -> listener.onConsumeResponse(ok(), params.purchaseToken));
		}

		private static BillingResult ok() {
			return new BillingResult(BillingResponseCode.OK, "");
		}
	}

	/** The product on sale: 100 coins for $0.99. */
	private static final ProductDetails COINS = new ProductDetails() {
		@Override
		public String getProductId() {
			return "coins_1";
		}

		@Override
		public String getProductType() {
			return BillingClient.ProductType.INAPP;
		}

		@Override
		public String getName() {
			return "Coins";
		}

		@Override
		public String getTitle() {
			return "100 coins";
		}

		@Override
		public String getDescription() {
			return "A bag of coins";
		}

		@Override
		public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
			return new OneTimePurchaseOfferDetails() {
				@Override
				public String getFormattedPrice() {
					return "$0.99";
				}

				@Override
				public long getPriceAmountMicros() {
					// The amount is in micros: 990000 / 1,000,000 = 0.99, which matches the
					// formatted $0.99.
					return 990000;
				}

				@Override
				public String getPriceCurrencyCode() {
					return "USD";
				}
			};
		}
	};
}
