/*
 * Drives the game's third-party jobs as Lua would: each test writes its inputs into Dict, calls a
 * job by name through LuaHost, and checks what comes back, whether a Dict value, a started intent
 * or a log line. A fresh Game is started before each test, and the Facebook access token is
 * cleared both before and after, so a sign-in from one test does not carry into the next. Two
 * shared helpers check a send intent and write a small PNG into the cache directory for the image
 * shares.
 */
package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.lanveria.engine.made.Dict;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Facebook, LINE, shares to apps, rewarded ads, analytics and store review, as Lua runs them. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyJobsTest {
	/**
	 * The Game started in start(), shared by the whole test; its shadow reports the intents it
	 * starts and takes the results fed back to it.
	 */
	private Game game;

	@Before
	public void start() throws Exception {
		AccessToken.setCurrentAccessToken(null);
		game = LuaHost.start();
		// The log is cleared after start, so the get(0) lookups below see the first line written
		// by the test's own calls and not anything logged during start-up.
		ShadowLog.clear();
	}

	@After
	public void signOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	/** Facebook login answers ThirdPartyLoginCallBack; Flag 1 with the token once signed in. */
	@Test
	public void facebookLoginAnswersThirdPartyLoginCallBack() throws Exception {
		Dict.setString("ThirdPartyLogin", "LoginTag", "facebook");
		// The stored result is emptied first, so the reply read below is the one this call
		// produced.
		Dict.setString("ThirdPartyLoginCallBack", "ThirdPartyLoginCallBack_result", "");
		LuaHost.call(game, "requestThirdPartyLogin", null);
		// With no current access token the login answers Flag 0 and still echoes the LoginTag set
		// above.
		JSONObject failed = new JSONObject(LuaHost.result("ThirdPartyLoginCallBack"));
		assertEquals(0, failed.getInt("Flag"));
		assertEquals("facebook", failed.getString("LoginTag"));

		// The token expires an hour (3600000 ms) after now, so it counts as a live sign-in when
		// the same job runs again.
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "1001", new Date(System.currentTimeMillis() + 3600000)));
		LuaHost.call(game, "requestThirdPartyLogin", null);
		JSONObject signedIn = new JSONObject(LuaHost.result("ThirdPartyLoginCallBack"));
		assertEquals(1, signedIn.getInt("Flag"));
		assertEquals("fb-token", signedIn.getString("Token"));
	}

	/** The five Facebook shares answer getShareResultCallback; facebookStatistics logs the event. */
	@Test
	public void facebookSharesAnswerGetShareResultCallback() throws Exception {
		String image = pngFile("fb.png");
		String[][] shares = {
				{"fbSendImage", "{\"imagePath\":\"" + image + "\"}"},
				{"fbSendWebPage", "{\"url\":\"https://example.com/\",\"title\":\"t\",\"desc\":\"d\",\"headPath\":\"" + image + "\"}"},
				{"fbTakeScreenShotAndSendImage", "{}"},
				{"fbMergeAndSendImage", "{\"imageBgPath\":\"" + image + "\",\"tilesets\":[{\"x\":1,\"y\":1,\"imagePath\":\"" + image + "\"}]}"},
				{"fbTakeScreenShotAndSendWebPage", "{\"url\":\"https://example.com/\",\"title\":\"t\",\"desc\":\"d\"}"}};
		// The stored result is emptied before each share, and every share is expected to answer
		// isSuccess 0 on the facebook channel; share[0] names the job in the assertion message
		// when one differs.
		for (String[] share : shares) {
			Dict.setString("getShareResultCallback", "getShareResultCallback_result", "");
			LuaHost.call(game, share[0], share[1]);
			assertEquals(share[0], "{\"isSuccess\":0,\"shareChannel\":\"facebook\"}", LuaHost.result("getShareResultCallback"));
		}

		Dict.setString("facebook_Statistics", "eventToken", "fb_mobile_level_achieved");
		LuaHost.call(game, "facebookStatistics", null);
		// Only the first FacebookAppEvents line is checked, and that lookup works only because
		// start() cleared the log.
		assertTrue(ShadowLog.getLogsForTag("FacebookAppEvents").get(0).msg.endsWith("logEvent fb_mobile_level_achieved"));
	}

	/** LINE login opens the sign-in for 4103 and answers onLineLoginCallBack; clearLineLogin answers onClearLineRelogin. */
	@Test
	public void lineLoginAnswersOnLineLoginCallBack() throws Exception {
		LuaHost.call(game, "startLineLogin", null);
		// The sign-in is started for a result, and only the activity it opens is checked here.
		Intent login = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(LineAuthenticationActivity.class.getName(), login.getComponent().getClassName());

		// The result comes back RESULT_OK with the access token extra, as a finished sign-in would
		// return it.
		shadowOf(game).receiveResult(login, Activity.RESULT_OK,
				new Intent().putExtra(LineAuthenticationActivity.EXTRA_ACCESS_TOKEN, "line-token"));
		// Running an empty task on the Lua thread lets the callback queued there run before its
		// answer is read.
		LuaHost.onLuaThread(game, () -> { });
		JSONObject answer = new JSONObject(LuaHost.result("onLineLoginCallBack"));
		assertTrue(answer.getBoolean("result"));
		assertEquals("line-token", answer.getJSONObject("data").getString("accessToken"));

		Dict.setString("onClearLineRelogin", "onClearLineRelogin_result", "");
		Dict.setInt("clearLineLogin", "flag", 1);
		LuaHost.call(game, "clearLineLogin", null);
		assertEquals("1", LuaHost.result("onClearLineRelogin"));
	}

	/** The shares start the target app's send intent; checkIsInstallLine answers IsInstallLineApp/isInstall. */
	@Test
	public void sharesStartTheAppsSendIntent() throws Exception {
		// isInstall is preset to 1, so reading back 0 shows the job wrote it while LINE is absent;
		// after jp.naver.line.android is installed, the same call must write 1.
		Dict.setInt("IsInstallLineApp", "isInstall", 1);
		LuaHost.call(game, "checkIsInstallLine", null);
		assertEquals(0, Dict.getInt("IsInstallLineApp", "isInstall", -1));
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(game.getPackageManager()).installPackage(line);
		LuaHost.call(game, "checkIsInstallLine", null);
		assertEquals(1, Dict.getInt("IsInstallLineApp", "isInstall", -1));

		// Empties the queue of started activities so that each getNextStartedActivity below
		// returns the intent of the share just called.
		while (shadowOf(game).getNextStartedActivity() != null) {
		}
		LuaHost.call(game, "whatappShare", null);
		assertSend(shadowOf(game).getNextStartedActivity(), "com.whatsapp", "image/*");
		LuaHost.call(game, "instagramShare", null);
		assertSend(shadowOf(game).getNextStartedActivity(), "com.instagram.android", "image/*");
		LuaHost.call(game, "lineShare", "{\"path\":\"/sdcard/share.png\"}");
		Intent image = shadowOf(game).getNextStartedActivity();
		assertSend(image, "jp.naver.line.android", "image/*");
		assertEquals(Uri.fromFile(new File("/sdcard/share.png")), image.getParcelableExtra(Intent.EXTRA_STREAM));
		Dict.setString("lineShareText", "text", "come and play");
		LuaHost.call(game, "lineShareText", null);
		Intent text = shadowOf(game).getNextStartedActivity();
		assertSend(text, "jp.naver.line.android", "text/plain");
		assertEquals("come and play", text.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * initAd starts the SDK (the flag is 0 in a new process); no ad fills, so a play answers
	 * onRewardedVideoFailed and the retry tells Lua of availability; the SDK's own callbacks reach Lua
	 * from the main thread too.
	 */
	@Test
	public void rewardedAdsAnswerOnRewardedVideoEvents() throws Exception {
		// adInit is reset to 0 so initAd takes its start path; the job then sets it to 1.
		Dict.setInt("isAdInit", "adInit", 0);
		LuaHost.call(game, "initAd", null);
		assertEquals(1, Dict.getInt("isAdInit", "adInit", 0));

		Dict.setInt("rewardedVideo", "isHuaWeiChannel", 0);
		Dict.setString("rewardedVideo", "sceneName", "shop");
		LuaHost.call(game, "playRewardedVideo", null);
		// With no ad loaded, a play answers onRewardedVideoFailed with the provider's waiting
		// message.
		assertEquals("The ads provider are preparing, please try again later.", LuaHost.result("onRewardedVideoFailed"));

		// adReady is preset to 1, so the 0 read back shows isAdReady wrote it.
		Dict.setInt("isAdReady", "adReady", 1);
		LuaHost.call(game, "isAdReady", null);
		assertEquals(0, Dict.getInt("isAdReady", "adReady", -1));

		// event_call works as a count of Lua events. Advancing the main looper two seconds lets
		// the retry fire, after which the count must have grown past the value saved here.
		int heard = Dict.getInt("callLua", "event_call", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		LuaHost.onLuaThread(game, () -> { });
		assertEquals("onRewardedVideoAvailabilityChanged", Dict.getString("LuaEventCall", "LuaEventCall"));
		assertTrue(Dict.getInt("callLua", "event_call", 0) > heard);

		heard = Dict.getInt("callLua", "event_call", 0);
		// Calling the SDK callback directly must raise exactly one Lua event,
		// onRewardedVideoEnded.
		game.onRewardedVideoCompleted(null);
		LuaHost.onLuaThread(game, () -> { });
		assertEquals("onRewardedVideoEnded", Dict.getString("LuaEventCall", "LuaEventCall"));
		assertEquals(heard + 1, Dict.getInt("callLua", "event_call", 0));

		// The list "2,9" is expected to become "adFlag=2,adFlag9=9" in the static Game.mCustomTag.
		Dict.setString("setAdCustomTag", "adFlag", "2,9");
		LuaHost.call(game, "setAdCustomTag", null);
		assertEquals("adFlag=2,adFlag9=9", Game.mCustomTag);
	}

	/** The customer id and the events reach AppsFlyer. */
	@Test
	public void appsflyerStatisticsReachAppsFlyer() throws Exception {
		// The customer id is set first, so both events below are logged with cid-7; the second
		// sends an empty reportData, which reaches AppsFlyer as null.
		Dict.setString("appsflyer_customerId", "customer_id", "cid-7");
		LuaHost.call(game, "setAppsflyerCustomerId", null);
		Dict.setString("appsflyer_Statistics", "eventToken", "af_level");
		Dict.setString("appsflyer_Statistics", "reportData", "{\"level\":3}");
		LuaHost.call(game, "appsflyerStatistics", null);
		Dict.setString("appsflyer_Statistics", "reportData", "");
		LuaHost.call(game, "appsflyerStatistics", null);

		assertEquals("session for customer cid-7", ShadowLog.getLogsForTag("AppsFlyer").get(0).msg);
		assertEquals("logEvent af_level {level=3} (customer cid-7)", ShadowLog.getLogsForTag("AppsFlyer").get(1).msg);
		assertEquals("logEvent af_level null (customer cid-7)", ShadowLog.getLogsForTag("AppsFlyer").get(2).msg);
	}

	/** storeRateReview asks Play for the review flow and launches it. */
	@Test
	public void storeRateReviewLaunchesTheReviewFlow() throws Exception {
		// Installing the Play Store package lets storeRateReview take its review path; idle runs
		// the queued work before the ReviewManager log is read.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(game.getPackageManager()).installPackage(store);
		LuaHost.call(game, "storeRateReview", null);
		LuaHost.idle();
		assertEquals("launchReviewFlow for " + game.getPackageName(), ShadowLog.getLogsForTag("ReviewManager").get(0).msg);
	}

	/**
	 * Checks only the action, target package and MIME type of a share intent; callers check any
	 * extras themselves.
	 */
	private static void assertSend(Intent intent, String packageName, String type) {
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(packageName, intent.getPackage());
		assertEquals(type, intent.getType());
	}

	/**
	 * Writes a 4x4 ARGB_8888 PNG into the cache directory and returns its absolute path, so the
	 * image shares have a real file to read.
	 */
	private String pngFile(String name) throws Exception {
		File file = new File(game.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}
}
