/*
 * Overlays an embedded WebView on the game activity and links it to the Lua side through
 * JSON-string calls and Lua events. newWebView parses a JSON layout, builds a FrameLayout holding
 * the WebView and a hidden back button, and pads that frame down to the requested rectangle. It
 * also attaches a JS handler and installs clients that drive a loading overlay and report page
 * state to Lua as onWebState. Later calls work on the single static WebView and mostly return
 * early when it is null, so newWebView must come first and delView tears everything down. Image
 * upload is split in two: onShowFileChooser launches a picker and stores the callback, and the
 * activity must route its result to onKefuImageChooseResult.
 */
package com.lanveria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.util.LocationUtils;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.enginethailandqp.main.R;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;
import com.safedk.android.utils.Logger;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 嵌入式webview，功能：
 * 1、内置的文件上传功能，配合指定的html页面上传图片
 */
public class EmbedWebView {
    /**
     * Request code for the image picker; onKefuImageChooseResult ignores any result with a
     * different code, so the launch and the result check must share this constant.
     */
    private final static int FILE_CHOOSER_REQUEST_CODE = HandlerManager.HANDLER_WEBVIEW_IMAGE_RESULT;
	/**
	 * Screen size in pixels, refreshed by regetScreenSize and used to turn the requested rectangle
	 * into right and bottom padding.
	 */
	public static int mScreenHeight;
	public static int mScreenWidth;
	/**
	 * Built during class initialization, and its constructor reads GameActivity.mActivity's window
	 * manager, so that activity must be set before this class is first touched.
	 */
	public static EmbedWebView instance = new EmbedWebView();

	/**
	 * Static, so every instance shares one view; null means no web view is open, and most methods
	 * below check for it.
	 */
	private static WebView mWebView = null;

	/**
	 * Upload callback stored by onShowFileChooser and answered in onKefuImageChooseResult.
	 */
	public static ValueCallback<Uri[]> mfilePathCallback;
	/**
	 * Written by goBackWebView before it posts work to the Lua thread; the posted task reads it
	 * later, so a second call before the task runs changes what the first one reports.
	 */
	boolean wentBack;

	private FrameLayout mInnerlayout;

	/**
	 * Links starting with this prefix are left to the WebView itself in shouldOverrideUrlLoading.
	 */
	public static String lanveriaSchemes = "lanveria://ddz/";
	/**
	 * Values sent to Lua under the key "state" by setWebState.
	 */
	public static int STATE_FINISHED = 1;
	public static int STATE_ERROR = 2;

	private WebHanlder mWebHanlder;

	private ImageButton backBtn;

	public EmbedWebView() {
		init(GameActivity.mActivity);
	}

	/**
	 * Re-reads the screen size and drops the reference to any current WebView without removing or
	 * destroying it.
	 */
	public void init(AppActivity mAppActivity) {
		regetScreenSize(mAppActivity);
		mWebView = null;
	}

	private void regetScreenSize(AppActivity mAppActivity) {
		// 获取屏幕的宽和高
		WindowManager wm = mAppActivity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
	}
	
	/**
	 * When 1, a loading overlay is shown at creation and again on every onPageStarted, so the
	 * setting covers later navigations too.
	 */
	int isNeedLoading;
	/**
	 * Every JSON key except isNeedLoading is required; a missing or mistyped one is logged and the
	 * method returns before any view is created. Each successful call builds a new WebView and
	 * frame and overwrites the fields, so delView only reaches the latest.
	 */
	public void newWebView(final String jsonParam) {

		regetScreenSize(GameActivity.mActivity);

		// x, y, w, h give the web area in screen pixels; bx and by give the back button's left and
		// top margins.
		int x, y, w, h, bx, by, bw, bh;
		x = y = w = h = bx = by = bw = bh = 0;

		String url, tip;
		url = tip = null;
		long money = 0;
		int mid = 0;

		boolean isKefu = false;
		try {
			JSONObject jsonObj = new JSONObject(jsonParam);
			x = jsonObj.getInt("x");
			y = jsonObj.getInt("y");
			w = jsonObj.getInt("w");
			h = jsonObj.getInt("h");
			
			bx = jsonObj.getInt("bx");
			by = jsonObj.getInt("by");
			bw = jsonObj.getInt("bw");
			bh = jsonObj.getInt("bh");

			url = jsonObj.getString("url");
			tip = jsonObj.getString("tip");
			mid = jsonObj.getInt("mid");
			money = jsonObj.getLong("money");

			isKefu = jsonObj.getBoolean("isKefu");
			// isNeedLoading is optional: a missing key falls back to 1 instead of aborting the
			// whole setup.
			try {
				isNeedLoading = jsonObj.getInt("isNeedLoading");
			} catch (JSONException e) {
				e.printStackTrace();
				isNeedLoading = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();

			return;
		}

		mWebView = new WebView(GameActivity.mActivity) {

			long lastTime = 0;

			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Back is forwarded to the game's GL view when it exists, so the game decides what
				// back does; otherwise the WebView's default handling runs.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (GameActivity.mActivity.mGLView != null) {
						GameActivity.mActivity.mGLView.onKeyDown(keyCode, event);
						return true;
					}
				}
				return super.onKeyDown(keyCode, event);
			};

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// A touch-down within 500 ms of the last accepted one returns false and is
				// dropped. With downs at 1000, 1300 and 1600 ms, the second is dropped and leaves
				// lastTime at 1000, so the third (600 ms later) is accepted.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					long time = System.currentTimeMillis();
					if (time - lastTime < 500) {
						return false;
					} else {
						lastTime = time;
					}
				}
				return super.onTouchEvent(event);
			}
		};

		mWebView.getSettings().setDomStorageEnabled(true); // 设置可以使用localStorage
		mWebView.getSettings().setAllowFileAccess(true);
		// Private app directory named "database", used as the geolocation storage path.
		final String dir = GameActivity.mActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

		mWebView.getSettings().setGeolocationDatabasePath(dir);
		mWebView.getSettings().setGeolocationEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		mInnerlayout = new FrameLayout(GameActivity.mActivity);

		// The WebView fills the frame; the frame's padding, set below, shrinks it to the requested
		// rectangle.
		mInnerlayout.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		backBtn = new ImageButton(GameActivity.mActivity);
		// The back button is a fixed 93 by 93 pixels, placed by the bx and by margins and hidden
		// until made visible through getBackBtn.
		FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(93, 93);
		bl.leftMargin = bx;
		bl.topMargin = by;
		backBtn.setBackgroundResource(R.drawable.back_btn);
		backBtn.setVisibility(View.INVISIBLE);
		mInnerlayout.addView(backBtn, bl);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				goBackWebView();
			}
		});

		// On a 1280 by 720 screen with x=100, y=50, w=800, h=600, the padding is left 100, top 50,
		// right 1280-800-100=380, bottom 720-600-50=70.
		mInnerlayout.setPadding(x, y, mScreenWidth - w - x, mScreenHeight - h - y);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		GameActivity.mActivity.addContentView(mInnerlayout, params);

		// The overlay is added after the web frame, so it is drawn on top of it.
		if (isNeedLoading == 1) {
			showLoading(tip);
		}

		mWebView.setHorizontalScrollBarEnabled(false);
		// 设置背景为透明
		mWebView.setBackgroundColor(0);
		
		// Turns off the overscroll glow through reflection; any failure is only logged and setup
		// continues.
		try {
			// 防止Android webview游览器上下滑动产生光晕
			java.lang.reflect.Method overScroller = mWebView.getClass().getMethod("setOverScrollMode", int.class);
			overScroller.invoke(mWebView, View.OVER_SCROLL_NEVER);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true); // 设置Javascript可用
		settings.setSupportZoom(false); // 不支持缩放
		settings.setUseWideViewPort(true); // 设置自适应屏幕
		// Offline, cached copies are used even when stale; this replaces the LOAD_DEFAULT set
		// earlier.
		if (NetworkUtil.isNetworkAvailable(GameActivity.mActivity)) {
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(false);

		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		mWebHanlder = new WebHanlder(GameActivity.mActivity, this);
		mWebHanlder.setMid(mid);
		mWebHanlder.setMoney(money);
		mWebHanlder.setIsKefu(isKefu);
		mWebHanlder.addJSInterface();
        
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideLoading();

				// Focus is requested only while the view is visible.
				if (view.getVisibility() == View.VISIBLE) {
					view.requestFocus();
				}
				Log.v("Emweb", "succes");
				setWebState(STATE_FINISHED);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// showLoading returns early if an overlay already exists, so repeated page starts
				// do not stack overlays.
				if (isNeedLoading == 1) {
					showLoading(null);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				hideLoading();
				mWebView.loadUrl("");
				Toast.makeText(GameActivity.mActivity, "อัพโหลดข้อมูลกิจกรรมล้มเหลว", Toast.LENGTH_SHORT).show();
				Log.v("Emweb", "error");
				
				setWebState(STATE_ERROR);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				Log.v("test", url);
				boolean launched = false;
				if (url.indexOf(lanveriaSchemes) == 0) {
					return false;
				}
				
				// Any link beginning with "tel", not only "tel:", passes through to the WebView.
				if (url.indexOf("tel") == 0) {
					return false;
				}

				if (url.indexOf("mqqopensdkapi://") == 0) {
					// The deep link is started externally, then the view steps back, or Lua is
					// told it cannot; a toast appears when no app accepted the link.
					launched = deeplink(url);
					goBackWebView();
					if (!launched) {
						Toast.makeText(GameActivity.mActivity, "未安装QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
					}
					return false;
				}
				
				// another site opens in the browser, away from this page's JS interface
				if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(webview.getUrl())).getHost())) {
					try {
						safedkStartActivity(Game.mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}
				// A same-host link is loaded explicitly and true is returned.
				webview.loadUrl(url);
				return true;
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, final Message resend) {
				// A form resubmission is always resent without asking the user.
				resend.sendToTarget();
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.mActivity);
				String message = "SSL Certificate error.";
				switch (error.getPrimaryError()) {
				case SslError.SSL_UNTRUSTED:
					message = "The certificate authority is not trusted.";
					break;
				case SslError.SSL_EXPIRED:
					message = "The certificate has expired.";
					break;
				case SslError.SSL_IDMISMATCH:
					message = "The certificate Hostname mismatch.";
					break;
				case SslError.SSL_NOTYETVALID:
					message = "The certificate is not yet valid.";
					break;
				}
				message += " The page will not be loaded.";

				builder.setTitle("SSL Certificate Error");
				builder.setMessage(message);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});

				final AlertDialog dialog = builder.create();
				dialog.show();
			}

		});

		mWebView.setWebChromeClient(new MyWbChromeClient() {
			// 打开系统相册选择图片，结果在onKefuImageChooseResult中返回
			public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Only images are offered, through ACTION_PICK on external media, whatever
				// fileChooserParams ask for. Returning true tells the WebView that the stored
				// callback will be answered later.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				safedkStartActivityForResult(Game.mActivity, intent, FILE_CHOOSER_REQUEST_CODE);
				mfilePathCallback = filePathCallback;
				return true;
			}
		});
		
		if (isNeedLoading == 1) {
			mWebView.setVisibility(View.VISIBLE);
		}
		Log.d("wanpg", "网活动页1："+url);
		mWebView.loadUrl(url);
	}

	public static void safedkStartActivityForResult(GameActivity activity, Intent intent, int requestCode) {
		// Logs the call, ignores a null intent and otherwise starts the activity for the result.
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/enginethailandqp/main/GameActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

	public boolean onKefuImageChooseResult(int requestCode, int resultCode, Intent result) {
		// Returns false for other request codes so the caller can route the result elsewhere. On
		// RESULT_OK with a data string, one parsed Uri is delivered and true is returned; every
		// other path sends null to the callback, which ends the upload empty, and returns false.
		if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && result != null) {
			String dataString = result.getDataString();
			ClipData clipData = result.getClipData();
			Uri[] results = null;
			if (clipData != null) {
				results = new Uri[clipData.getItemCount()];
				for (int i = 0; i < clipData.getItemCount(); i++) {
					ClipData.Item item = clipData.getItemAt(i);
					results[i] = item.getUri();
				}
			}

			if (dataString != null && mfilePathCallback != null) {
				results = new Uri[] { Uri.parse(dataString) };
				mfilePathCallback.onReceiveValue(results);
				return true;
			} else {
				mfilePathCallback.onReceiveValue(null);
			}
		} else {
			mfilePathCallback.onReceiveValue(null);
		}

		return false;
	}

	public ImageButton getBackBtn() {
		return backBtn;
	}

	public boolean deeplink(String deeplink) {
		// Returns true only if starting the activity threw nothing; any exception, including no
		// matching app, yields false.
		final Intent intent = new Intent();
		intent.setData(Uri.parse(deeplink));
		boolean launched = false;
		try {
			safedkStartActivity(Game.mActivity, intent);
			launched = true;
		} catch (Exception e) {
		}

		return launched;
	}

	public void changeWebViewPosAndSize(int x, int y, int w, int h) {
		// Uses the same padding formula as newWebView; mInnerlayout must exist, meaning newWebView
		// has run and delView has not since.
		Log.d("changeWebViewPosAndSize", "Devon: changeWebViewPosAndSize");
		mInnerlayout.setPadding(x, y, mScreenWidth - w - x, mScreenHeight - h - y);
	}

	private class MyWbChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Every origin is granted location access, and the false third argument means the
			// grant is not retained.
			callback.invoke(origin, true, false);// 注意个函数，第二个参数就是是否同意定位权限，第三个是是否希望内核记住
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}
	}

	public static void setLayerType(WebView mWebView) {

		// Switches the given WebView to software rendering through reflection; any failure is only
		// logged.
		try {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Method m = WebView.class.getMethod("setLayerType", new Class[] { int.class, Paint.class });
			if (m != null) {
				int type = WebView.LAYER_TYPE_SOFTWARE;
				m.invoke(mWebView, new Object[] { type, null });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 移除并销毁webview
	public void delView(String jsonParam) {
		// The frame is detached from its parent first, then emptied and the WebView destroyed. The
		// fields are cleared either way, so a second call finds them null and only clears them
		// again.
		Log.v("Emweb", "delView");
		hideLoading();
		if (mInnerlayout != null && mWebView != null) {
			((ViewGroup) mInnerlayout.getParent()).removeView(mInnerlayout);
			mInnerlayout.removeAllViews();
			mWebView.setVisibility(View.GONE);
			mWebView.destroy();
		}
		mWebView = null;
		mInnerlayout = null;
	}

	/**
	 * The view is made visible before loading, so a view hidden with hideView shows the new page.
	 */
	public void setWebViewUrl(String jsonParam) {
		String url = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonParam);
			url = jsonObj.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mWebView == null) {
			return;
		}
		mWebView.setVisibility(View.VISIBLE);

		mWebView.loadUrl(url);
	}

	/**
	 * Reads flag, latitude and longitude from jsonParam and, when all three parse, calls
	 * getGeolocation in the page. The call is posted to the view's queue, so it runs on the UI
	 * thread. With flag 1, latitude 13.75 and longitude 100.5 in a dot-decimal locale, the script
	 * is "javascript:getGeolocation(1, 13.750000, 100.500000)".
	 */
	public void sendGeoLocation(String jsonParam) {
		double latitude = 0, longitude = 0;
		int flag = 0;
		boolean succes = false;

		try {
			JSONObject jsonObj = new JSONObject(jsonParam);
			flag = jsonObj.getInt("flag");
			latitude = jsonObj.getDouble("latitude");
			longitude = jsonObj.getDouble("longitude");
			succes = true;
		} catch (JSONException e) {
			e.printStackTrace();

			succes = false;
		}

		if (mWebView == null) {
			return;
		}

		if (succes) {
			final String url = String.format(Locale.getDefault(), "javascript:getGeolocation(%d, %f, %f)", flag, latitude, longitude);
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(url);
				}
			});
		}
	}

	/**
	 * Loads the script on the calling thread, unlike sendGeoLocation; adID 7 gives
	 * "javascript:clientAdCallBack(7)".
	 */
	public void clientAdCallBack(final int adID) {
		if (mWebView == null) {
			return;
		}

		String url = String.format(Locale.getDefault(), "javascript:clientAdCallBack(%d)", adID);
		mWebView.loadUrl(url);
	}

	public boolean canGoBackWebView() {
		if (mWebView != null && mWebView.canGoBack()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Steps back in history when possible; otherwise it sends GoBackWebViewUrl with State 0 on the
	 * Lua thread so Lua can close the view. Nothing is sent after a successful step back.
	 */
	public void goBackWebView() {
		if (canGoBackWebView()) {
			mWebView.goBack();
			wentBack = true;
		} else {
			wentBack = false;
		}

		GameActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				if (!wentBack) {
					Map<String, Object> m = new TreeMap<String, Object>();
					m.put("State", 0);
					String json = new JsonUtil(m).toString();
					HandlerManager.getHandlerManager().luaCallEvent("GoBackWebViewUrl", json);
				}
			}
		});
	}

	public void showView() {
		Log.v("Emweb", "showView");
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	public void hideView() {
		if (mWebView != null) {
			Log.v("Emweb", "hide");
			mWebView.setVisibility(View.GONE);
		}
	}

	View mLoadingView;

	/**
	 * Only one overlay exists at a time; an empty or blank tip is replaced by a fixed default
	 * text.
	 */
	public void showLoading(String tip) {
		if (mLoadingView != null) {
			return;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		mLoadingView = LayoutInflater.from(GameActivity.mActivity).inflate(R.layout.dfqp_loading_dialog, null);
		TextView textView = mLoadingView.findViewById(R.id.text);

		if (tip == null || tip.trim().equals("")) {
			tip = "กำลังโหลด...";
		}

		textView.setText(tip);

		GameActivity.mActivity.addContentView(mLoadingView, params);

		// 按屏幕高度缩放加载框的尺寸
		WindowManager windowManager = (WindowManager) GameActivity.mActivity.getSystemService(GameActivity.mActivity.WINDOW_SERVICE);
		int mScreenHeight = windowManager.getDefaultDisplay().getHeight();
		int imageHeight = mScreenHeight * 56 / 800;
		int textPadding = mScreenHeight * 32 / 800;
		int verticalPadding = mScreenHeight * 16 / 800;
		int textLeftMargin = mScreenHeight * 40 / 800;
		
		View main = mLoadingView.findViewById(R.id.main);
		ProgressBar progress = mLoadingView.findViewById(R.id.progress);
		main.setPadding(textPadding, verticalPadding, imageHeight, verticalPadding);
		
		LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) progress.getLayoutParams();
		progressParams.width = imageHeight;
		progressParams.height = imageHeight;
		progress.setLayoutParams(progressParams);

		LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
		textParams.setMargins(textLeftMargin, 0, 0, 0);
		
		// Text size is set in pixels, equal to the text padding.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPadding);

	}

	/**
	 * Does nothing when no overlay is shown; clearing the field lets the next showLoading inflate
	 * a new one.
	 */
	public void hideLoading() {
		if (mLoadingView != null) {
			ViewGroup parent = (ViewGroup) mLoadingView.getParent();
			parent.removeView(mLoadingView);
		}
		mLoadingView = null;
	}

	public WebView getWebView() {
		return mWebView;
	}

	public void setWebState(final int state) {
		// Posts to the Lua thread an onWebState event whose map holds the key "state"; STATE_ERROR
		// gives state 2.
		GameActivity.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> m = new TreeMap<String, Object>();
				m.put("state", state);
				String json = new JsonUtil(m).toString();
				HandlerManager.getHandlerManager().luaCallEvent("onWebState", json);
			}
		});
	}

	public void getGeoLocation(int requestCode, final boolean status) {

		Toast.makeText(GameActivity.mActivity, "getGeolocation", Toast.LENGTH_LONG).show();
		switch (requestCode) {
		case WebHanlder.CMD_GET_GEOLOCATION: {

			if (mWebView == null) {
				return;
			}

			if (!LocationUtils.checkSelfPermission(GameActivity.mActivity)) {
				if (status) {
					LocationUtils.requestPermission(GameActivity.mActivity, requestCode);
				}
				return;
			}

			Location location = LocationUtils.getBestLocation(GameActivity.mActivity);
			if (location != null) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();

				final String url = String.format(Locale.getDefault(), "javascript:getGeolocation(%f, %f)", latitude, longitude);
				mWebView.loadUrl(url);
				Toast.makeText(GameActivity.mActivity, url, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(GameActivity.mActivity, "location == null", Toast.LENGTH_LONG).show();
			}
		}
		default:
			break;
		}
	}

	public static void safedkStartActivity(GameActivity activity, Intent intent) {
		// Logs, ignores a null intent and otherwise starts the activity. Exceptions such as
		// ActivityNotFoundException reach the caller; deeplink and shouldOverrideUrlLoading catch
		// them.
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/enginethailandqp/main/GameActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

}
