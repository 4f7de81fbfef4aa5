package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.LuaHost;
import com.lanveria.entity.googleBilling.GoogleBillingManager;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job J27, Google Play pay, from the started game as Lua runs it. Billing answers unpaid; the paid
 * tests sell a product through the billing stand-in's test hook (hence this package).
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayJobsTest {

	@After
	public void tearDown() {
		BillingClient.setPaidForTest(null);
		GoogleBillingManager.getInstance().setNoticeSwitch(0);
	}

	private static Game start(boolean paid) throws InterruptedException {
		BillingClient.setPaidForTest(paid ? Collections.singletonList(new ProductDetails("coins_1", "inapp",
				"Coins", "100 coins", "A bag of coins", "$0.99", 990000, "USD")) : null);
		Game game = LuaHost.start();
		for (String event : new String[] { "payResult", "queryProductInfo", "doQueryInventory" }) {
			Dict.setString(event, event + "_result", null);
		}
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

	private static void call(Game game, String name) throws InterruptedException {
		LuaHost.call(game, name, null);
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });
	}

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

		Dict.setString("payResult", "payResult_result", null);
		call(game, "queryProductInfo");
		assertEquals(1, result("payResult").getInt("ret"));

		call(game, "doQueryInventory");
		assertNull(LuaHost.result("doQueryInventory"));
	}

	/** Paid: the product list reaches Lua, the pay answers ret 0 with the purchase, which is consumed. */
	@Test
	public void paidPayIsReportedAndConsumed() throws Exception {
		Game game = start(true);

		call(game, "queryProductInfo");
		JSONObject product = new JSONArray(LuaHost.result("queryProductInfo")).getJSONObject(0);
		assertEquals("coins_1", product.getString("productId"));
		assertEquals("$0.99", product.getJSONObject("oneTimePurchaseOfferDetails").getString("formattedPrice"));

		call(game, "requestGodSDKPay");
		JSONObject paid = result("payResult");
		assertEquals(0, paid.getInt("ret"));
		JSONObject purchase = new JSONObject(paid.getString("OriginalJson"));
		assertEquals("coins_1", purchase.getString("productId"));
		assertEquals("order-1", purchase.getString("obfuscatedProfileId"));

		call(game, "doQueryInventory");
		assertNull("the purchase was not consumed", LuaHost.result("doQueryInventory"));
	}

	/** With the notice switch on, the purchase stays owned until Lua's noticeCheckOut consumes it. */
	@Test
	public void noticeSwitchLeavesThePurchaseForNoticeCheckOut() throws Exception {
		Game game = start(true);
		Dict.setInt("googlebillhelper", "noticeSwitch", 1);
		call(game, "setNoticeSwitch");

		call(game, "requestGodSDKPay");
		assertEquals(0, result("payResult").getInt("ret"));
		call(game, "doQueryInventory");
		JSONObject owned = new JSONObject(result("doQueryInventory").getString("OriginalJson"));
		assertEquals("coins_1", owned.getString("productId"));

		Dict.setString("checkoutId", "purchaseToken", owned.getString("purchaseToken"));
		call(game, "noticeCheckOut");
		Dict.setString("doQueryInventory", "doQueryInventory_result", null);
		call(game, "doQueryInventory");
		assertNull("noticeCheckOut did not consume the purchase", LuaHost.result("doQueryInventory"));
	}

	/** A purchase whose amount Lua left out is still reported to Lua. */
	@Test
	public void paidWithoutAmountStillReachesLua() throws Exception {
		Game game = start(true);
		Dict.setString("lanveria_godsdk", "pamountUSD", null);

		call(game, "requestGodSDKPay");

		assertEquals(0, result("payResult").getInt("ret"));
	}
}
