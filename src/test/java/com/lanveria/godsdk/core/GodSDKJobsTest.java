package com.lanveria.godsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.LuaHost;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;

import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Accounts, WeChat and QQ, and HMS pay through GodSDK's plugins, run from the
 * started game as Lua runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class GodSDKJobsTest {
	private static final String[] EVENTS = { "getThirdPartyUserId", "isThirdPartyLogined",
			"isThirdPartySupportSwitchAccount", "ThirdPartyLoginCallBack", "ThirdPartySwitchAccountCallBack",
			"ThirdPartyLogoutCallBack", "isGodSDKSupportQuit", "getShareResultCallback", "openShareAppCallBack",
			"isWXAppSupportPaymentForLua", "weixinCheckSupportSendToFriendsCirCleForLua", "doQueryInventoryHMS",
			"payResult" };

	@After
	public void tearDown() {
		AccessToken.setCurrentAccessToken(null);
		loginTag(null);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mm");
	}

	private static Game start() throws InterruptedException {
		Game game = LuaHost.start();
		for (String event : EVENTS) {
			Dict.setString(event, event + "_result", null);
		}
		return game;
	}

	private static JSONObject result(String name) throws Exception {
		String result = LuaHost.result(name);
		assertNotNull(name + " was not answered", result);
		return new JSONObject(result);
	}

	private static void loginTag(String tag) {
		Dict.setString("ThirdPartyLogin", "LoginTag", tag);
	}

	// ---------------- accounts ----------------

	/** A Facebook account signed in: its id, state and switch support come from the Facebook plugin. */
	@Test
	public void facebookAccountAnswersThroughGodSDK() throws Exception {
		Game game = start();
		AccessToken.setCurrentAccessToken(new AccessToken("token-1", "fb-user", new Date(System.currentTimeMillis() + 3600000)));
		loginTag("facebook");

		LuaHost.call(game, "getThirdPartyUserId", null);
		LuaHost.call(game, "isThirdPartyLogined", null);
		LuaHost.call(game, "isThirdPartySupportSwitchAccount", null);

		assertEquals("fb-user", result("getThirdPartyUserId").getString("userId"));
		assertEquals(1, result("isThirdPartyLogined").getInt("flag"));
		assertEquals(1, result("isThirdPartySupportSwitchAccount").getInt("isSupport"));

		LuaHost.call(game, "requestThirdPartyLogout", null);
		LuaHost.call(game, "isThirdPartyLogined", null);
		assertEquals(0, result("isThirdPartyLogined").getInt("flag"));
	}

	/** Switching the Facebook account signs out and in again; without a Facebook app id the sign-in fails. */
	@Test
	public void facebookSwitchAccountAnswersFailed() throws Exception {
		Game game = start();
		AccessToken.setCurrentAccessToken(new AccessToken("token-1", "fb-user", new Date(System.currentTimeMillis() + 3600000)));
		loginTag("facebook");

		LuaHost.call(game, "requestThirdPartySwitchAccount", null);
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });

		JSONObject answer = result("ThirdPartySwitchAccountCallBack");
		assertEquals(0, answer.getInt("Flag"));
		assertEquals("facebook", answer.getString("LoginTag"));
	}

	/** The huaweioversea login opens the HMS sign-in page; its result comes back through onActivityResult. */
	@Test
	public void huaweiLoginAnswersThroughActivityResult() throws Exception {
		Game game = start();
		loginTag("huaweioversea");

		LuaHost.call(game, "isThirdPartySupportSwitchAccount", null);
		assertEquals(0, result("isThirdPartySupportSwitchAccount").getInt("isSupport"));

		LuaHost.call(game, "requestThirdPartyLogin", null);
		ShadowActivity.IntentForResult signIn = shadowOf(game).getNextStartedActivityForResult();
		assertNotNull("the HMS sign-in page was not opened", signIn);
		shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });

		JSONObject answer = result("ThirdPartyLoginCallBack");
		assertEquals(0, answer.getInt("Flag"));
		assertEquals("huaweioversea", answer.getString("LoginTag"));

		LuaHost.call(game, "isThirdPartyLogined", null);
		assertEquals(0, result("isThirdPartyLogined").getInt("flag"));
	}

	/** The logout of a tag other than facebook reaches that tag's plugin. */
	@Test
	public void huaweiLogoutAnswersForItsTag() throws Exception {
		Game game = start();
		loginTag("huaweioversea");

		LuaHost.call(game, "requestThirdPartyLogout", null);
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });

		assertEquals("huaweioversea", result("ThirdPartyLogoutCallBack").getString("loginTag"));
	}

	// ---------------- WeChat and QQ ----------------

	private static void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** With WeChat installed the text goes to it by Intent and Lua hears a successful share. */
	@Test
	public void weixinSendTextGoesToWeChat() throws Exception {
		Game game = start();
		installWeChat();

		LuaHost.call(game, "weixinSendText", "{\"text\":\"hello\",\"isSendToFriendsCircle\":false}");
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });

		Intent sent = shadowOf(game).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
		JSONObject answer = result("getShareResultCallback");
		assertEquals(1, answer.getInt("isSuccess"));
		assertEquals("weixin", answer.getString("shareChannel"));
	}

	/** Without QQ the share fails at once, once, and opening QQ answers not opened. */
	@Test
	public void qqWithoutTheAppFails() throws Exception {
		Game game = start();

		LuaHost.call(game, "qqShareWebPage", "{\"isSendToFriendsCircle\":false,\"title\":\"t\",\"desc\":\"d\","
				+ "\"imageUrl\":\"/x.png\",\"targetUrl\":\"http://127.0.0.1/\"}");
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });
		JSONObject answer = result("getShareResultCallback");
		assertEquals(0, answer.getInt("isSuccess"));
		assertEquals("qq", answer.getString("shareChannel"));

		LuaHost.call(game, "openQQ", null);
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });
		assertEquals(0, result("openShareAppCallBack").getInt("isSuccess"));
		assertEquals("qq", result("openShareAppCallBack").getString("shareChannel"));
	}

	/**
	 * The WeChat checks go to the Wechat plugin's pmode 431, which the start must leave in place even
	 * though it withholds 431 from Lua's pay list (WeChat Pay is not supported here).
	 */
	@Test
	public void weChatChecksReachThePlugin() throws Exception {
		Game game = start();
		installWeChat();

		LuaHost.call(game, "checkIsInstallWeiXin", null);
		LuaHost.call(game, "isWXAppSupportPaymentForLua", null);
		LuaHost.call(game, "weixinCheckSupportSendToFriendsCirCleForLua", null);

		assertEquals(1, Dict.getInt("IsInstallWeixinApp", "isInstall", -1));
		assertEquals(0, result("isWXAppSupportPaymentForLua").getInt("flag"));
		assertTrue(result("weixinCheckSupportSendToFriendsCirCleForLua").has("flag"));
		assertEquals("[\"883\"]", Dict.getString("lanveria_godsdk", "pmodes"));
	}

	// ---------------- HMS pay ----------------

	/** A direct pay whose params are no JSON map tells the pay listener that it failed. */
	@Test
	public void directPayWithBadParamsFails() throws Exception {
		Game game = start();
		int[] failed = { 0 };
		GodSDKIAP.getInstance().setIAPListener(new IAPListener() {
			@Override
			public void onPaySuccess(CallbackStatus status, String pmode) {
			}

			@Override
			public void onPayFailed(CallbackStatus status, String pmode) {
				failed[0] = status.getSubStatus();
			}
		});

		GodSDKIAP.getInstance().requestPayDirectly(game, "not json", "883");
		LuaHost.idle();

		assertEquals(-2, failed[0]);
	}

	/** A pay through GodSDK's pmode 883 fails without a HUAWEI ID, and Lua hears it as payResult. */
	@Test
	public void hmsPayFailureReachesLua() throws Exception {
		Game game = start();

		LuaHost.onLuaThread(game, () -> GodSDKIAP.getInstance().requestPay(game, "{\"productId\":\"p1\"}", "883"));
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });

		assertEquals(2, result("payResult").getInt("ret"));
	}
}
