/*
 * Starts the game through LuaHost, waits for the getGetuiClientIdForLua answer that start-up
 * sends, then asks again through getGeTuiToken and expects both answers to name the google push
 * with the same clientId.
 */
package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push: the registration token reaches Lua at start, through the GodSDK push plugin, and on getGeTuiToken. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	@Test
	public void theStartAndGetGeTuiTokenGiveLuaTheSameToken() throws Exception {
		LuaHost.reset("getGetuiClientIdForLua");
		Game game = LuaHost.start();
		LuaHost.awaitEvent(game, "getGetuiClientIdForLua");
		JSONObject atStart = new JSONObject(LuaHost.result("getGetuiClientIdForLua"));
		assertEquals("google", atStart.getString("pushName"));

		// The stored answer is cleared again so that the wait below depends on the reply to
		// getGeTuiToken and not on the one left from start.
		LuaHost.reset("getGetuiClientIdForLua");
		LuaHost.call(game, "getGeTuiToken", null);
		LuaHost.awaitEvent(game, "getGetuiClientIdForLua");
		JSONObject answer = new JSONObject(LuaHost.result("getGetuiClientIdForLua"));
		assertEquals("google", answer.getString("pushName"));
		assertEquals(atStart.getString("clientId"), answer.getString("clientId"));
	}
}
