/*
 * Hosts the game's Android activity and links the Lua engine to platform services. CreateApp
 * records the screen size and creates the static handler and network watcher. OnSetEnv puts
 * package, path, locale, install-change and launch-count data, plus SDK pay and login options,
 * into Dict tables for Lua to read. Facebook login and share results come back through callbacks
 * registered in onCreate and reach Lua as JSON events on the Lua thread. Static methods let engine
 * code show fatal dialogs, drive AppSound and end the process, using the static mActivity and
 * mHandler set in CreateApp.
 */
package com.lanveria.enginethailandqp.main;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engine.common.UploadDumpFile;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.AppGLSurfaceView;
import com.lanveria.engine.made.AppHttpGet;
import com.lanveria.engine.made.AppSound;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.GhostLib;
import com.lanveria.engine.made.Sys;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.godsdk.GodSDKWechatHelper;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.SDCardUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends AppActivity {

	private static final int HANDLER_SHOW_DIALOG = 0;
	public static final int HANDLER_OPENGL_NOT_SUPPORT = 2;
	public final static int HANDLER_HTTPPOST_TIMEOUT = 4;
	public final static int HANDLER_HTTPGET_UPDATE_TIMEOUT = 5;
	public final static int HANDLER_BACKGROUND_REMAIN = 3;
	/**
	 * Five minutes: 5 * 60 * 1000 = 300000 ms, the delay for the background message posted in
	 * pauseAfterGotPermissions.
	 */
	private static final int BACKGROUND_MAX_MS = 5 * 60 * 1000;
	public static GameActivity mActivity;
	private String mImagePath = "";
	private String mAudioPath = "";
	private static NetworkType mNetworkType;
	private static Handler mHandler;

	public AppGLSurfaceView mGLView = null;
	public int mWidth = 0;
	public int mHeight = 0;
	public int mSmallestScreenWidthDp = 0;

	public static final int kNone = -1;
	public static final int kFalse = 0;
	public static final int kTrue = 1;
	public ShareDialog shareDialog;
	public CallbackManager callbackManager;

	/**
	 * A new random value each time the activity object is built, so it changes on every fresh
	 * start; OnSetEnv publishes it as "uuid".
	 */
	String mUUID = UUID.randomUUID().toString();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so these calls come before
		// super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		//FaceBook
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog =  new ShareDialog(this);

		// Login results from logInWithReadPermissions arrive here and are all passed to Lua;
		// cancel and error both report flag 0 with no token.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						AccessToken accessToken = loginResult.getAccessToken();
						String fbId = accessToken.getUserId();
						String fbToken = accessToken.getToken();
						loginCallLuaBack(1,fbToken,"facebook");
					}

					@Override
					public void onCancel() {
						loginCallLuaBack(0,null,"facebook");
					}

					@Override
					public void onError(FacebookException exception) {
						loginCallLuaBack(0,null,"facebook");
					}
				});

		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				onFBShareResult(true,"facebook");
			}

			@Override
			public void onCancel() {
				onFBShareResult(false,"facebook");
			}

			@Override
			public void onError(FacebookException error) {
				onFBShareResult(false,"facebook");
			}
		});


	}

	/**
	 * Sends a "ThirdPartyLoginCallBack" event to Lua on the Lua thread; a cancel yields
	 * {"Flag":0,"LoginTag":"facebook"}, and the Token key is added only for a non-empty token.
	 */
	private void loginCallLuaBack(final int flag, final String token,final String loginTag){
		final Map map = new HashMap();
		map.put("Flag",flag);
		map.put("LoginTag",loginTag);
		if(!TextUtils.isEmpty(token)){
			map.put("Token",token);
		}
		Game.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent("ThirdPartyLoginCallBack", new JsonUtil(map).toString());
			}
		});
	}

	/**
	 * TreeMap sorts the keys, so the JSON always lists isSuccess before shareChannel, e.g.
	 * {"isSuccess":1,"shareChannel":"facebook"}; any exception while building or sending is
	 * swallowed.
	 */
	private void onFBShareResult(final boolean isSuccess, final  String shareChannel){
		Game.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				try {
					Map map = new TreeMap();
					map.put("isSuccess", isSuccess ? 1 : 0);
					map.put("shareChannel", shareChannel);
					String json = new JSONObject(map).toString();
					HandlerManager.getHandlerManager().luaCallEvent("getShareResultCallback", json);

				} catch (Exception e) {
				}
			}
		});
	}

	public void requestFaceBookLogOut(){
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	/**
	 * An unexpired current token is reported to Lua at once with no UI; otherwise the SDK login
	 * flow starts and its result goes through the callback registered in onCreate.
	 */
	public void requestFaceBookLogin(){
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
		if(isLoggedIn){
			loginCallLuaBack(1,accessToken.getToken(),"facebook");
		}else{
			LoginManager.getInstance().logInWithReadPermissions(GameActivity.this, Arrays.asList("gaming_profile"));
		}
	}

	public void requestFaceBookSharePage(){
		try {
			// Lua must first store a JSON param under "fbSendWebPage"; if any of url, title, desc
			// or headPath is missing, getString throws, the error is printed and no dialog opens.
			String params = HandlerManager.getHandlerManager().getParam("fbSendWebPage");
			JSONObject shareUrlInfo = new JSONObject(params);
			String shareUrl = shareUrlInfo.getString("url");
			String shareTitle = shareUrlInfo.getString("title");
			String shareDesc = shareUrlInfo.getString("desc");
			String headPath = shareUrlInfo.getString("headPath");
			// When the dialog cannot show link content nothing is shown and Lua gets no share
			// callback.
			if(ShareDialog.canShow(ShareLinkContent.class)){
				ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(shareUrl))
						.build();
				shareDialog.show(content);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void requestFaceBookShareImage(){
		try {
			// Expects JSON under "fbSendImage" with an "imagePath" key pointing at an image file
			// readable by BitmapFactory.
			String params = HandlerManager.getHandlerManager().getParam("fbSendImage");
			JSONObject shareImageInfo = new JSONObject(params);
			String imagePath = shareImageInfo.getString("imagePath");
			if(ShareDialog.canShow(SharePhotoContent.class)){
				Bitmap image=BitmapFactory.decodeFile(imagePath);
				SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
				SharePhotoContent content = new SharePhotoContent.Builder()
						.addPhoto(photo)
						.build();
				shareDialog.show(content);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void afterRequestPermission() {
		super.afterRequestPermission();
		// The GL view is cached here so the pause and resume hooks can forward lifecycle calls to
		// it.
		mGLView = getGLView();
		// queueEvent runs the orientation call on the GL renderer thread, not the UI thread.
		this.getGLView().queueEvent(new Runnable() {
			@Override
			public void run() {
				GhostLib.setOrientation(2);
			}
		});
	}

	public boolean CreateApp(Bundle savedInstanceState) {
		// Set before the keyguard check, so static helpers can reach the activity even when
		// creation is refused.
		mActivity = this;
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// While the screen is locked this returns false before the handler and network watcher
		// exist, so mHandler and mNetworkType stay null; the lifecycle hooks check for that.
		if (km.isKeyguardLocked()) {
			return false;
		}
		// Kept as the baseline that onConfigurationChanged compares against.
		mSmallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
		
		DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	mWidth = metrics.widthPixels;
    	mHeight = metrics.heightPixels;
    	GameActivity.mHandler = new AppHandler();
        mNetworkType = new NetworkType(mActivity);
    	return true;
	}


	/**
	 * Joins six Build fields and ANDROID_ID with ":"
	 * (BOARD:BRAND:DEVICE:DISPLAY:MANUFACTURER:MODEL:id) and Base64-encodes the bytes; NO_WRAP
	 * keeps the result on one line.
	 */
	public String getSSAID() {
		StringBuffer buffer = new StringBuffer();
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		buffer.append(android.os.Build.BOARD).append(":")
				.append(android.os.Build.BRAND).append(":")
				.append(android.os.Build.DEVICE).append(":")
				.append(android.os.Build.DISPLAY).append(":")
				.append(android.os.Build.MANUFACTURER).append(":")
				.append(android.os.Build.MODEL).append(":")
				.append(androidId);
		return Base64.encodeToString(buffer.toString().getBytes(), Base64.NO_WRAP);
	}

	public void OnSetEnv() {
		super.OnSetEnv();

		String packages = getPackageName();
		ApplicationInfo appInfo = null;
        PackageInfo packageInfo = null;
		PackageManager pm = getApplication().getPackageManager();
	    try {
	   	     appInfo = pm.getApplicationInfo(packages, 0);
			 packageInfo = pm.getPackageInfo(packages, 0);
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    
	    int versionCode = packageInfo.versionCode;
	    String versionName = packageInfo.versionName;
	    String apkPath = appInfo.sourceDir;
	    String libPath = this.getApplicationInfo().nativeLibraryDir;
		String filesPath = getApplication().getFilesDir().toString(); 
        String sdPath = SDCardUtil.getExternalStorageDocumentsDirectory();
	    String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();

		// 标记新版本
		try {
			// 读取上次应用更新的记录
			SharedPreferences preferences = getSharedPreferences("apkChanged",
					Context.MODE_PRIVATE);
			// On a first launch both stored values default to 0, so any real APK length differs
			// and the install counts as changed.
			long oldApkLength = preferences.getLong("apkSize", 0);// 旧版本的apk长度
			int oldApkVersionCode = preferences.getInt("apkVersionCode", 0);// 旧版本的apkVersionCode
			String apkSourcePath = getApplication().getPackageResourcePath();// 获得当前安装的apk源文件的路径
			long newApkLength = new java.io.File(apkSourcePath).length();// 获得当前安装的apk文件的长度
			int newApkVersionCode = versionCode;// 新版本的apkVersionCode
			int replaceInstallValue = 0;// 安装方式
			// 当oldApkLength != newApkLength时，说明apk被更新过
			if (oldApkLength != newApkLength) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("apkSize", newApkLength);
				editor.putInt("apkVersionCode", versionCode);
				editor.commit();
				if (oldApkVersionCode < newApkVersionCode) {
					replaceInstallValue = 1;
				} else if (oldApkVersionCode == newApkVersionCode) {
					replaceInstallValue = 2;
				} else if (oldApkVersionCode > newApkVersionCode) {
					replaceInstallValue = 3;
				}
			} else {
				replaceInstallValue = 0;
			}
			Dict.setInt("android_app_info", "replaceInstall",replaceInstallValue);
			Log.v("AppActivity.OnSetEnv", "oldApkLength：" + oldApkLength + ",newApkLength："+ newApkLength);
			Log.v("AppActivity.OnSetEnv", "oldApkVersionCode：" + oldApkVersionCode + ",newApkVersionCode："+ newApkVersionCode);
			Log.v("AppActivity.OnSetEnv", "replaceInstallValue：" + replaceInstallValue);

			// 记录游戏启动次数
			preferences = getSharedPreferences("app_launch_count", Context.MODE_PRIVATE);
			// Lua sees the count before the increment: 0 on the first launch, 1 on the second.
			int app_launch_count = preferences.getInt("app_launch_count", 0);
			Dict.setInt("android_app_info", "app_launch_count",app_launch_count);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("app_launch_count", app_launch_count + 1);
			editor.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}

	    File cacheDirFile = getCacheDir();
		String cache = cacheDirFile.getAbsolutePath();
		// Builds a dot-prefixed folder named after the package under the external storage root.
		String rootPath = SDCardUtil.getExternalStorageRootPath() + "/." + getPackageName();

	    String androidId=Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		String phoneModel = Build.MODEL;
		String mySSAID = getSSAID();

	    Dict.setInt("android_app_info","version_code", versionCode);
	    Dict.setString("android_app_info","version_name", versionName);
	    Dict.setString("android_app_info","packages", packages);
	    Dict.setString("android_app_info","apk_path", apkPath);
	    Dict.setString("android_app_info","lib_path", libPath);
	    Dict.setString("android_app_info","files_path", filesPath);
	    Dict.setString("android_app_info","sd_path", sdPath);
	    Dict.setString("android_app_info","lang", lang);
	    Dict.setString("android_app_info","country", country);
		Dict.setString("android_app_info","uuid", mUUID);
		// These device identity keys are always set to empty strings.
		Dict.setString("android_app_info","device_id", "");
	    Dict.setString("android_app_info","cache", cache);
		Dict.setString("android_app_info","rootPath",rootPath);
		Dict.setString("android_app_info","imsi", "");
		Dict.setString("android_app_info","imei", "");
		Dict.setString("android_app_info","iccid", "");
		Dict.setString("android_app_info","phoneNumber","");
		Dict.setString("android_app_info","androidId",androidId);
		Dict.setString("android_app_info","phoneModel",phoneModel);

		// Runs after every Dict value above has been written.
		clearAllExternalStorageWhenInstall();
		setGodSDKInfoForLua();
	}

	/**
	 * Returns null when rootPath does not exist or cannot be listed, and an empty array when
	 * nothing matches. Matching files in subfolders are listed too.
	 */
	public static JSONArray getAllFiles(String rootPath, String postfix) {
		File root = new File(rootPath);
		if (!root.exists()) {
			return null;
		}
		File[] files = root.listFiles();
		if(files == null){
			return null;
		}
		JSONArray jsonArray = new JSONArray();

		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(postfix)) {
				String name = f.getName();
				String path = f.getAbsolutePath();
				// Removes the last four characters of the file name, so "song.mp3" with postfix
				// ".mp3" gives the name "song".
				String fileName = f.getName().substring(0, name.length() - 4);
				Log.e("LOGCAT", "fileName:" + fileName);
				Log.e("LOGCAT", "filePath:" + path);
				try {
					JSONObject obj = new JSONObject();
					obj.put("name", fileName);
					obj.put("path", path);
					jsonArray.put(obj);
				} catch (Exception e) {

				}
			} else if (f.isDirectory()) {
				// Subfolder matches are appended in the order listFiles returns entries; a
				// subfolder that cannot be listed returns null and adds nothing.
				JSONArray inner = getAllFiles(f.getAbsolutePath(), postfix);
				for (int i = 0; inner != null && i < inner.length(); i++) {
					jsonArray.put(inner.opt(i));
				}
			}
		}
		return jsonArray;
	}

	/**
	 * Puts pay modes, login tags, the quit flag and the channel symbol into the "lanveria_godsdk"
	 * Dict table.
	 */
	private void setGodSDKInfoForLua() {
		setSupportPmodesForLua();
		setSupportLoginTagForLua();
		setOtherInfos();
	}

	/**
	 * 设置Lua可用的支付方式
	 */
	private void setSupportPmodesForLua() {
		Set<String> lstPmodes = GodSDKHelper.getInstance().getSupportingPmodesForLua();
		if (lstPmodes != null) {
			// Pay mode "431" is withheld from Lua whenever GodSDKWechatHelper reports that WeChat
			// payment is unsupported; a copy, so GodSDKIAP keeps it.
			lstPmodes = new HashSet<String>(lstPmodes);
			if(lstPmodes.contains("431") && !GodSDKWechatHelper.isWXAppSupportPayment()){
				lstPmodes.remove("431");
			}
			// Stored as a JSON array string such as ["431"]; HashSet iteration gives no fixed
			// order. When the helper returns null the "pmodes" key is not written.
			JSONArray arrayPmodes = new JSONArray(lstPmodes);
			Dict.setString("lanveria_godsdk", "pmodes", arrayPmodes.toString());
		}
	}

	/**
	 * 设置Lua可用的登录方式
	 */
	private void setSupportLoginTagForLua() {
		// A null set leaves "login_tags" unwritten, and an empty default tag leaves
		// "default_login_tag" unwritten.
		Set<String> loginTags = GodSDKHelper.getInstance().getSupportLoginTagsForLua();
		if (loginTags != null) {
			JSONArray loginArray = new JSONArray(loginTags);
			Dict.setString("lanveria_godsdk", "login_tags", loginArray.toString());
		}
		//默认的登录方式
		String strDefaultLoginTag = GodSDKHelper.getInstance()
				.getDefaultLoginTagsForLua();
		if (!TextUtils.isEmpty(strDefaultLoginTag)) {
			Dict.setString("lanveria_godsdk", "default_login_tag", strDefaultLoginTag);
		}
	}

	/**
	 * 设置退出与渠道等其他信息
	 */
	private void setOtherInfos() {
		int iRequestQuit = 0;
		// Stored as an int: 1 when the SDK requires a quit step, else 0.
		if (GodSDKHelper.getInstance().isQuitRequired()) {
			iRequestQuit = 1;
		}
		Dict.setInt("lanveria_godsdk", "quit", iRequestQuit);

		// Despite the local's name, this holds the channel symbol, written only when non-empty.
		String strDefaultLoginTag = GodSDKHelper.getInstance().
				getChannelSymbol(this);
		if (!TextUtils.isEmpty(strDefaultLoginTag)) {
			Dict.setString("lanveria_godsdk", "channel_symbol", strDefaultLoginTag);
		}

	}
	
	
	public void OnBeforeLuaLoad() {
		super.OnBeforeLuaLoad();
		UploadDumpFile.getInstance().execute(this, "1");

		// A trailing separator is added only to a non-empty path, so callers can append a file
		// name directly; a null or empty value is kept as it is.
		mImagePath = Sys.getString("storage_user_images");
		if (mImagePath != null && mImagePath.length() > 0) {
			mImagePath += File.separator;
		}
		mAudioPath = Sys.getString("storage_user_audio");
		if (mAudioPath != null && mAudioPath.length() > 0) {
			mAudioPath += File.separator;
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    }

	@Override
	protected void resumeAfterGotPermissions() {
		super.resumeAfterGotPermissions();
		// Removes the message that pauseAfterGotPermissions delayed, so returning within five
		// minutes means it never fires.
		if (mHandler != null)
			mHandler.removeMessages(HANDLER_BACKGROUND_REMAIN);
		if (mNetworkType != null)
			mNetworkType.onResume();
		if (mGLView != null)
			mGLView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("config", "newConfig.smallestScreenWidthDp:" + newConfig.smallestScreenWidthDp + ",mSmallestScreenWidthDp:" + mSmallestScreenWidthDp);
		// The pixel sizes from CreateApp are kept, so a change in the smallest width (for example
		// 360 to 600 dp) ends the process instead of re-laying out.
		if (newConfig.smallestScreenWidthDp != mSmallestScreenWidthDp) {
			terminateProcess();
		}
	}

	@Override
	protected void pauseAfterGotPermissions() {
		super.pauseAfterGotPermissions();
		// Posts HANDLER_BACKGROUND_REMAIN to fire after BACKGROUND_MAX_MS unless
		// resumeAfterGotPermissions removes it first.
		if (mHandler != null)
			mHandler.sendEmptyMessageDelayed(HANDLER_BACKGROUND_REMAIN, BACKGROUND_MAX_MS);
		if (mNetworkType != null)
			mNetworkType.onPause();
		if (mGLView != null)
			mGLView.onPause();
	}

	
    /**
     * Watches connectivity broadcasts while the activity is in the foreground and copies the
     * network details into the "network_info" Dict table on the Lua thread.
     */
    public static class NetworkType {
        private BroadcastReceiver receiver = null;
        private volatile boolean isRegistered;
    	public NetworkType(Context context) {
    		receiver = new BroadcastReceiver() {
                @Override  
                public void onReceive(final Context context, Intent intent) {
                	// Fields are read on the broadcast thread and only the strings are passed to
                	// the Lua-thread runnable.
                	NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO); 
                	final String typeName = info.getTypeName();
                	final String subTypeName = info.getSubtypeName();
                	final String extraInfo = info.getExtraInfo();
                	mActivity.runOnLuaThread(new Runnable() {
						
						@Override
						public void run() {
							String trimTypeName = typeName;
							// Null or empty values become "0", so Lua always receives a non-empty
							// string for each key.
							if (trimTypeName==null || trimTypeName.length()==0) {
								trimTypeName = "0";
							}
							String trimSubTypeName = subTypeName;
							if (trimSubTypeName==null || trimSubTypeName.length()==0) {
								trimSubTypeName = "0";
							}
							String trimExtraInfo = extraInfo;
							if (trimExtraInfo==null || trimExtraInfo.length()==0) {
								trimExtraInfo = "0";
							}
							Dict.setString("network_info", "type_name", trimTypeName);
							Dict.setString("network_info", "type_sub_name", trimSubTypeName);
							Dict.setString("network_info", "extra_info", trimExtraInfo);
						}
					});
                }  
            }; 
    	}
    	
    	/**
    	 * Registers again on each resume; pairs with onPause, which unregisters.
    	 */
    	public void onResume() {
            if(receiver != null){
            	IntentFilter intentFilter = new IntentFilter();
            	intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            	mActivity.registerReceiver(receiver, intentFilter);
            	isRegistered = true;
            }
    	}  	
    	
    	public void onPause() {
    		// The flag prevents unregistering a receiver that is not registered, which Android
    		// rejects with an exception.
    		if(receiver != null && isRegistered){
    			mActivity.unregisterReceiver(receiver); 
    			isRegistered = false;
    		}
    	}
    }
	
	protected void showDialog(String title, String mesg) {
		new AlertDialog.Builder(this).setTitle(title)
		.setMessage(mesg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			// The empty listener only lets the button dismiss the dialog.
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	public static class DialogMessage {
		public String title;
		public String message;

		public DialogMessage(String title, String mesg) {
			this.message = mesg;
			this.title = title;
		}
	}

	/**
	 * Handles messages on the looper of the thread that built it in CreateApp; after the switch,
	 * each message is also passed to Handler.handleMessage.
	 */
	public static class AppHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_SHOW_DIALOG:
				mActivity.showDialog(((DialogMessage) msg.obj).title, ((DialogMessage) msg.obj).message);
				break;
			case HANDLER_OPENGL_NOT_SUPPORT: {
				// Shows a warning whose button ends the whole process through terminateProcess.
				new AlertDialog.Builder(mActivity)
				.setTitle("message")
				.setMessage("device not support!")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GameActivity.terminateProcess();
					}
				}).create().show();
			}
				break;
			case HANDLER_HTTPGET_UPDATE_TIMEOUT: {
				// Timeout handling for update downloads is delegated to AppHttpGet.
				AppHttpGet.HandleTimeout(msg);
			}
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}

	public String getImagePath() {
		return mImagePath;
	}

	public String getAudioPath() {
		return mAudioPath;
	}

	public static Handler getHandler() {
		return mHandler;
	}
	

	///////////////////////////////////////// java call lua //////////////////////////////
	public static int call_lua(String sFunc) {
		return Sys.callLua(sFunc);
	}

	public static void showMessageBox(String title, String mesg) {
		// Only the exact title "FATAL" opens a dialog; other titles are ignored. The message is
		// queued to AppHandler rather than shown directly.
		if (0 == title.compareTo("FATAL")) {
			Message msg = new Message();
			msg.what = GameActivity.HANDLER_SHOW_DIALOG;
			msg.obj = new GameActivity.DialogMessage(title, mesg);
			GameActivity.mHandler.sendMessage(msg);
		}
	}

	public static void preloadBackgroundMusic(String pszFilePath) {
		AppSound.preloadMusic(pszFilePath);
	}
	
	public static void playBackgroundMusic(String pszFilePath, boolean isLoop) {
		AppSound.playMusic(pszFilePath, isLoop);
	}
	
	public static void stopBackgroundMusic() {
		AppSound.stopMusic(false);
	}
	
	public static void pauseBackgroundMusic() {
		AppSound.pauseMusic();
	}
	
	public static void resumeBackgroundMusic() {
		AppSound.resumeMusic();
	}
	
	public static void rewindBackgroundMusic() {
		AppSound.rewindMusic();
	}
	
	public static boolean isBackgroundMusicPlaying() {
		return AppSound.isMusicPlaying();
	}
	
	public static float getBackgroundMusicVolume() {
		return AppSound.getMusicVolume();
	}

	public static void setBackgroundMusicVolume(float volume) {
		AppSound.setMusicVolume(volume);
	}
	
	/**
	 * Returns the id that stopEffect, pauseEffect and resumeEffect expect.
	 */
	public static int playEffect(String pszFilePath, boolean isLoop) {
		return AppSound.playEffect(pszFilePath,isLoop);
	}
	
	public static void stopEffect(int nSoundId) {
		AppSound.stopEffect(nSoundId);
	}
	
	public static void pauseEffect(int nSoundId) {
		AppSound.pauseEffect(nSoundId);
	}
	
	public static void resumeEffect(int nSoundId) {
		AppSound.resumeEffect(nSoundId);
	}
	
	public static float getEffectsVolume() {
		return AppSound.getEffectVolume();
	}

	public static void setEffectsVolume(float volume) {
		AppSound.setEffectVolume(volume);
	}
	
	public static void preloadEffect(String pszFilePath) {
		AppSound.preloadEffect(pszFilePath);
	}
	
	public static void unloadEffect(String pszFilePath) {
		AppSound.unloadEffect(pszFilePath);
	}

	public static void stopAllEffects() {
		AppSound.stopAllEffect();
	}

	public static void pauseAllEffects() {
		AppSound.pauseAllEffects();
	}

	public static void resumeAllEffects() {
		AppSound.resumeAllEffects();
	}

	public static void end() {
		AppSound.end();
	}

	/**
	 * Order matters: the base-class hook runs and the activity finishes before audio is released
	 * and the process is killed; with no activity, only the audio and kill steps run.
	 */
	public static void terminateProcess() {
		if(mActivity!=null){
			mActivity.onBeforeKillProcess();
			mActivity.finish();
		}
		AppSound.end();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
