/*
 * A single shared instance shows a local HTML page from the app's assets in a WebView laid over
 * the game activity, placed at a rectangle given in JSON. init reads the screen size, then parses
 * the JSON into fields, then builds or reuses the WebView; initView depends on the values the
 * first two steps store. hideWebView only hides the view, while delView removes its layouts and
 * destroys it so the next init builds everything afresh. Back-key presses inside the WebView are
 * passed to the game's GL view.
 */
package com.lanveria.entity.secrecy;

import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class SecrecyViewUtil {
	public static SecrecyViewUtil mInstance;
	private WebView mWebView;
	private int x, y, width, height;
	private String htmlstr;
	private String forwhat;
	private int mScreenWidth, mScreenHeight;
	private String htmlFileName;
	
	private static final String FORWHAT_ABOUTUS = "aboutus";
	private static final String FORWHAT_ABOUTUS_NEW = "aboutusNew";
	private static final String FORWHAT_GAMEHELP = "gameHelp";
	private static final String FORWHAT_OFFLINE = "offline";

	/**
	 * Created lazily on first call and shared by every caller afterwards, so the WebView and the
	 * last parsed rectangle persist between calls.
	 */
	public static SecrecyViewUtil getInstance() {
		if (mInstance == null) {
			mInstance = new SecrecyViewUtil();
		}
		return mInstance;
	}

	public void init(String json) {
		initScreen(Game.mActivity);
		initData(json);
		initView();
	}
	
	public void initScreen(AppActivity activity) {
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
	}

	public void initData(String json) {
		try {
			JSONObject object = new JSONObject(json);
			x = object.optInt("x");
			y = object.optInt("y");
			width = object.optInt("w");

			height = object.optInt("h");

			htmlstr = object.optString("html", "");
			// getString throws when forwhat or htmlfileName is missing; the catch then leaves
			// these fields with their previous values, while x, y, w and h have already been
			// overwritten.
			forwhat = object.getString("forwhat");
			htmlFileName = object.getString("htmlfileName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	private void initView() {
		// The layout is built and added to the activity only once; later calls reuse the same
		// WebView, clear its child views and move it to the requested rectangle.
		if (mWebView == null) {
			RelativeLayout mHtmlLayout = new RelativeLayout(Game.mActivity);
			mWebView = new WebView(Game.mActivity) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// The back key is handed to the game's GL view and consumed; only when
						// that view is null does the WebView's own handling run.
						if (GameActivity.mActivity.mGLView != null) {
							GameActivity.mActivity.mGLView.onKeyDown(keyCode, event);
							return true;
						}
					}
					return super.onKeyDown(keyCode, event);
				}
			};
			//渲染规则为utf-8
			WebSettings settings = mWebView.getSettings();
			settings.setDefaultTextEncodingName("utf-8");
			//设置背景透明
			mWebView.setBackgroundColor(0x00000000); 
			//设置滚动条不展示
			mWebView.setHorizontalScrollBarEnabled(false); //Set whether the horizontal scrollbar should be drawn or not. The scrollbar is not drawn by default.
			mWebView.setVerticalScrollBarEnabled(false); //Set whether the vertical scrollbar should be drawn or not. The scrollbar is not drawn by default.
			// setOverScrollMode is looked up and called by reflection; any failure is printed and
			// the view keeps its default over-scroll behaviour.
			try {
				//禁止过度滚动
				Method method = mWebView.getClass().getMethod("setOverScrollMode", Integer.TYPE);
				method.invoke(mWebView, View.OVER_SCROLL_NEVER);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Game mGame = (Game) Game.getInstance();
			int navigationBarHeight = mGame.getNavigationBarHeight();
			mHtmlLayout.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			// The padding shrinks the full-screen layout to the requested rectangle. For example,
			// on a 1920x1080 screen with x=100, y=50, w=800, h=600 and no navigation bar, the
			// right padding is 1020 and the bottom padding is 430, leaving an 800x600 area at
			// (100,50). A navigation bar height is added to the right padding and narrows the area
			// by that amount.
			mHtmlLayout.setPadding(x, y, mScreenWidth - width - x + navigationBarHeight, mScreenHeight - height - y);
			RelativeLayout layoutThree = new RelativeLayout(Game.mActivity);
			layoutThree.addView(mHtmlLayout);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			Game.mActivity.addContentView(layoutThree, params);
		} else {
			// removeAllViews drops child views of the WebView but does not unload the page already
			// shown.
			clearData();
			((View) mWebView.getParent()).setPadding(x, y, mScreenWidth - width - x + ((Game) Game.getInstance()).getNavigationBarHeight(), mScreenHeight - height - y);
		}

		mWebView.setVisibility(View.VISIBLE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		String urlStr ;
		// Both about variants read from the about folder and gameHelp reads from help; every other
		// forwhat value, including null, falls through to the offline folder.
		if(FORWHAT_ABOUTUS.equals(forwhat)) {
	        urlStr = "file:///android_asset/html/about/"+ htmlFileName +".html";
		} else if(FORWHAT_ABOUTUS_NEW.equals(forwhat)) {
			urlStr = "file:///android_asset/html/about/"+ htmlFileName +".html";
		}else if(FORWHAT_GAMEHELP.equals(forwhat)) {
			urlStr = "file:///android_asset/html/help/"+ htmlFileName +".html";
		}else{
			urlStr = "file:///android_asset/html/offline/"+ htmlFileName +".html";
		}
		// With an empty or null file name nothing is loaded, so the view becomes visible with
		// whatever page it last held.
		if(!TextUtils.isEmpty(htmlFileName)){
			Log.d("cmlanche", urlStr);
			mWebView.loadUrl(urlStr);
		}
	}

	public void clearData() {
		if (mWebView != null) {
			mWebView.removeAllViews();
		}
	}

	public void hideWebView() {
		if (mWebView != null) {
			mWebView.setVisibility(View.GONE);
		}
	}

	public void delView() {
		if (mWebView != null) {
			// The WebView's parent is the padded layout and its grandparent is the outer layout,
			// which is removed from the activity's content container.
			View layout = (View) mWebView.getParent().getParent();
			((ViewGroup) layout.getParent()).removeView(layout);
			mWebView.setVisibility(View.GONE);
			mWebView.destroy();
		}
		// The layouts leave the screen; with the reference cleared, the next initView builds a new
		// WebView and layout.
		mWebView = null;
	}
}
