package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.lanveria.engine.made.Dict;
import com.lanveria.godsdk.core.ActivityAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	private static Activity created;

	@Test
	public void startsFromTheLauncherAndAnswersLua() throws Exception {
		ActivityAgent.addListener(new ActivityAgent.ActivityLifeCycleListener() {
			@Override
			public void onCreate(Activity activity) {
				created = activity;
			}
		});
		Game game = LuaHost.start();
		// the plugins' lifecycle listeners get the game as it is created
		assertSame(game, created);

		// the engine ran OnSetEnv: what Lua reads at start
		assertEquals(game.getPackageName(), Dict.getString("android_app_info", "packages"));
		assertEquals("1.0.0", Dict.getString("android_app_info", "version_name"));
		assertTrue(Dict.getString("lanveria_godsdk", "login_tags").contains("facebook"));
		// the GL view is the engine's, the splash screen shows, the sign-in reminder is armed
		assertNotNull(game.mGLView);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		// a Lua call dispatches through LuaCallManager
		LuaHost.call(game, "getMetaData", null);
		assertEquals("lanveria_thailand_qp", Dict.getString("LuaCallEvent", "getMetaData"));
	}
}
