package com.google.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.LuaHost;
import com.lanveria.enginethailandqp.main.MyFirebaseMessagingService;
import com.lanveria.godsdk.core.GodSDKPush;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push (J31): the Firebase token and a GodSDK push plugin's registration id reach Lua. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	@After
	public void unregister() {
		FirebaseMessaging.setTokenForTest(null);
	}

	/** getGeTuiToken answers getGetuiClientIdForLua with the Firebase token; without one Lua hears nothing. */
	@Test
	public void getGeTuiTokenAnswersTheFirebaseToken() throws Exception {
		Game game = LuaHost.start();
		Dict.setString("getGetuiClientIdForLua", "getGetuiClientIdForLua_result", "");
		LuaHost.call(game, "getGeTuiToken", null);
		assertEquals("", LuaHost.result("getGetuiClientIdForLua"));

		FirebaseMessaging.setTokenForTest("fcm-token");
		LuaHost.call(game, "getGETUITOKEN", null);
		JSONObject answer = new JSONObject(LuaHost.result("getGetuiClientIdForLua"));
		assertEquals("google", answer.getString("pushName"));
		assertEquals("fcm-token", answer.getString("clientId"));
	}

	/** The manifest gives FCM's messaging event to MyFirebaseMessagingService, which runs. */
	@Test
	public void myFirebaseMessagingServiceIsDeclaredAndRuns() {
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.lanveria.enginethailandqp.main");
		List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
		assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);

		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, event)
				.create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** A push plugin's registration id broadcast reaches Lua as getGetuiClientIdForLua. */
	@Test
	public void godSDKPushRegistrationIdReachesLua() throws Exception {
		Game game = LuaHost.start();
		game.sendBroadcast(new Intent(GodSDKPush.Action.RECEIVE_REGISTRATION_ID).setPackage(game.getPackageName())
				.putExtra(GodSDKPush.BundleKey.REGISTRATION_ID, "reg-id").putExtra(GodSDKPush.BundleKey.PUSH_NAME, "getui"));
		LuaHost.idle();
		LuaHost.onLuaThread(game, () -> { });
		JSONObject answer = new JSONObject(LuaHost.result("getGetuiClientIdForLua"));
		assertEquals("getui", answer.getString("pushName"));
		assertEquals("reg-id", answer.getString("clientId"));
	}
}
