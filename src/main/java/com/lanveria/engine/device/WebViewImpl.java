/*
 * Shows web pages in Android WebViews laid over the activity's content at pixel rectangles given
 * by the engine, and bridges them to native code. A WebViewParam, made by create, holds one view's
 * rectangle, options and live views. The enable and set methods only write its fields. _loadUrl
 * reads those fields when loadUrl or loadData rebuilds the WebView, its container, close button
 * and loading overlay on the UI thread. Page events, close-button taps and page-script calls go
 * back to native code as (id, code) or (id, bytes) through Device's run_in_main_thread, while
 * callJs runs script the other way.
 */
package com.lanveria.engine.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import org.json.JSONObject;

@SuppressLint("NewApi")
@SuppressWarnings("unused")
public class WebViewImpl {
	/**
	 * Any loadImageFlag other than LOAD_IMAGE_ALL blocks network images unless
	 * NetworkInfoImpl.getNetworkType() returns the same value as LOAD_IMAGE_WIFI; the check runs
	 * once per load.
	 */
	private static final int LOAD_IMAGE_ALL = 0;
	private static final int LOAD_IMAGE_WIFI = 1;
	/**
	 * Event codes handed to nativeEvent with the view id: EVENT_REFRESH after a pull-to-refresh,
	 * the others on page finish, load error and close request.
	 */
	public static final int EVENT_REFRESH = 3;
	private static final int EVENT_LOAD_SUCCESS = 0;
	private static final int EVENT_LOAD_FAILED = 1;
	private static final int EVENT_CLOSE = 2;

	/**
	 * Close-button corners for closeBtnPos. TOP_LEFT and TOP_RIGHT also inset the page by half the
	 * button size in createLayout, so the button straddles the page corner. The INNER values put
	 * it over the page with no inset. Any positive value other than the two left ones places it on
	 * the right.
	 */
	public static final int TOP_LEFT = 1;
	public static final int TOP_LEFT_INNER = 5;
	public static final int TOP_RIGHT = 2;
	public static final int TOP_RIGHT_INNER = 6;

	/**
	 * Enclosing instance for the inner classes below: WebViewParam and its companions are
	 * non-static inner classes, so the static API can only build them through this object.
	 */
	private static WebViewImpl s_Impl = new WebViewImpl();

	/**
	 * Called from UI callbacks and from the page's bridge thread; the native call is always queued
	 * through Device rather than made here.
	 */
	public static void onWebViewEvent(final int id, final int cmd) {
		Device.getInstance().run_in_main_thread(new Runnable() {
			public void run() {
				nativeEvent(id, cmd);
			}
		});
	}

	/**
	 * The message is turned into bytes in the platform default charset (UTF-8 on Android) before
	 * the hop, so only the byte array crosses to the native side.
	 */
	private static void onJsCall(final int id, final String msg) {
		final byte[] bytes = msg.getBytes();
		Device.getInstance().run_in_main_thread(new Runnable() {
			public void run() {
				nativeJsCall(id, bytes);
			}
		});
	}

	static native void nativeJsCall(int id, byte[] msg);

	static native void nativeEvent(int id, int cmd);

	public static void Init() {
	}

	/**
	 * Factories used by WebViewParam's field initializers, so each param gets its own JsInterface,
	 * LoadingView and ButtonView bound to this instance.
	 */
	public WebViewParam createParam() {
		return new WebViewParam();
	}

	public JsInterface createJS(WebViewParam param) {
		return new JsInterface(param);
	}

	public LoadingView createLoadingView() {
		return new LoadingView();
	}

	public ButtonView createButtonView() {
		return new ButtonView();
	}

	/**
	 * Only records the id and rectangle; no view exists until loadUrl or loadData, and data stays
	 * null until then.
	 */
	public static WebViewParam create(int id, int x, int y, int width, int height) {
		WebViewParam param = s_Impl.createParam();
		param.id = id;
		param.x = x;
		param.y = y;
		param.width = width;
		param.height = height;
		return param;
	}

	/**
	 * Fields change at once on the calling thread, and the views follow on the UI thread. The
	 * button is always rebuilt because its padding is computed from width and height. The loading
	 * view is rebuilt only if it is showing.
	 */
	public static void setRect(final WebViewParam param, int x, int y, int width, int height) {
		param.x = x;
		param.y = y;
		param.width = width;
		param.height = height;
		Device.getActivity().runOnUiThread(new Runnable() {public void run() {
			param.resetLayout();
			param.loadingView.reset(param);
			param.buttonView.destroy(param);
			param.buttonView.create(param);
			} });
	}

	/**
	 * Read by createLayout and ButtonView.create at the next load; a pos of zero or less leaves
	 * the button off, and the default is -1.
	 */
	public static void enableCloseButton(WebViewParam param, int pos, String img, int btnWidth, int btnHeight) {
		param.closeBtnPos = pos;
		param.closeBtnImageFile = img;
		param.closeBtnW = btnWidth;
		param.closeBtnH = btnHeight;
	}

	/**
	 * close_timeout is the delay in milliseconds, after page finish or load error, before the
	 * overlay goes; zero or less removes it at once.
	 */
	public static void enableLoadingDialog(WebViewParam param, String image_path, int width, int height,
			String text, int close_timeout) {
		param.hasLoadingBar = true;
		param.loadingBarImageFile = image_path;
		param.loadingBarImageW = width;
		param.loadingBarImageH = height;
		param.loadingBarText = text;
		param.loadingCloseTimeout = close_timeout;
	}

	/**
	 * This and the following setters change only the param; a page already loaded keeps its
	 * settings until the next loadUrl or loadData.
	 */
	public static void enableScrollBar(WebViewParam param, boolean enable_h_scroll, boolean enable_v_scroll) {
		param.enableHScroll = enable_h_scroll;
		param.enableVScroll = enable_v_scroll;
	}

	public static void enableCache(WebViewParam param, boolean enable) {
		param.enableCache = enable;
	}

	public static void enableBackOrForward(WebViewParam param, boolean enable) {
		param.enableBackOrForward = enable;
	}

	public static void enableBackKey(WebViewParam param, boolean enable) {
		param.enableBackKey = enable;
	}
	
	/**
	 * The next load clears the flag, so the color applies to that load only. onPageFinished also
	 * turns the background transparent, so the color shows only while the page loads.
	 */
	public static void setBackgroundColor(WebViewParam param, int color) {
		param.isSetBackgroundColor = true;
		param.backgroundColor = color;
	}

	public static void enableLoadImage(WebViewParam param, int flag) {
		param.loadImageFlag = flag;
	}

	/**
	 * Turns on pull-to-refresh: createLayout wraps the WebView in a SwipeRefreshLayout, and the
	 * titles and images stay on the param for HeaderView.create.
	 */
	public static void enableRefresh(WebViewParam param, String up, String down, String imgup, String imgdown,
			int width, int height, String update) {
		param.enableRefresh = true;
		param.refreshTitleUp = up;
		param.refreshTitleDown = down;
		param.refreshImageUp = imgup;
		param.refreshImageDown = imgdown;
		param.refreshImageW = width;
		param.refreshImageH = height;
		param.refreshSubTitle = update;
	}

	/**
	 * 开启裁剪后, webview 在 (x, y, w, h) 区域外不可见
	 * */
	public static void setClipRect(final WebViewParam param, final boolean clip, final int x, final int y, final int w, final int h) {
		// Does nothing before the first load, and the clip is not stored, so a later load starts
		// unclipped. Rect takes left, top, right and bottom, so w and h are the right and bottom
		// edges in the WebView's coordinates: (10, 10, 110, 60) leaves a 100 by 50 area visible.
		Device.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (param.layout == null) {
					return;
				}

				if (null == param.webview) {
					return;
				}

				if (clip) {
					ViewCompat.setClipBounds(param.webview, new Rect(x, y, w, h));
				} else {
					ViewCompat.setClipBounds(param.webview, null);
				}
			}
			});
	}

	/**
	 * INVISIBLE keeps the container's space, and the WebView is paused while hidden. Before the
	 * first load this is a no-op, and the state is not kept for later loads.
	 */
	public static void setVisible(final WebViewParam param, final boolean isVisible) {
		Device.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (param.layout != null) {
					param.layout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
					if (param.webview != null) {
						if (isVisible) {
							param.webview.onResume();
						} else {
							param.webview.onPause();
						}
					}
				}
			}
			});
		return;
	}

	/**
	 * Layer type and zoom, applied at the next load.
	 */
	public static void setConfig(WebViewParam param, boolean hd, boolean zoom) {
		param.layerHardware = hd;
		param.zoom = zoom;
	}

	/**
	 * Bytes are decoded in the default charset. url becomes the base URL for relative links and
	 * the host that shouldOverrideUrlLoading keeps in the view.
	 */
	public static void loadData(WebViewParam param, byte[] data, String url) {
		param.data = new String(data);
		param.url = url;
		Device.getActivity().runOnUiThread(new Runnable() {public void run() {_loadUrl(param);} });
	}

	public static void loadUrl(WebViewParam param, String url) {
		// An empty string, not null, selects loadUrl in _loadUrl, which calls data.length().
		param.data = "";
		param.url = url;
		Device.getActivity().runOnUiThread(new Runnable() {public void run() {_loadUrl(param);} });
	}

	/**
	 * Rebuilds everything for each load and must run on the UI thread. The button and loading
	 * views are destroyed first so their rootLayout fields are null again; otherwise their create
	 * calls below would return early and show nothing in the new container.
	 */
	public static void _loadUrl(final WebViewParam param) {
		param.buttonView.destroy(param);
		param.loadingView.destroy(param);
		param.closeLoadingHandler();
		param.destroyLayout();

		// Back key: the loading overlay always goes. The page steps back only when
		// enableBackOrForward and enableBackKey are both set and history exists; otherwise the key
		// goes on to default handling.
		final WebView webview = new WebView(Device.getActivity()) {
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					param.loadingView.destroy(param);
					param.closeLoadingHandler();
					View container = Device.getActivity().getWindow().getDecorView().getRootView();
					if (null == container) {
						return super.onKeyDown(keyCode, event);
					}
					if (!param.enableBackOrForward) {
						// 不回退
					} else if (!param.enableBackKey) {
						// 不回退
					} else if (param.webview == null) {
						// 不回退
					} else if (param.webview.canGoBack()) {
						param.webview.goBack();
						return true;
					}
				}
				return super.onKeyDown(keyCode, event);
			}
		};

		// Third-party cookies are a per-WebView setting, and a new WebView is built on every load.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);

		// Set before createLayout, which inserts param.webview into the container.
		param.webview = webview;
		if (param.isSetBackgroundColor) {
			param.isSetBackgroundColor = false;
			webview.setBackgroundColor(param.backgroundColor);
		} else {
			webview.setBackgroundColor(Color.TRANSPARENT);
		}

		webview.setHorizontalScrollBarEnabled(param.enableHScroll);
		webview.setVerticalScrollBarEnabled(param.enableVScroll);
		// Edge over-scroll is allowed only for pull-to-refresh.
		if (param.enableRefresh) {
			webview.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		} else {
			webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		if (param.layerHardware) {
			webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		WebSettings settings = webview.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		// With caching off, every resource is fetched from the network.
		if (param.enableCache) {
			settings.setAppCacheEnabled(true);
			settings.setAppCachePath(Device.getActivity().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			settings.setAppCacheEnabled(false);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		if (param.zoom) {
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
		} else {
			settings.setSupportZoom(false);
		}

		settings.setJavaScriptEnabled(true);
		// These names are the ones the injected script calls, so renaming either breaks the
		// native_* helpers.
		webview.addJavascriptInterface(param.jsObj, "lanveria_webview");
		webview.addJavascriptInterface(param.jsLog, "log");
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setDefaultTextEncodingName("UTF-8");
		// file:/// pages still load images, scripts and styles of other folders, but their scripts
		// may not read other files or other origins
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);

		if (param.loadImageFlag != LOAD_IMAGE_ALL) {
			if (LOAD_IMAGE_WIFI != NetworkInfoImpl.getNetworkType()) {
				settings.setBlockNetworkImage(true);
			}
		}

		// createLayout must come first: ButtonView.create and LoadingView.create return early
		// while param.layout is null.
		param.createLayout();
		param.buttonView.create(param);
		param.loadingView.create(param);

		ViewTreeObserver observer = webview.getViewTreeObserver();
		// Pull-to-refresh is enabled only while the page is scrolled to the top, so a downward
		// drag mid-page scrolls instead of refreshing.
		observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {

				if (param.enableRefresh && param.swipeLayout != null) {
					int top = param.webview.getScrollY();
					if (param.webview != null && 0 == top) {
						param.swipeLayout.setEnabled(true);
					} else {
						param.swipeLayout.setEnabled(false);
					}
				}
			}
		});

		// Watches the visible window height to tell when the soft keyboard closes. The first
		// callback only records a baseline. On a change, the page is told the keyboard is hidden
		// if the root view height minus the visible height is at most a quarter of the root
		// height. With a root of 2000, a visible 1900 leaves 100, which is at most 500 and fires;
		// a visible 1100 leaves 900 and does not.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private int usableHeightPrevious = -1;

			@Override
			public void onGlobalLayout() {
				int usableHeightNow = computeUsableHeight();
				if (-1 == usableHeightPrevious) {
					usableHeightPrevious = usableHeightNow;
				}

				if (usableHeightNow != usableHeightPrevious) {
					int usableHeightSansKeyboard = param.webview.getRootView().getHeight();
					// 键盘收起
					if (usableHeightSansKeyboard - usableHeightNow <= usableHeightSansKeyboard / 4) {
						param.jsObj.keyboardHide();
					}

					usableHeightPrevious = usableHeightNow;
				}
			}

			// Falls back to the last value once the WebView is gone, so no change is seen.
			private int computeUsableHeight() {
				int usableHeight = usableHeightPrevious;
				if (param.webview != null) {
					Rect r = new Rect();
					param.webview.getWindowVisibleDisplayFrame(r);

					usableHeight = (r.bottom - r.top);
				}
				return usableHeight;
			}
		});

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.setBackgroundColor(Color.TRANSPARENT);
				if (param.enableBackOrForward == false) {
					webview.clearHistory();
				}
				param.jsObj.inject();
				// Starts the timed removal of the loading overlay before reporting success to
				// native code.
				param.closeLoadingWithTimeout();
				if (view.getVisibility() == View.VISIBLE) {
					view.requestFocus();
				}
				onWebViewEvent(param.id, EVENT_LOAD_SUCCESS);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A failed load also ends the loading overlay and reports EVENT_LOAD_FAILED with
				// the view id.
				param.closeLoadingWithTimeout();
				onWebViewEvent(param.id, EVENT_LOAD_FAILED);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the host of the page the engine opened loads here, with lanveria_webview;
				// other sites open in the browser.
				if (param.url != null && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(param.url).getHost())) {
					view.loadUrl(url);
				} else {
					try {
						Device.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
				}
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError er) {
				// Both buttons cancel the request, so the dialog only explains why the page
				// stopped; any primary error other than the four listed keeps the generic text.
				final AlertDialog.Builder builder = new AlertDialog.Builder(Device.getActivity());
				String message = "SSL Certificate error.";
				switch (er.getPrimaryError()) {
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
						// no page over a connection whose certificate failed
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
		// Empty custom-view callbacks mean requests to show a full-screen custom view are ignored.
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
			}

			@Override
			public void onHideCustomView() {
			}

			// Copies page console output to logcat under the tag Device at the matching level;
			// returning false leaves the WebView's own handling in place.
			public boolean onConsoleMessage(ConsoleMessage cm) {
				String formatter = "%s source(%s) line(%d)";

				String msg = String.format(formatter, cm.message(), cm.sourceId(), cm.lineNumber());
				ConsoleMessage.MessageLevel level = cm.messageLevel();
				switch (level) {
					case TIP:
						Log.v("Device", msg);
						break;
					case LOG:
						Log.i("Device", msg);
						break;
					case WARNING:
						Log.w("Device", msg);
						break;
					case ERROR:
						Log.e("Device", msg);
						break;
					case DEBUG:
						Log.d("Device", msg);
						break;
				}
				return false;
			}
		});

		// Downloads are not handled here; the URL goes to whatever app answers ACTION_VIEW, and
		// nothing happens if none does.
		webview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				if (null == intent) {
					return;
				}
				try {
					Device.getActivity().startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});

		// data is non-null here because loadUrl and loadData, the only callers, set it. A null
		// mime type means text/html, and url is the base for relative links.
		if (param.data.length() > 0) {
			webview.loadDataWithBaseURL(param.url, param.data, null, "utf-8", null);
		} else {
			webview.loadUrl(param.url);
		}
	}

	/**
	 * Same teardown as the start of _loadUrl; the param stays usable, and a later loadUrl builds
	 * new views.
	 */
	public static void close(final WebViewParam param) {
		Device.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				param.loadingView.destroy(param);
				param.closeLoadingHandler();
				param.buttonView.destroy(param);
				param.destroyLayout();
			}
		});
	}
	
	/**
	 * The argument bytes are decoded in the default charset and passed as one string argument.
	 */
	public static void callJs(final WebViewParam param, final String function, final byte[] data) {
		Device.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				param.jsObj.callJs(function, new String(data));
			}
		});
	}
	
	public class JsInterface {
		private WebViewParam param;

		public JsInterface(WebViewParam param) {
			this.param = param;
		}

		@JavascriptInterface
		public void call(String msg) {
			onJsCall(param.id, msg);
		}

		@JavascriptInterface
		public void close() {
			onWebViewEvent(param.id, EVENT_CLOSE);
		}

		@JavascriptInterface
		public void close_loading() {
			Device.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					param.loadingView.destroy(param);
					param.closeLoadingHandler();
				}
			});
		}

		@JavascriptInterface
		public void close_keyboard() {
			Device.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) Device.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					IBinder windowToken = Device.getActivity().getWindow().getDecorView().getWindowToken();
					if (windowToken != null) {
						imm.hideSoftInputFromWindow(windowToken, 0);
					}
				}
			});
		}

		/**
		 * Must run on the UI thread, as evaluateJavascript requires; it is a no-op without a
		 * WebView or a function name. JSONObject.quote wraps params in double quotes and escapes
		 * quotes, backslashes and control characters, so any text arrives as one string argument.
		 * Empty or null params give function(''). The javascript: prefix parses as a statement
		 * label.
		 */
		public void callJs(String function, String params) {
			if (null == param.webview) {
				return;
			}
			if (null == function || function.length() <= 0) {
				return;
			}
			String script = null;
			if (null == params || params.length() == 0) {
				script = "javascript:" + function + "('');";
			} else {
				script = "javascript:" + function + "(" + JSONObject.quote(params) + ")";
			}
			
			param.webview.evaluateJavascript(script, null);
		}
		/**
		 * Calls the page's native_on_keyboard_hide only when the page defines it as a function, so
		 * pages without it see no error.
		 */
		public void keyboardHide() {
			if (param.webview == null) {
				return;
			}

			String script = "javascript:if (typeof native_on_keyboard_hide !== 'undefined' && typeof native_on_keyboard_hide === 'function') native_on_keyboard_hide();";
			param.webview.evaluateJavascript(script, null);
		}

		/**
		 * Adds a script element defining native_call, native_close, native_log,
		 * native_close_loading and native_close_keyboard as page globals over the lanveria_webview
		 * and log objects; native_log maps only to log.info. Called from onPageFinished, when
		 * param.webview is set.
		 */
		public void inject() {
			String script = "javascript:" + "(function() {" + "var parent = document.getElementsByTagName('head').item(0);"
					+ "var script = document.createElement('script');" + "script.type = 'text/javascript';"
					+ "script.innerHTML = 'function native_call(stringData){lanveria_webview.call(stringData);} "
					+ "function native_close(){lanveria_webview.close();} " + "function native_log(stringData){log.info(stringData);} "
					+ "function native_close_loading(){lanveria_webview.close_loading();} "
					+ "function native_close_keyboard(){lanveria_webview.close_keyboard();} " + "';" + "parent.appendChild(script);"
					+ "})()";
			param.webview.evaluateJavascript(script, null);
		}
	}

	/**
	 * Exposed to pages as log; messages go to logcat under the tag webview.
	 */
	public class JsLog {
		@JavascriptInterface
		public void info(String message) {
			Log.i("webview", message);
		}

		@JavascriptInterface
		public void warn(String message) {
			Log.w("webview", message);

		}

		@JavascriptInterface
		public void debug(String message) {

			Log.d("webview", message);
		}

		@JavascriptInterface
		public void error(String message) {
			Log.e("webview", message);
		}
	}

	/**
	 * Close button drawn as a full-size transparent FrameLayout whose padding pushes the image
	 * into a corner. For a 600 by 400 view with a 60 by 60 button at TOP_RIGHT, the padding is 540
	 * left and 340 bottom, leaving a 60 by 60 cell at the top right.
	 */
	public class ButtonView {
		private FrameLayout rootLayout = null;

		/**
		 * rootLayout is cleared even when param.layout is already gone, so create can run again.
		 */
		public void destroy(WebViewParam param) {
			if (rootLayout != null) {
				if (param.layout != null) {
					param.layout.removeView(rootLayout);
				}
				rootLayout = null;
			}
		}

		public void create(final WebViewParam param) {
			// Skips when the button is off, already built, or there is no container yet.
			if (param.closeBtnPos <= 0 || rootLayout != null || param.layout == null) {
				return;
			}

			rootLayout = new FrameLayout(Device.getActivity());
			rootLayout.setBackgroundColor(Color.TRANSPARENT);

			final ImageView btnClose = new ImageView(Device.getActivity());
			// Drawable.createFromPath returns null for an unreadable file, leaving the button with
			// no image but still touchable.
			Drawable draw = Drawable.createFromPath(param.closeBtnImageFile);
			btnClose.setImageDrawable(draw);
			if (TOP_LEFT == param.closeBtnPos || TOP_LEFT_INNER == param.closeBtnPos) {
				rootLayout.setPadding(0, 0, param.width - param.closeBtnW, param.height - param.closeBtnH);
			} else {
				rootLayout.setPadding(param.width - param.closeBtnW, 0, 0, param.height - param.closeBtnH);
			}
			// Returning true consumes every event. The image greys while pressed, lifting the
			// finger sends EVENT_CLOSE wherever the finger ends, and a cancel only clears the
			// tint.
			btnClose.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent e) {
					switch (e.getAction()) {
						case MotionEvent.ACTION_DOWN:
							btnClose.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_UP:
							btnClose.setColorFilter(null);
							onWebViewEvent(param.id, EVENT_CLOSE);
							break;
						case MotionEvent.ACTION_CANCEL:
							btnClose.setColorFilter(null);
							break;
					}
					return true;
				}

			});
			rootLayout.addView(btnClose);
			param.layout.addView(rootLayout);
		}
	}

	/**
	 * Spinner overlay shown during loading: an image turning once a second plus optional text,
	 * centered in a view-sized RelativeLayout. It is removed on page finish or load error (after
	 * the timeout), on the back key, on native_close_loading and on close.
	 */
	public class LoadingView {
		private RelativeLayout rootLayout = null;

		public void destroy(WebViewParam param) {
			if (rootLayout != null) {
				if (param.layout != null) {
					param.layout.removeView(rootLayout);
				}
				rootLayout = null;
			}
		}

		public void create(WebViewParam param) {
			if (rootLayout != null || param.layout == null || !param.hasLoadingBar) {
				return;
			}
			rootLayout = new RelativeLayout(Device.getActivity());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(param.width, param.height);
			rootLayout.setLayoutParams(params);
			rootLayout.setBackgroundColor(Color.TRANSPARENT);
			param.layout.addView(rootLayout);
			LinearLayout line = new LinearLayout(Device.getActivity());
			RelativeLayout.LayoutParams loParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			loParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			line.setLayoutParams(loParams);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setBackgroundColor(Color.TRANSPARENT);
			line.setGravity(Gravity.CENTER);
			rootLayout.addView(line);

			Drawable draw = Drawable.createFromPath(param.loadingBarImageFile);
			ImageView icon = new ImageView(Device.getActivity());
			// The icon is a square whose sides both take loadingBarImageH.
			icon.setLayoutParams(new ViewGroup.LayoutParams(param.loadingBarImageH, param.loadingBarImageH));
			icon.setImageDrawable(draw);
			RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			LinearInterpolator lir = new LinearInterpolator();
			rotateAnim.setInterpolator(lir);
			rotateAnim.setRepeatCount(Animation.INFINITE);
			rotateAnim.setDuration(1000);
			icon.setAnimation(rotateAnim);
			icon.startAnimation(rotateAnim);
			line.addView(icon);

			if (param.loadingBarText != null && param.loadingBarText.length() > 0) {
				TextView label = new TextView(Device.getActivity());
				label.setText(param.loadingBarText);
				label.setTextAppearance(Device.getActivity(), android.R.attr.textAppearanceMedium);
				line.addView(label);
			}
		}

		/**
		 * Rebuilds only if showing, so a resize never brings back an overlay that was already
		 * dismissed.
		 */
		public void reset(WebViewParam param) {
			if (rootLayout != null) {
				destroy(param);
				create(param);
			}
		}
	}

	/**
	 * Per-view state shared by the static API, the view helpers and the callbacks. _loadUrl sets
	 * webview before createLayout sets layout, so whenever layout is set, webview is set too,
	 * which destroyLayout relies on.
	 */
	public class WebViewParam {
		public int id;
		public int x;
		public int y;
		public int width;
		public int height;

		/**
		 * -1 means no close button; see enableCloseButton.
		 */
		public int closeBtnPos = -1;
		public String closeBtnImageFile;
		public int closeBtnW;
		public int closeBtnH;

		public boolean hasLoadingBar = false;
		public String loadingBarImageFile;
		public int loadingBarImageW;
		public int loadingBarImageH;
		public String loadingBarText;

		public boolean enableCache = false;
		public boolean enableBackOrForward = false;
		public boolean enableBackKey = false;
		public boolean enableVScroll = true;
		public boolean enableHScroll = false;
		public int backgroundColor = Color.TRANSPARENT;
		public boolean isSetBackgroundColor = false;
		public int loadImageFlag = LOAD_IMAGE_ALL;
		/**
		 * Milliseconds; zero removes the loading overlay as soon as loading ends.
		 */
		public int loadingCloseTimeout = 0;

		public String refreshTitleUp;
		public String refreshTitleDown;
		public String refreshImageUp;
		public String refreshImageDown;
		public int refreshImageW;
		public int refreshImageH;
		public boolean enableRefresh = false;
		public String refreshSubTitle;

		/**
		 * null until loadUrl or loadData sets it; empty selects loadUrl.
		 */
		public String data;
		public String url;
		public WebView webview = null;
		public FrameLayout layout = null;
		/**
		 * Set only when the close button uses TOP_LEFT or TOP_RIGHT; it holds the inset content.
		 */
		public FrameLayout childLayout = null;
		public SwipeRefreshLayout swipeLayout = null;

		/**
		 * Created per param through the enclosing WebViewImpl's factories; jsObj keeps a reference
		 * back to this param.
		 */
		public JsInterface jsObj = createJS(this);
		public JsLog jsLog = new JsLog();
		public LoadingView loadingView = createLoadingView();
		public ButtonView buttonView = createButtonView();
		/**
		 * Pending timed removal of the loading overlay; null when none is scheduled.
		 */
		public Handler handler = null;
		public boolean layerHardware = false;
		public boolean zoom = false;

		/**
		 * Detaches the container from the activity's content and destroys the WebView, clearing
		 * every view field. webview is used without a check, relying on layout and webview being
		 * set together.
		 */
		public void destroyLayout() {
			if (layout != null) {
				ViewGroup parent = (ViewGroup) layout.getParent();
				parent.removeView(layout);
				layout.removeAllViews();
				webview.setVisibility(View.GONE);
				webview.destroy();
				webview = null;
				layout = null;
				swipeLayout = null;
				childLayout = null;
			}
		}

		/**
		 * Builds the container at (x, y), sized width by height, in the activity's content view.
		 * With pull-to-refresh, the WebView goes inside swipeLayout and that goes into the
		 * container. With TOP_LEFT or TOP_RIGHT, an inner frame padded by half the button on each
		 * side holds the content: a 60 by 40 button gives 30 left and right, 20 top and bottom.
		 * Returns early if a container exists, so _loadUrl destroys first.
		 */
		public void createLayout() {
			if (layout != null) {
				return;
			}
			if (enableRefresh) {
				swipeLayout = new SwipeRefreshLayout(Device.getActivity());
				swipeLayout.hideColorProgressBar();

				final HeaderView headerView = HeaderView.create(this);
				swipeLayout.setHeadView(headerView);
				swipeLayout.setOnPullListener(new OnPullListener() {
					@Override
					public void onPulling(View v) {
						HeaderView b = (HeaderView) v;
						b.update(true);
					}

					@Override
					public void onCanRefreshing(View v) {
						HeaderView b = (HeaderView) v;
						b.update(false);
					}

					@Override
					public void onRefreshing(View v) {
						final HeaderView view = (HeaderView) v;
						// Posting with zero delay runs after the current callback: the spinner
						// stops at once, and native code gets EVENT_REFRESH and does the reload.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								swipeLayout.setRefreshing(false);
								onWebViewEvent(view.param.id, EVENT_REFRESH);
							}
						}, 0);
						// 刷新数据在此处执行
					}
				});
				swipeLayout.addView(webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			layout = new FrameLayout(Device.getActivity());
			layout.setBackgroundColor(Color.TRANSPARENT);

			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
			p.setMargins(x, y, 0, 0);
			Device.getActivity().addContentView(layout, p);
			if (TOP_LEFT == closeBtnPos || TOP_RIGHT == closeBtnPos) {
				childLayout = new FrameLayout(Device.getActivity());
				childLayout.setBackgroundColor(Color.TRANSPARENT);
				childLayout.setPadding(closeBtnW / 2, closeBtnH / 2, closeBtnW / 2, closeBtnH / 2);
				layout.addView(childLayout);
				if (enableRefresh) {
					childLayout.addView(swipeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				} else {
					childLayout.addView(webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			} else {
				if (enableRefresh) {
					layout.addView(swipeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				} else {
					layout.addView(webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
		}

		/**
		 * Moves and resizes the existing container in place and updates the inner padding; it does
		 * nothing before the first load and leaves the button to setRect.
		 */
		public void resetLayout() {
			if (layout != null) {
				FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) layout.getLayoutParams();
				if (p != null) {
					p.setMargins(x, y, 0, 0);
					p.width = width;
					p.height = height;
					layout.setLayoutParams(p);
				}
				if (childLayout != null) {
					childLayout.setPadding(closeBtnW / 2, closeBtnH / 2, closeBtnW / 2, closeBtnH / 2);
				}
			}
		}

		/**
		 * Called from page finish and load error on the UI thread; the Handler binds to that
		 * thread's looper, and the delay is loadingCloseTimeout milliseconds.
		 */
		public void closeLoadingWithTimeout() {
			if (loadingCloseTimeout <= 0) {
				loadingView.destroy(this);
				return;
			}
			handler = new Handler() {
				public void handleMessage(Message msg) {
					loadingView.destroy(WebViewParam.this);
					handler = null;
				}
			};
			handler.sendEmptyMessageDelayed(0, loadingCloseTimeout);
		}

		/**
		 * Cancels a pending timed removal; used before the overlay and views are torn down.
		 */
		public void closeLoadingHandler() {
			if (handler != null) {
				handler.removeMessages(0);
				handler = null;
			}
		}
	}
}
