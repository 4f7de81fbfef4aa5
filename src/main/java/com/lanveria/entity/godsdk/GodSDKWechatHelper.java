/*
 * Bridges game-script requests to WeChat through the GodSDK wrapper and Android's package manager:
 * capability checks, launching the app, and sharing text, images and web pages. Each share method
 * reads a JSON parameter string that HandlerManager holds under the method's own name, builds a
 * share payload, and posts it to the game handler. The payload's type is 1 for text, 2 for an
 * image and 3 for a web page, and circleOfFriends carries the caller's choice. The share call runs
 * later on the handler's thread, so a share method returns before anything is sent.
 */
package com.lanveria.entity.godsdk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.GodSDKIAP;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.ScreenShotUtil;
import com.lanveria.widget.LanveriaToast;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GodSDKWechatHelper {
	
	/**
	 * Mode key passed to GodSDKIAP.callSpecialMethod for every WeChat query made through the
	 * payment side of the SDK.
	 */
	public static final String PMODE = "431";
	
	/**
	 * Asks the core SDK's Wechat module, not the package list. Any exception, including a null
	 * result failing to unbox to Boolean, leaves the answer false.
	 */
	public static boolean isSupportWeixin() {
		boolean installed = false;
		try {
			installed = (Boolean) GodSDK.getInstance().callSpecialMethod(
					"com.lanveria.godsdk.core.Wechat", "isWXAppInstalled",
					null, null);
		} catch (Exception e) {
		}
		return installed;
	}

	/**
	 * Same default-false pattern as isSupportWeixin, but it goes through GodSDKIAP with PMODE, so
	 * it depends on that payment mode being set up.
	 */
	public static boolean isWXAppSupportPayment() {
		boolean temp = false;
		try {
			temp = (Boolean) GodSDKIAP.getInstance().callSpecialMethod(PMODE,
					"isWXAppSupportPayment", null, null);
		} catch (Exception e) {
		}
		return temp;
	}

	// 判断微信是否支持支付
	public static void isWXAppSupportPaymentForLua() {
		// On any failure no event is sent at all, so the script side gets no reply, unlike the
		// circle check below, which always replies.
		try {
			boolean temp = (Boolean) GodSDKIAP.getInstance()
					.callSpecialMethod(PMODE, "isWXAppSupportPayment", null,
							null);

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("flag", temp ? 1 : 0);

			// The result goes back as an event named after this method, with flag 1 or 0 instead
			// of a JSON boolean.
			HandlerManager.getHandlerManager().luaCallEvent("isWXAppSupportPaymentForLua",
					new JsonUtil(map).toString());
		} catch (Exception e) {
		}
	}

	// 判断微信是否支持分享到朋友圈
	public static boolean isSupportSendToFriendsCirCle() {
		boolean temp = false;
		try {
			// Returns false whenever the SDK call throws or returns null.
			temp = (Boolean) GodSDKIAP.getInstance().callSpecialMethod(
					PMODE, "isSupportSendToFriendsCircle", null, null);
		} catch (Exception e) {
		}
		return temp;
	}

	// 判断微信是否支持分享到朋友圈
	public static void isSupportSendToFriendsCirCleForLua() {
		boolean temp = false;
		try {
			temp = (Boolean) GodSDKIAP.getInstance().callSpecialMethod(
					PMODE, "isSupportSendToFriendsCircle", null, null);
		} catch (Exception e) {
		}
		// Reached even when the SDK call failed, so the script always receives an event, with flag
		// 0 on failure.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("flag", temp ? 1 : 0);
		HandlerManager.getHandlerManager().luaCallEvent("weixinCheckSupportSendToFriendsCirCleForLua",
				new JsonUtil(map).toString());
	}

	// 打开或启动微信
	public static void openWeiXin() {
		try {
			// Every installed package is only logged here; the list does not affect which activity
			// is started.
			PackageManager packageManager = Game.mActivity.getPackageManager();
			List<PackageInfo> packages = packageManager
					.getInstalledPackages(0);
			for (PackageInfo info : packages) {
				Log.v("package = ", info.packageName);
			}
			// getPackageInfo throws NameNotFoundException when com.tencent.mm is absent, and the
			// catch below turns that into the "not installed" result.
			PackageInfo wechatInfo = packageManager
					.getPackageInfo("com.tencent.mm",
							0);
			
			Intent intent = new Intent("android.intent.action.MAIN", null);
			intent.setPackage(wechatInfo.packageName);

			List<ResolveInfo> resolveInfos =  packageManager.queryIntentActivities(intent, 0);
			Iterator<ResolveInfo> iterator = resolveInfos.iterator();
			
			// next() on an empty list throws NoSuchElementException rather than returning null, so
			// the failure path for "no launchable activity" is the catch, not the else branch.
			ResolveInfo resolveInfo = iterator.next();
			if (resolveInfo != null) {
				String packageName = resolveInfo.activityInfo.packageName;
				String className = resolveInfo.activityInfo.name;
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ComponentName cn = new ComponentName(packageName, className);
				launchIntent.setComponent(cn);
				// The first MAIN activity of the package is started in a new task through the
				// wrapper below. A successful launch reports nothing from this method.
				safedkStartActivityForResult(Game.mActivity, launchIntent, HandlerManager.AR_OPEN_WEIXIN_REQUEST_CODE);
			} else {
				onOpenWeiXinResult(false);
			}
		} catch (Exception e) {
			onOpenWeiXinResult(false);
		}
	}

	// 打开或启动微信结果
	public static void onOpenWeiXinResult(boolean result) {
		// The toast appears only on failure. The handler message is sent in both cases.
		if (!result) {
			LanveriaToast.getInstance().show(Game.mActivity, "你还未安装微信", Toast.LENGTH_SHORT);
		}
		Message msg = Message.obtain();
		msg.what = HandlerManager.HANDER_OPEN_SHARE_APP_RESULT;
		Bundle b = new Bundle();
		b.putString("openShareChannel", "weixin");
		if (result) {
			b.putInt("resultCode", 1);
		} else {
			b.putInt("resultCode", 0);
		}
		msg.setData(b);
		// handleMessage is called directly rather than sent through the queue, so message 1210 is
		// processed synchronously on the calling thread.
		Game.getGameHandler().handleMessage(msg);
	}
	
	/**
	 * 发送文字到微信
	 * text String类型 分享到微信的文字
	 * isSendToFriendsCircle bool类型 是否分享到朋友圈  如果isSendToFriendsCircle false 为分享到好友
	 * */
	public static void weixinSendText(){
		try {
			// text and isSendToFriendsCircle are required: a missing key throws JSONException, and
			// the empty catch drops the whole share silently.
			JSONObject json = new JSONObject(HandlerManager.getHandlerManager().getParam("weixinSendText"));
			// 发送内容
			String text = json.getString("text");
			boolean isSendToFriendsCircle = json.getBoolean("isSendToFriendsCircle");
			// 用于分享api接口的JSON数据
			JSONObject jsonObj = new JSONObject();
			
			// Type 1 marks a plain-text share.
			jsonObj.put("type", 1);
			jsonObj.put("text", text);
			jsonObj.put("openId", "");
			jsonObj.put("circleOfFriends", isSendToFriendsCircle);
			
			final String jsonStr = jsonObj.toString();
			
			// jsonStr is final so the Runnable can capture it. The share runs whenever the game
			// handler's looper reaches it.
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr, "weixin");
				}
			});
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * 截取当前屏幕的截图发送到微信
	 * x  			int类型 截取屏幕的x坐标
	 * y 			int类型 截取屏幕的y坐标
	 * width 		int类型 截取屏幕的宽度
	 * height 		int类型 截取屏幕的高度
	 * isSendToFriendsCircle    bool类型 是否分享到朋友圈  如果isSendToFriendsCircle false 为分享到好友
	 * */
	public static void weixinTakeScreenShotAndSendImage() {
		try {
			// Only isSendToFriendsCircle is required here. The four geometry values fall back to 0
			// through optInt.
			JSONObject json = new JSONObject(HandlerManager.getHandlerManager().getParam("weixinTakeScreenShotAndSendImage"));
			
			boolean isSendToFriendsCircle = json.getBoolean("isSendToFriendsCircle");
			
			int x = json.optInt("x");
			int y = json.optInt("y");
			int width = json.optInt("width");
			int height = json.optInt("height");
			
			// If either dimension is missing or not positive, both are replaced by the activity's
			// full size, while x and y are kept. For example, width 0 and height 300 become mWidth
			// by mHeight.
			if(width <= 0 || height <= 0){
				width = Game.mActivity.mWidth;
				height = Game.mActivity.mHeight;
			}
			
			// 获取截屏
			Bitmap shoot = ScreenShotUtil.compress(ScreenShotUtil.saveGLPixels(x, y, width, height, Config.ARGB_8888), 1280, 720);
			// 将Bitmap转成文件
			File file = ScreenShotUtil.saveBitmapAsFile(shoot, "weixinTakeScreenShotAndSendImage.png");
			
			// 用于分享api接口的JSON数据
			JSONObject jsonObj = new JSONObject();
			
			// Type 2 shares an image by local path. Here that path is the screenshot file, which
			// uses a fixed name, so every call targets the same file name.
			jsonObj.put("type", 2);
			jsonObj.put("imgUrl", file.getAbsolutePath());
			jsonObj.put("openId", "");
			jsonObj.put("circleOfFriends", isSendToFriendsCircle);
			
			final String jsonStr = jsonObj.toString();
			
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr,"weixin");
				}
			});
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * 发送图片到微信
	 * imagePath String类型 图片的本地绝对路径
	 * isSendToFriendsCircle bool类型 是否分享到朋友圈  如果isSendToFriendsCircle false 为分享到好友
	 * */
	public static void weixinSendImage() {
		try {
			// Only JSONException is caught here, so other runtime exceptions reach the caller,
			// unlike the screenshot methods.
			JSONObject json = new JSONObject(HandlerManager.getHandlerManager().getParam("weixinSendImage"));
			
			String imagePath = json.getString("imagePath");
			boolean isSendToFriendsCircle = json.getBoolean("isSendToFriendsCircle");
			
			// 用于分享api接口的JSON数据
			JSONObject jsonObj = new JSONObject();
			
			// The caller's imagePath goes into the payload as given; this method never checks that
			// the file exists.
			jsonObj.put("type", 2);
			jsonObj.put("imgUrl", imagePath);
			jsonObj.put("openId", "");
			jsonObj.put("circleOfFriends", isSendToFriendsCircle);

			final String jsonStr = jsonObj.toString();
			
			Game.getGameHandler().post(new Runnable() {
				
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr,"weixin");
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 发送合成后的图片到微信
     * imageBgPath String类型 底图本地绝对路径
     * tilesets JSONArray类型  如 [{imagePath:贴图,x:144,y:22},{imagePath:贴图,x:344,y:82}]
     * 				x int类型   贴图的x坐标 
     * 				y int类型   贴图的y坐标 
     * 				width int类型   贴图的宽度 
     * 				height int类型   贴图的高度 
     * 				imagePath     String类型   贴图本地绝对路径
     * isSendToFriendsCircle bool类型 是否分享到朋友圈  如果isSendToFriendsCircle false 为分享到好友
     * */
	public static void weixinMergeAndSendImage(){
		try {
			// All three keys are required: the background path, the tile array and the circle
			// flag.
			JSONObject json = new JSONObject(HandlerManager.getHandlerManager().getParam("weixinMergeAndSendImage"));
			
			String imageBgPath = json.getString("imageBgPath");
			// 转换成JSONArray
			JSONArray tilesets = json.getJSONArray("tilesets");
			boolean isSendToFriendsCircle = json.getBoolean("isSendToFriendsCircle");
			
			// 拿到背景图
			Bitmap bitmap = BitmapFactory.decodeFile(imageBgPath);
			// 创建新画布 用于绘图
			Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Config.ARGB_8888);
			// The canvas draws into a new ARGB_8888 bitmap the same size as the background, so
			// tile transparency is kept. Tile coordinates are pixels of the background, and
			// anything drawn past its edges is clipped.
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bitmap, 0, 0, null);
			
			// 遍历JSONArray 元素为贴图
			for (int i = 0; i < tilesets.length(); i++) {
				// Tiles are drawn in array order, so a later tile covers an earlier one where they
				// overlap. x, y and imagePath are required for each tile.
				JSONObject tilesetsChild = tilesets.getJSONObject(i);
				
				int x = tilesetsChild.getInt("x");
				int y = tilesetsChild.getInt("y");
				
				int width = tilesetsChild.optInt("width");
				int height = tilesetsChild.optInt("height");
				
				// 拿到贴图
				Bitmap childBmp = BitmapFactory.decodeFile(tilesetsChild.getString("imagePath"));
				// A tile is scaled through ScreenShotUtil.compress only when both width and height
				// are positive. For example, {x:144,y:22} with no size is drawn at its natural
				// size with its corner at (144,22).
				if(width > 0 && height > 0){
					// 按照传递的宽高进行压缩
					canvas.drawBitmap(ScreenShotUtil.compress(childBmp,width,height), x, y, null);
				}else{
					// 绘制贴图到背景图
					canvas.drawBitmap(childBmp, x, y, null);
				}
			}
			canvas.save();
			canvas.restore();
			
			// The merged image is written under a fixed file name before the payload refers to it.
			File file = ScreenShotUtil.saveBitmapAsFile(result, "weixinMergeAndSendImage.png");
			
			// 用于分享api接口的JSON数据
			JSONObject jsonObj = new JSONObject();
			
			jsonObj.put("type", 2);
			// A File object, not a String, goes in here. org.json serializes it through toString,
			// which gives its absolute path.
			jsonObj.put("imgUrl", file.getAbsoluteFile());
			jsonObj.put("openId", "");
			jsonObj.put("circleOfFriends", isSendToFriendsCircle);
			
			final String jsonStr = jsonObj.toString();
			
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr,"weixin");
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 发送网页到微信
	 * url String类型    网页地址
	 * title  String类型  标题
	 * desc String类型  描述
	 * headPath String类型  LOGO图标地址
	 * isSendToFriendsCircle bool类型 是否分享到朋友圈  如果isSendToFriendsCircle false 为分享到好友
	 * */
	public static void weixinSendWebPage(){
		try {
			// All five keys are required. headPath becomes the payload's image and is passed on
			// unchanged.
			JSONObject json = new JSONObject(HandlerManager.getHandlerManager().getParam("weixinSendWebPage"));
			
			String url = json.getString("url");
			String title = json.getString("title");
			String desc = json.getString("desc");
			String headPath = json.getString("headPath");
			boolean isSendToFriendsCircle = json.getBoolean("isSendToFriendsCircle");
			
			// 用于分享api接口的JSON数据
			JSONObject jsonObj = new JSONObject();
			
			// Type 3 shares a web page, with a title, a description and a thumbnail taken from
			// imgUrl.
			jsonObj.put("type", 3);
			jsonObj.put("webUrl", url);
			jsonObj.put("title", title);
			jsonObj.put("desc", desc);
			jsonObj.put("imgUrl", headPath);
			jsonObj.put("openId", "");
			jsonObj.put("circleOfFriends", isSendToFriendsCircle);
			
			final String jsonStr = jsonObj.toString();
			
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr,"weixin");
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 截取当前页面的截图发送到微信
	 * x  			int类型 截取屏幕的x坐标
	 * y 			int类型 截取屏幕的y坐标
	 * width 		int类型 截取屏幕的宽度
	 * height 		int类型 截取屏幕的高度
	 * url String类型   网页地址
	 * title  String类型   标题
	 * desc String类型     描述
	 * isSendToFriendsCircle bool类型 是否分享到朋友圈  如果isSendToFriendsCircle false 为分享到好友
	 * */
	public static void weixinTakeScreenShotAndSendWebPage(){
		 try {
			 // Same parameter rules as weixinSendWebPage, except that the thumbnail comes from a
			 // screen capture instead of headPath.
			 JSONObject json = new JSONObject(HandlerManager.getHandlerManager().getParam("weixinTakeScreenShotAndSendWebPage"));
			 
			 String url = json.getString("url");
			 String title = json.getString("title");
			 String desc = json.getString("desc");
			 
			 boolean isSendToFriendsCircle = json.getBoolean("isSendToFriendsCircle");
			 
			 int x = json.optInt("x");
			 int y = json.optInt("y");
			 int width = json.optInt("width");
			 int height = json.optInt("height");
			 
			 // Same fallback as the image screenshot: a non-positive width or height means the
			 // full activity size at the given x and y.
			 if(width <= 0 || height <= 0){
				 width = Game.mActivity.mWidth;
				 height = Game.mActivity.mHeight;
			 }
			 
			 // 获取截屏
			 Bitmap shoot = ScreenShotUtil.saveGLPixels(x, y, width, height, Config.RGB_565);
			 // 将Bitmap转成文件
			 File file = ScreenShotUtil.saveBitmapAsFile(shoot, "weixinTakeScreenShotAndSendWebPage.png");
			 
			// 用于分享api接口的JSON数据
			JSONObject jsonObj = new JSONObject();
			
			jsonObj.put("type", 3);
			jsonObj.put("webUrl", url);
			jsonObj.put("title", title);
			jsonObj.put("desc", desc);
			// The File is stored directly and serializes to its absolute path, as in
			// weixinMergeAndSendImage.
			jsonObj.put("imgUrl", file.getAbsoluteFile());
			jsonObj.put("openId", "");
			jsonObj.put("circleOfFriends", isSendToFriendsCircle);
			
			final String jsonStr = jsonObj.toString();
			
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr,"weixin");
				}
			});
		} catch (Exception e) {
		}
	}

	// 判断微信是否存在
	public static boolean isWechatInstalled() {
		// Scans the whole installed-package list for com.tencent.mm instead of asking the SDK, so
		// it can disagree with isSupportWeixin. This method has no try/catch.
		PackageManager packageManager = Game.mActivity.getPackageManager();
		List<PackageInfo> list = packageManager.getInstalledPackages(0);
		if(list != null) {
			for(int i = 0; i < list.size(); i++) {
				PackageInfo info = list.get(i);
				if(info.packageName.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Logs the call, then forwards it to startActivityForResult with the given request code.
	 */
	public static void safedkStartActivityForResult(GameActivity gameActivity, Intent intent, int requestCode){
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/enginethailandqp/main/GameActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		// A null intent is dropped silently: nothing is started, and nothing is reported.
		if(intent == null)return;

		gameActivity.startActivityForResult(intent, requestCode);
	}
}
