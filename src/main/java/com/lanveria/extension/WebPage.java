/*
 * Opens a URL from JSON in a full-screen dialog. A WebView fills the dialog, and a close button
 * sits at the top-right. The dialog's key listener makes Back step through the page history.
 * Dismissing the dialog by any route destroys the WebView.
 */
package com.lanveria.extension;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.R;

import org.json.JSONObject;

/**
 * Opens a page in the game, full screen over it, with a close button. Back goes back in the
 * page's history first.
 */
public class WebPage {
	private static final String TAG = "WebPage";

	/** @param json {"url": the page to open} */
	public static void load(Activity activity, String json) {
		String url;
		try {
			// Bad JSON or a missing "url" is logged and nothing is shown.
			url = new JSONObject(json).getString("url");
		} catch (Exception e) {
			Log.e(TAG, "bad param " + json + ": " + e);
			return;
		}
		final Dialog dialog = new Dialog(activity, R.style.lanveria_loading_scene_dialog);
		final WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps link navigation inside this view.
		webView.setWebViewClient(new WebViewClient());
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ImageButton close = new ImageButton(activity);
		close.setBackgroundResource(R.drawable.close_btn);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The button size is 93 by 93 pixels, not density-independent units.
		layout.addView(close, new FrameLayout.LayoutParams(93, 93, Gravity.TOP | Gravity.RIGHT));
		dialog.setContentView(layout);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
				// Back is handled only on key up and only when the page has history. Returning
				// false otherwise lets the dialog's default close it.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
					webView.goBack();
					return true;
				}
				return false;
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Every route to dismiss, whether the button or Back, ends here and frees the
				// WebView.
				webView.destroy();
			}
		});
		webView.loadUrl(url);
		dialog.show();
	}
}
