/*
 * Routes share requests to GodSDKShare and reports outcomes back to the game. A lazily created
 * singleton registers a ShareListener when it is built. Error, cancel and complete callbacks all
 * funnel into one result message sent to the game handler. Before delegating, share checks that QQ
 * or WeChat is installed for those channels. When one is missing it shows a toast and reports
 * failure without calling the SDK. Separate helpers open the QQ app and build QQ share JSON.
 */
package com.lanveria.entity.godsdk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.godsdk.core.GodSDKShare;
import com.lanveria.widget.LanveriaToast;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GodSDKShareHelper {
	 private static String TAG = "GodSDKShareHelper";
	/**
	 * Set once by initInstance; construction also installs the SDK share listener.
	 */
	private static GodSDKShareHelper instance;
	
	/**
	 * The unsynchronized null check avoids locking on later calls. initInstance re-checks under
	 * the class lock, so racing first calls still create one instance.
	 */
	public static GodSDKShareHelper getInstance() {
		if ( null==instance ) {
			initInstance();
		}
		return instance;
	}	

	private static synchronized void initInstance() {
		if (null == instance) {
			instance = new GodSDKShareHelper();
		}
	}
	
	/**
	 * Obtaining the instance is what wires SDK share results to onGetShareResult, so share results
	 * are only forwarded after getInstance has run.
	 */
	private GodSDKShareHelper() {
		initListeners();
	}
	
	private void initListeners(){
		 GodSDKShare.getInstance().setShareListener(new ShareListener() {
				
				@Override
				public void onError(CallbackStatus status, String shareChannel, int code) {
					// Errors and cancellations are both reported as failure; the integer code from
					// the SDK is not forwarded.
					onGetShareResult(false,shareChannel,status);
				}
				
				@Override
				public void onComplete(CallbackStatus status, String shareChannel, int code) {
					onGetShareResult(true,shareChannel,status);
					
				}
				
				@Override
				public void onCancel(CallbackStatus status, String shareChannel, int code) {
					onGetShareResult(false,shareChannel,status);
				}
			});
	}
	
	/**
	 * Packs the outcome into a HANDLER_SHARE_RESULT message: isSuccess as 1 or 0, plus the channel
	 * name.
	 */
	private void onGetShareResult(boolean isSuccess,String shareChannel,CallbackStatus status) {
		Log.v(TAG,"onGetShareResultisSuccess = " + isSuccess + " adsChannel = " + shareChannel);
		Message msg=Message.obtain();
		msg.what = HandlerManager.HANDLER_SHARE_RESULT;
		Bundle data=new Bundle();
		data.putInt("isSuccess",(isSuccess ? 1 : 0));
		data.putString("shareChannel",shareChannel);
		msg.setData(data);
		Log.v(TAG, "onGetShareResult");
		// handleMessage is called directly, not sent, so the game handles the result synchronously
		// on the current thread.
		Game.getGameHandler().handleMessage(msg);
	}
	
	// 打开QQ，未安装时回调失败
	public void openQQ(){
		try {
			PackageManager pm = Game.mActivity.getPackageManager();  
	        // Lists every installed package to the log before looking up QQ.
	        List<PackageInfo> infos = pm.getInstalledPackages(0);    
	        for (PackageInfo packageInfo : infos) {  
	            Log.v("package = ", packageInfo.packageName);  
	        }
			// getPackageInfo throws NameNotFoundException when QQ is absent; the catch reports it
			// as a failed open.
			PackageInfo qqInfo =  pm.getPackageInfo("com.tencent.mobileqq", 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.setPackage(qqInfo.packageName);
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(resolveIntent, 0);
			Iterator<ResolveInfo> iterator = resolveInfos.iterator();
			ResolveInfo resolveInfo = null;
			// Only the first activity matching ACTION_MAIN in the QQ package is launched.
			if(iterator.hasNext()){
				resolveInfo = iterator.next();
			}
			if ( resolveInfo != null ){
				String packageName = resolveInfo.activityInfo.packageName;  
				String className = resolveInfo.activityInfo.name; 
				Intent intent = new Intent(Intent.ACTION_MAIN);  
				intent.setComponent(new ComponentName(packageName, className));  
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				// Started with AR_OPEN_QQ_REQUEST_CODE so the activity's result callback can tell
				// this launch apart.
				safedkStartActivityForResult(Game.mActivity, intent, HandlerManager.AR_OPEN_QQ_REQUEST_CODE);
			} else {
				onOpenQQResult(false);
			}
		} catch(Exception e){
			onOpenQQResult(false);
		}
	}
	
	/**
	 * Shows a "not installed" toast only on failure, but always sends HANDER_OPEN_SHARE_APP_RESULT
	 * with channel "qq" and resultCode 1 or 0.
	 */
	public void onOpenQQResult(boolean isSuccess){
		if(!isSuccess){
			LanveriaToast.getInstance().show(Game.mActivity, "你还未安装QQ", Toast.LENGTH_SHORT);
		}
		final  Message msg=Message.obtain();
		msg.what=HandlerManager.HANDER_OPEN_SHARE_APP_RESULT;
		Bundle data=new Bundle();
		data.putString("openShareChannel","qq");
		data.putInt("resultCode",(isSuccess ? 1 : 0));
		msg.setData(data);
		Game.getGameHandler().handleMessage(msg);
	}
	
	// 判断是否安装QQ
	public boolean isSupportQQ(){
		boolean isSupport = false;
		try {
			Map params = new HashMap();
			params.put("Activity", Game.mActivity);
			// The special method returns an Object; a null or non-Boolean result throws during the
			// cast or unboxing and is treated as unsupported.
			isSupport = (Boolean)GodSDKShare.getInstance().callSpecialMethod("qq","isSupportQQ", params,null);
		}catch (Exception e) {
			isSupport = false;
		}
		return isSupport;
	}	
	
	
	/*****************************************************************
	 * fun: 腾讯qq的分享
	 * @param shareType
	 * @param title
	 */
	public static int QQ_SHARE_TYPE_IAMGE_AND_URL = 1;
	public static int QQ_SHARE_TYPE_ONLY_IAMGE = 2;
	public static int QQ_SHARE_TYPE_MUSIC = 3;
	public static int QQ_SHARE_TYPE_APP = 4;
    /**
     * The first parameter is stored under the key "type" and the second under "shareType"; the QQ
     * share JSON is then sent through share, which checks that QQ is installed first.
     */
    public void qqShare(int shareType,int type,String title,String Summary,String imageUrl,String appName,int extarFlag,String targetUrl,String audioUrl){
    	JSONObject jsObject = new JSONObject();
    	try {
			jsObject.put("type",shareType);
			jsObject.put("shareType",type);
			jsObject.put("title",title);
			jsObject.put("summary",Summary);
			jsObject.put("imageUrl",imageUrl);
			jsObject.put("appName",appName);
			jsObject.put("extarFlag",extarFlag);		
			jsObject.put("targetUrl",targetUrl);
			jsObject.put("audioUrl",audioUrl);
			
			
			Log.v(TAG,"qqShare " + jsObject.toString());
			share(jsObject.toString(),"qq");
		} catch (JSONException e) {
			Log.v(TAG,"qqShare failed");
			e.printStackTrace();
		}
	
    	
    }
    
	/*
	 * fun:腾讯分享网页链接
	 */
    public void qqShareWebPage(String info) {
    	 try {
             JSONObject json = new JSONObject(info);
             // isSendToFriendsCircle true gives 2, false gives 1. A missing key throws, and the
             // exception is swallowed, so nothing is shared.
             int shareType =  json.getBoolean("isSendToFriendsCircle") ? 2 :  1 ; 
             int type = QQ_SHARE_TYPE_IAMGE_AND_URL ;
             String title = json.getString("title");
             String summary = json.getString("desc");
             String imageUrl = json.getString("imageUrl");
             String targetUrl = json.getString("targetUrl");
             PackageManager packageManager = Game.mActivity.getPackageManager();
             // The app's display label is sent as appName.
             String appName =packageManager.getPackageInfo(Game.mActivity.getPackageName(),0).applicationInfo.loadLabel(packageManager).toString();
             qqShare(shareType,type,title,summary,imageUrl,appName,0,targetUrl,"");
    	 }catch (Exception e) {
		}

    }
    
    
	/*
	 * fun: 分享接口，渠道如 "qq"、"weixin"、"facebook"
	 */
    public void share(String jsonShareInfo,String channel){
    	//未安装QQ时直接回调分享失败
    	if("qq".equals(channel)){
    		// A missing QQ is reported as failure with a null status, and the SDK is never called.
    		if(!GodSDKShareHelper.getInstance().isSupportQQ()){
    			LanveriaToast.getInstance().show(Game.mActivity, "你还未安装QQ", Toast.LENGTH_SHORT);
    			onGetShareResult(false,channel,null);
    			return;
    		}
    	}
    	
    	// The WeChat check reports failure before showing its toast, the reverse of the QQ branch.
    	if("weixin".equals(channel)){
    		if(!GodSDKWechatHelper.isSupportWeixin()){
    			onGetShareResult(false,channel,null);
    			LanveriaToast.getInstance().show(Game.mActivity, "你还未安装微信", Toast.LENGTH_SHORT);
    			return;
    		}
    	}
    
    	// Other channels, such as "facebook", pass straight through without an install check.
    	GodSDKShare.getInstance().share(Game.mActivity, jsonShareInfo, channel);
    }

    /**
     * Logs a fixed SafeDK marker, then starts the activity for a result. A null intent returns
     * quietly without starting anything.
     */
    public static void safedkStartActivityForResult(GameActivity activity, Intent intent, int requestCode) {
    	Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/enginethailandqp/main/GameActivity;->startActivityForResult(Landroid/content/Intent;I)V");
    	if (intent == null) {
    		return;
    	}
    	activity.startActivityForResult(intent, requestCode);
    }
}
