/*
 * Connects an embedded WebView to the native game. A JavaScriptInterface object, registered under
 * INTERFACE_TAG, takes JSON messages from page script and routes each one by its integer "cmd"
 * field. The targets are a download, a native input dialog, WebView back navigation and
 * back-button visibility. Any other message is forwarded to Lua as an "OnWebViewCall" event.
 * Native code calls into the page by loading "javascript:" URLs, and page requests for user data
 * read the mid and money values set through the setters.
 */
package com.lanveria.app;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.download.DownloadHandler;
import com.lanveria.app.sys.GameSystemInfo;
import com.lanveria.app.web.WebInputDialog;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.util.SimUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHanlder {
	private Context mContext;
	public JavaScriptInterface mJs ;
	private DownloadHandler mDownloadHandler;
	private EmbedWebView mWebView;
	private long money;
	private int mid;
	private boolean isKefu;
	/**
	 * The name page script uses to reach the bridge object. setIsKefu(true) replaces it, so it
	 * only changes registrations made after that call.
	 */
	public String INTERFACE_TAG= "df_interface";
	
	public final static int CMD_GET_USERDATA = 1001;
	public final static int CMD_SEND_DOWNLOAD = 1002;
	public final static int CMD_SEND_WEB_INPUT = 1013;
	public final static int CMD_WEB_GO_BACK = 1014;
    public final static int CMD_GET_SHOWBACKBTN = 2000;
	public final static int CMD_GET_GEOLOCATION = 1046;
	public WebHanlder(Context context , EmbedWebView appView) {
		mContext = context;
		mWebView = appView;
	}
	
	public void setMid(int mid){
		this.mid = mid;
	}
	public void setMoney(long money){
		this.money = money;
	}
	public void setIsKefu(boolean isKefu){
		this.isKefu = isKefu;
		// Only true switches the name, and a later false call does not restore the default.
		if (isKefu) {
			INTERFACE_TAG = "js2mobile";
		}
	}
	
	/**
	 * With an empty value, fun is run as written, so it must already be a full expression.
	 * Otherwise fun is called with value as one quoted string argument: fun "onInput" with value
	 * abc loads javascript:onInput("abc").
	 */
	public void doJsFuction(final String fun , final String value){
		if(mWebView != null){
			WebView webView = mWebView.getWebView();
			if (webView != null) {
				if (TextUtils.isEmpty(value)) {
					webView.loadUrl("javascript:"+fun);
					Log.v("kai","javascript:"+fun);
				}else {
					// pass the value as a properly escaped JS string literal
					String literal = JSONObject.quote(value);
					webView.loadUrl("javascript:"+fun+"("+literal+")");
					Log.v("kai","javascript:"+fun+"("+literal+")");
				}
			}
		}
	}
	/**
	 * Runs fun as a complete script, with no argument quoting.
	 */
	public void adJsFunction(final String fun){
		if(mWebView != null){
			WebView webView = mWebView.getWebView();
			if (webView != null) {
				webView.loadUrl("javascript:"+fun);
			}
		}
	}
	
	public JavaScriptInterface getJSInterface() {	
		if(null == mJs) {
			mJs = new JavaScriptInterface();
		}
		return mJs;
	}

	/**
	 * Reuses the same bridge object each time. Call this after setIsKefu so the chosen name is the
	 * one registered.
	 */
	public void addJSInterface() {
		
		if(null == mJs) {
			mJs = new JavaScriptInterface();
		}
		addJSInterface(mJs, INTERFACE_TAG);
		
	}
	
	public void endJSInterface() {
		
	}
	
	public void addJSInterface(Object object, String name) {
		if(mWebView != null){
			WebView webView = mWebView.getWebView();
			if (webView != null) {
				webView.addJavascriptInterface(object, name);
			}
		}
	}
	

	public class JavaScriptInterface {	
		
		/**
		 * Page script gets no reply from this entry point. A missing cmd reads as 0 and falls
		 * through to Lua, and malformed JSON is only printed.
		 */
		@JavascriptInterface
		public void sendData(String data){
			try {
				JSONObject obj = new JSONObject(data);
				int cmd = obj.optInt("cmd");
				Log.v("lena","收到js回调："+cmd);
				if (cmd == CMD_SEND_DOWNLOAD) {
					String url = obj.optString("url");
					go2Download(url);
				}else if(cmd == CMD_SEND_WEB_INPUT){
					showEditView(obj);
				}else if(cmd == CMD_WEB_GO_BACK){
					doWebViewBack();
				}else if (cmd == CMD_GET_SHOWBACKBTN) {
					// A status of 0 hides the button and 1 shows it after 1500 ms. Other values
					// are ignored.
					final int status = obj.optInt("status");
					final ImageButton btn = mWebView.getBackBtn();
					if (btn !=null) {
						GameActivity.mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (status == 0) {
									btn.setVisibility(View.INVISIBLE);
								}else if(status==1){
									// This Handler is created inside the UI-thread runnable, so
									// the delayed show also runs on the UI thread.
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											btn.setVisibility(View.VISIBLE);
										}
									}, 1500);
								}
							}
						});
					}
					
				}
				else{
					send2Lua(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@JavascriptInterface
		public String getData(String data){
			try {
				JSONObject obj = new JSONObject(data);
				int cmd = obj.optInt("cmd");
				if (cmd == CMD_GET_USERDATA) {
					return getUserData();  
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		
		@JavascriptInterface
		public void callback(int resultCode, String resultString){
			// Only resultCode 0 raises OnWebViewCall, with an empty payload. Other codes are
			// ignored.
			if(resultCode == 0) {
				GameActivity.mActivity.runOnLuaThread(new Runnable() {
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("OnWebViewCall", "");
					}
				});
			}
		}
	}
	
	/**
	 * The platform id is fixed at 1. If building the JSON fails, this returns an empty string, so
	 * the page gets "" rather than the null that getData gives for unknown commands.
	 */
	private String getUserData(){
		try {
			JSONObject obj = new JSONObject();
			obj.put("mid", mid);
			obj.put("money", money);
			obj.put("platformid", 1);
			obj.put("deviceid", SimUtil.getDeviceId());
			obj.put("macaddr", SimUtil.getLocalMacAddress());
			obj.put("version", GameSystemInfo.getVersionCode(GameActivity.mActivity));
			return obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * The downloader is created on first use and reused for later URLs.
	 */
	private void go2Download(String url){
		if (mDownloadHandler ==null) {
			mDownloadHandler = new DownloadHandler(mContext);
		}
		mDownloadHandler.startDownload(url);
		
	}
	private void doWebViewBack(){
		GameActivity.mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mWebView.goBackWebView();
			}
		});
	}
	
	/**
	 * Forwards the whole message as JSON text, cmd included, and runs the Lua event on the Lua
	 * thread.
	 */
	private void send2Lua(final JSONObject jo){
		if (jo == null) {
			return;
		}
		GameActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent("OnWebViewCall",jo.toString());				
			}
		});
	}

	
	/**
	 * Reads the callback name, initial text and input type from the message. The literal text
	 * "null" is treated as empty.
	 */
	private void showEditView(final JSONObject obj){
		final String cbFuncName = obj.optString("cb_func");
		String value  = obj.optString("value");
		int input_type = obj.optInt("input_type");
		if ("null".equals(value)) {
			value = "";
		}
		WebInputDialog dialog = new WebInputDialog(mContext, new WebInputDialog.WebInputDialogCallBack() {
			
			@Override
			public void onCallBack(final String value) {
				WebView webView = mWebView.getWebView();
				if (webView != null) {
					// Posting through the WebView's own handler makes doJsFuction run on the
					// WebView's thread, which hands the entered text to cb_func.
					webView.getHandler().post(new Runnable() {
						
						@Override
						public void run() {
							doJsFuction(cbFuncName, value);
						}
					});
				}
			}
		});
		
		dialog.showDialog(value, input_type);
	}
	
}
