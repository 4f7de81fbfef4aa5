/*
 * Exercises the embedded WebView that NewWebView creates, along with its df_interface bridge and
 * its WebView and chrome clients, and then the community, help, notice, browser and store pages,
 * all reached through Lua calls via LuaHost. newPage opens a page with fixed geometry and user
 * fields (mid 42, money 1000). fromPage runs bridge calls on a thread named JavaBridge, the thread
 * a real page's calls arrive on. findPage walks the view tree for the WebView whose last load is a
 * given URL. Several tests first null the static CommunityViewUtil and SecrecyViewUtil instances,
 * because those outlive the Game that created them.
 */
package com.lanveria.enginethailandqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.lanveria.app.EmbedWebView;
import com.lanveria.app.WebHanlder;
import com.lanveria.engine.made.Dict;
import com.lanveria.entity.community.CommunityViewUtil;
import com.lanveria.entity.secrecy.SecrecyViewUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Embedded web page and its JS bridge, other pages, customer service. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesJobsTest {
	/**
	 * The address each embedded page opens; the tests compare it with the WebView's last loaded
	 * URL.
	 */
	private static final String PAGE = "http://127.0.0.1/activity.html";

	// ---- the embedded web page

	@Test
	public void embeddedPageAnswersLuaAndThePage() throws Exception {
		Game game = LuaHost.start();
		// Empties these stored results so each read below sees only this page's answers.
		clear("onWebState", "OnWebViewCall", "GoBackWebViewUrl");
		ViewGroup content = game.findViewById(android.R.id.content);
		// The child count is saved so the test can show that DelView removes everything the page
		// added.
		int views = content.getChildCount();
		WebView web = newPage(game, PAGE);
		ShadowWebView page = shadowOf(web);
		assertEquals(PAGE, page.getLastLoadedUrl());

		// Calling onPageFinished directly makes the page report state 1 to Lua through onWebState.
		page.getWebViewClient().onPageFinished(web, PAGE);
		LuaHost.onLuaThread(game, () -> { });
		assertEquals(1, new JSONObject(LuaHost.result("onWebState")).getInt("state"));

		// the page calls its bridge, on the bridge's thread
		WebHanlder.JavaScriptInterface js = (WebHanlder.JavaScriptInterface) page.getJavascriptInterface("df_interface");
		// cmd 3001 passes the page's JSON on to Lua as OnWebViewCall, so the gift field comes back
		// unchanged as 7.
		fromPage(() -> js.sendData("{\"cmd\":3001,\"gift\":7}"));
		LuaHost.onLuaThread(game, () -> { });
		assertEquals(7, new JSONObject(LuaHost.result("OnWebViewCall")).getInt("gift"));
		// getData with cmd 1001 answers the page directly, here with the mid 42 that newPage set.
		assertEquals(42, new JSONObject(js.getData("{\"cmd\":1001}")).getInt("mid"));

		LuaHost.call(game, "SetWebViewUrl", "{\"url\":\"http://127.0.0.1/next.html\"}");
		assertEquals("http://127.0.0.1/next.html", page.getLastLoadedUrl());
		LuaHost.call(game, "sendGeoLocation", "{\"flag\":1,\"latitude\":13.75,\"longitude\":100.5}");
		// The coordinates are written with six decimals, so 13.75 becomes 13.750000 and 100.5
		// becomes 100.500000.
		assertEquals("javascript:getGeolocation(1, 13.750000, 100.500000)", page.getLastLoadedUrl());
		Dict.setInt("clientAdCallBack", "flag", 7);
		LuaHost.call(game, "clientAdCallBack", null);
		assertEquals("javascript:clientAdCallBack(7)", page.getLastLoadedUrl());
		LuaHost.call(game, "HideEmbedWebView", null);
		assertEquals(View.GONE, web.getVisibility());
		LuaHost.call(game, "ShowEmbedWebView", null);
		assertEquals(View.VISIBLE, web.getVisibility());
		LuaHost.call(game, "GoBackWebView", null);
		assertEquals(0, new JSONObject(LuaHost.result("GoBackWebViewUrl")).getInt("State"));
		// After resizing to 500x300, the screen size minus the frame padding on each axis must
		// equal the new width and height.
		EmbedWebView.instance.changeWebViewPosAndSize(30, 40, 500, 300);
		View frame = (View) web.getParent();
		assertEquals(500, EmbedWebView.mScreenWidth - frame.getPaddingLeft() - frame.getPaddingRight());
		assertEquals(300, EmbedWebView.mScreenHeight - frame.getPaddingTop() - frame.getPaddingBottom());

		// DelView must clear the instance's WebView, destroy it, and bring the content view back
		// to its starting child count.
		LuaHost.call(game, "DelView", null);
		assertNull(EmbedWebView.instance.getWebView());
		assertTrue(page.wasDestroyCalled());
		assertEquals(views, content.getChildCount());
	}

	@Test
	public void embeddedPageRefusesABrokenCertificateAndSendsOtherSitesToTheBrowser() throws Exception {
		Game game = LuaHost.start();
		WebView web = newPage(game, PAGE);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A certificate error is cancelled. A link on the page's own host then loads in place,
		// while the other host is handed to an external activity.
		assertEquals("cancel", LuaHost.tapOnCertificateError(client, web));
		client.shouldOverrideUrlLoading(web, "http://127.0.0.1/rank.html");
		client.shouldOverrideUrlLoading(web, "https://example.com/");
		assertEquals("http://127.0.0.1/rank.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("https://example.com/", shadowOf((Activity) game).getNextStartedActivity().getDataString());
	}

	@Test
	public void pageTextInputFromTheBridgeThreadOpensTheInputDialog() throws Exception {
		Game game = LuaHost.start();
		WebView web = newPage(game, PAGE);
		WebHanlder.JavaScriptInterface js = (WebHanlder.JavaScriptInterface) shadowOf(web).getJavascriptInterface("df_interface");
		// cmd 1013 asks for text input, and its value is expected to prefill the EditText of the
		// dialog that opens.
		fromPage(() -> js.sendData("{\"cmd\":1013,\"cb_func\":\"onName\",\"value\":\"Somchai\",\"input_type\":0}"));
		// idle runs the dialog work that the bridge thread posted to the main thread.
		LuaHost.idle();

		// (Robolectric's WebView has no handler, so the typed text's way back into the page is not run here)
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Somchai", ((EditText) shadowOf(dialog).getView()).getText().toString());
	}

	@Test
	public void pageFileInputHearsACancelledPick() throws Exception {
		Game game = LuaHost.start();
		WebView web = newPage(game, PAGE);
		// The answer starts as the non-null Uri.EMPTY, so a null afterwards proves the callback
		// was called with null.
		Uri[][] answer = { { Uri.EMPTY } };
		ValueCallback<Uri[]> input = value -> answer[0] = value;
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, input, null);

		ShadowActivity activity = shadowOf((Activity) game);
		Intent pick = activity.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Cancelling the pick must hand null to the page's file callback.
		activity.receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(answer[0]);
	}

	@Test
	public void pageGeolocationPromptIsAllowed() throws Exception {
		Game game = LuaHost.start();
		WebView web = newPage(game, PAGE);
		// The prompt's callback records the allow flag, which the client must pass as true.
		boolean[] allowed = { false };
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
				(origin, allow, retain) -> allowed[0] = allow);
		assertTrue(allowed[0]);
	}

	@Test
	public void pageDownloadCompletesWhileAnEarlierPageStillListens() throws Exception {
		Game game = LuaHost.start();
		WebView first = newPage(game, PAGE);
		WebHanlder.JavaScriptInterface firstJs = (WebHanlder.JavaScriptInterface) shadowOf(first).getJavascriptInterface("df_interface");
		// The first page asks for a download and is then deleted; the second page's download must
		// still reach the install step while the first page's listener remains.
		fromPage(() -> firstJs.sendData("{\"cmd\":1002,\"url\":\"http://127.0.0.1/first.apk\"}"));
		LuaHost.call(game, "DelView", null);
		WebView second = newPage(game, PAGE);
		WebHanlder.JavaScriptInterface js = (WebHanlder.JavaScriptInterface) shadowOf(second).getJavascriptInterface("df_interface");
		fromPage(() -> js.sendData("{\"cmd\":1002,\"url\":\"http://127.0.0.1/second.apk\"}"));

		// the download manager has fetched the second page's file
		DownloadManager manager = game.getSystemService(DownloadManager.class);
		long id = 0;
		Uri saved = null;
		// Request ids from 0 to 999 are scanned for the one with the second page's URL, and its id
		// and destination are kept.
		for (long i = 0; i < 1000 && saved == null; i++) {
			DownloadManager.Request request = shadowOf(manager).getRequest(i);
			if (request != null && "http://127.0.0.1/second.apk".equals(shadowOf(request).getUri().toString())) {
				id = i;
				saved = shadowOf(request).getDestination();
			}
		}
		assertNotNull(saved);
		// An empty file is written at the destination so that the completion handler finds a
		// downloaded file.
		new File(saved.getPath()).getParentFile().mkdirs();
		new FileOutputStream(saved.getPath()).close();
		// Clearing the started activities leaves the install intent as the next one in the queue.
		drainStarted(game);
		// The broadcast carries the matched id, as the download manager sends it when a download
		// finishes.
		game.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		LuaHost.idle();

		// The install is expected to open the saved file with ACTION_VIEW.
		Intent install = shadowOf((Activity) game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(saved.getPath(), install.getData().getPath());
	}

	// ---- other pages

	@Test
	public void otherPagesOpenAndClose() throws Exception {
		// the community and help views of a Game an earlier test started belong to that Game
		CommunityViewUtil.mInstance = null;
		SecrecyViewUtil.mInstance = null;
		Game game = LuaHost.start();
		// Empties the hideWebView result before the calls below.
		clear("hideWebView");

		LuaHost.call(game, "openCommunity", "{\"url\":\"http://127.0.0.1/community\"}");
		WebView community = shownPage(game, "http://127.0.0.1/community");
		LuaHost.call(game, "openSecrecy", "{\"x\":0,\"y\":0,\"w\":400,\"h\":300,\"forwhat\":\"gameHelp\",\"htmlfileName\":\"rules\"}");
		WebView help = shownPage(game, "file:///android_asset/html/help/rules.html");
		LuaHost.call(game, "hideWebView", null);
		assertEquals(View.GONE, community.getVisibility());
		// hideWebView hides the community page and is reported to Lua as the last event.
		assertEquals("hideWebView", Dict.getString("LuaEventCall", "LuaEventCall"));
		LuaHost.call(game, "openSecrecy", "{\"x\":0,\"y\":0,\"w\":400,\"h\":300,\"forwhat\":\"aboutus\",\"htmlfileName\":\"us\"}");
		// The second openSecrecy reuses the help WebView and loads the about page into it.
		assertEquals(help, shownPage(game, "file:///android_asset/html/about/us.html"));
		LuaHost.call(game, "closeSecrecy", null);
		assertTrue(shadowOf(help).wasDestroyCalled());

		// openWebPage shows its page inside a dialog, so the page is searched for in the dialog's
		// window rather than the game's.
		LuaHost.call(game, "openWebPage", "{\"url\":\"http://127.0.0.1/notice\"}");
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertNotNull(findPage(notice.getWindow().getDecorView(), "http://127.0.0.1/notice"));

		// Clears the queue so each getNextStartedActivity below returns the intent from the call
		// just before it.
		drainStarted(game);
		LuaHost.call(game, "openBrowser", "{\"url\":\"http://127.0.0.1/shop\"}");
		assertEquals("http://127.0.0.1/shop", shadowOf((Activity) game).getNextStartedActivity().getDataString());
		// showTermsOfService is checked only for a VIEW intent, while hkFeedback must open the
		// store page of this package.
		LuaHost.call(game, "showTermsOfService", null);
		assertEquals(Intent.ACTION_VIEW, shadowOf((Activity) game).getNextStartedActivity().getAction());
		LuaHost.call(game, "hkFeedback", null);
		assertEquals("market://details?id=" + game.getPackageName(),
				shadowOf((Activity) game).getNextStartedActivity().getDataString());
	}

	@Test
	public void communityOpenedAgainWithAnotherUrlLoadsIt() throws Exception {
		CommunityViewUtil.mInstance = null;
		Game game = LuaHost.start();
		LuaHost.call(game, "openCommunity", "{\"url\":\"http://127.0.0.1/community\"}");
		LuaHost.call(game, "hideWebView", null);
		// Opening the community again after hiding it, with a new URL, must load that URL into a
		// visible page.
		LuaHost.call(game, "openCommunity", "{\"url\":\"http://127.0.0.1/community/event\"}");
		shownPage(game, "http://127.0.0.1/community/event");
	}

	@Test
	public void pagesMoveWhenOpenedAgainAndLeaveNothingBehindWhenDeleted() throws Exception {
		CommunityViewUtil.mInstance = null;
		SecrecyViewUtil.mInstance = null;
		Game game = LuaHost.start();
		ViewGroup content = game.findViewById(android.R.id.content);
		int views = content.getChildCount();
		LuaHost.call(game, "openCommunity", "{\"url\":\"http://127.0.0.1/community\"}");
		// delView on the community page and closeSecrecy on the help page must leave the content
		// view at its starting child count.
		CommunityViewUtil.getInstance().delView();
		LuaHost.call(game, "openSecrecy", "{\"x\":0,\"y\":0,\"w\":400,\"h\":300,\"forwhat\":\"gameHelp\",\"htmlfileName\":\"rules\"}");
		LuaHost.call(game, "closeSecrecy", null);
		assertEquals(views, content.getChildCount());

		LuaHost.call(game, "openSecrecy", "{\"x\":0,\"y\":0,\"w\":400,\"h\":300,\"forwhat\":\"gameHelp\",\"htmlfileName\":\"rules\"}");
		// Opening help again at x 30, y 20 moves the same frame, so its left and top padding then
		// equal 30 and 20.
		LuaHost.call(game, "openSecrecy", "{\"x\":30,\"y\":20,\"w\":400,\"h\":300,\"forwhat\":\"gameHelp\",\"htmlfileName\":\"rules\"}");
		View frame = (View) shownPage(game, "file:///android_asset/html/help/rules.html").getParent();
		assertEquals(30, frame.getPaddingLeft());
		assertEquals(20, frame.getPaddingTop());
	}

	// ---- helpers

	private static WebView newPage(Game game, String url) throws InterruptedException {
		// Opens a page at a fixed position and size with fixed user fields, then returns the
		// WebView that the EmbedWebView singleton now holds.
		LuaHost.call(game, "NewWebView", "{\"x\":10,\"y\":20,\"w\":600,\"h\":400,\"bx\":5,\"by\":5,\"bw\":93,\"bh\":93,\"url\":\""
				+ url + "\",\"tip\":\"\",\"mid\":42,\"money\":1000,\"isKefu\":false,\"isNeedLoading\":0}");
		return EmbedWebView.instance.getWebView();
	}

	/** The page's own calls come on the WebView's JavaBridge thread. */
	private static void fromPage(Runnable call) throws InterruptedException {
		// join waits for the call to finish, so results are checked only after it has run.
		Thread bridge = new Thread(call, "JavaBridge");
		bridge.start();
		bridge.join();
	}

	private static void clear(String... events) {
		for (String event : events) {
			// Each event's result key is the event name plus "_result", and an empty string marks
			// it as not yet answered.
			Dict.setString(event, event + "_result", "");
		}
	}

	/**
	 * Takes every started activity off the queue so the next check sees only what comes after.
	 */
	private static void drainStarted(Game game) {
		while (shadowOf((Activity) game).getNextStartedActivity() != null) {
		}
	}

	private static WebView shownPage(Game game, String url) {
		// Fails unless a WebView under the game's decor view last loaded the URL and is visible.
		WebView page = findPage(game.getWindow().getDecorView(), url);
		assertNotNull(url + " not shown", page);
		assertEquals(View.VISIBLE, page.getVisibility());
		return page;
	}

	/**
	 * Depth-first search: checks the view itself, then each child in order, and returns the first
	 * WebView whose last loaded URL matches, or null.
	 */
	private static WebView findPage(View view, String url) {
		if (view instanceof WebView && url.equals(shadowOf((WebView) view).getLastLoadedUrl())) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView page = findPage(((ViewGroup) view).getChildAt(i), url);
				if (page != null) {
					return page;
				}
			}
		}
		return null;
	}
}
