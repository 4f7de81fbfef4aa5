/*
 * Facebook share entry points driven by the game. Each static method reads a JSON parameter string
 * from HandlerManager, stored under the method's own name. It may capture the GL screen, load
 * files or compose images, writing the result to a PNG through ScreenShotUtil. It then builds a
 * share-option JSON with shareType 1 for an image or 0 for a web page. The final call to
 * GodSDKShareHelper.share with channel "facebook" is posted to the game handler. Any failed step,
 * such as a missing required key or a decode error, is caught and nothing is shared.
 */
package com.lanveria.entity.godsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.util.ScreenShotUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  facebook sdk 中的分享支持 
 */

public class GodSDKFacebookHelper {
	
	/**
	 * Captures a region of the GL surface, scales it to 1280x720 and shares it as a Facebook
	 * image.
	 */
	public static void fbTakeScreenShotAndSendImage() {
		try {
			JSONObject params = new JSONObject(HandlerManager.getHandlerManager().getParam("fbTakeScreenShotAndSendImage"));
			
			// optInt yields 0 for absent keys, so a missing origin captures from (0, 0).
			int from_x = params.optInt("x");
			int from_y = params.optInt("y");
			
			int width = params.optInt("width");
			int height = params.optInt("height");
			
			// If either side is non-positive, both are replaced by the activity size. For example,
			// width 0 and height 500 captures the full screen, not a 0x500 strip.
			if ( width <= 0 || height <= 0 ) {
				width = Game.mActivity.mWidth;
				height = Game.mActivity.mHeight;
			}
			
			/* 图片压缩至1280 x 720 */
			Bitmap originBitmap = ScreenShotUtil.saveGLPixels(from_x, from_y, width, height, Bitmap.Config.ARGB_8888);
			Bitmap compressBitmap = ScreenShotUtil.compress(originBitmap, 1280, 720);
			
			File file = ScreenShotUtil.saveBitmapAsFile(compressBitmap, "weixinTakeScreenShotAndSendImage.png");
			
			JSONObject shareOption = new JSONObject();
			shareOption.put("shareType", 1);
			shareOption.put("imgUrl", file.getAbsolutePath());
			final String jsonStr = shareOption.toString();
			
			// The share call is posted rather than made here, so it runs later on the game
			// handler's thread; jsonStr must be final to be captured by the anonymous Runnable.
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr,"facebook");
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shares an existing image file unchanged; only imagePath is read from the parameters.
	 */
	public static void fbSendImage() {
		try {
			JSONObject params = new JSONObject(HandlerManager.getHandlerManager().getParam("fbSendImage"));
			
			// getString throws JSONException when imagePath is absent; the catch below then only
			// prints the trace.
			String imagePath = params.getString("imagePath");
			
			JSONObject shareOption = new JSONObject();
			shareOption.put("shareType", 1);
			shareOption.put("imgUrl", imagePath);
			
			final String jsonStr = shareOption.toString();
			Log.d("fbSendImage>>>>>", jsonStr);
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr,"facebook");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Draws each tileset image over a background image at its given position and shares the merged
	 * result.
	 */
	public static void fbMergeAndSendImage() {
		try {
			JSONObject params = new JSONObject(HandlerManager.getHandlerManager().getParam("fbMergeAndSendImage"));
			
			String imageBgPath = params.getString("imageBgPath");
			JSONArray tilesets = params.getJSONArray("tilesets");
			
			
			Bitmap bg = BitmapFactory.decodeFile(imageBgPath);
			
			// The output canvas takes the background's size, so tiles placed partly outside it are
			// clipped.
			Bitmap merged = Bitmap.createBitmap( bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888 );
			
			Canvas canvas = new Canvas(merged);
			canvas.drawBitmap(bg, 0, 0, null);
			
			// Tiles are drawn in array order, so later entries paint over earlier ones where they
			// overlap.
			for (int i=0; i<tilesets.length(); i++) {
				JSONObject tileset = tilesets.getJSONObject(i);
				
				// x and y are required: getInt throws when either is missing, which abandons the
				// whole merge. width and height are optional.
				int x = tileset.getInt("x");
				int y = tileset.getInt("y");
			
				int width = tileset.optInt("width");
				int height = tileset.optInt("height");
				
				Bitmap item = BitmapFactory.decodeFile( tileset.getString("imagePath"));
				
				// A tile is resized through ScreenShotUtil.compress only when both width and
				// height are positive; otherwise it is drawn at its decoded size.
				if ( width > 0 && height > 0 ) {
					Bitmap  compressItem = ScreenShotUtil.compress(item, width, height);
					canvas.drawBitmap(compressItem, x, y, null);
				} else {
					canvas.drawBitmap(item, x, y, null);
				}
			}
			
			canvas.save();
			canvas.restore();
			
			File file = ScreenShotUtil.saveBitmapAsFile(merged, "weixinMergeAndSendImage.png");
			
			JSONObject shareOption = new JSONObject();
			shareOption.put("shareType", 1);
			shareOption.put("imgUrl", "file://" + file.getAbsoluteFile());
			
			final String jsonStr = shareOption.toString();
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr,"facebook");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shares a link card (shareType 0). url, title, desc and headPath are all required, and
	 * headPath becomes the card image.
	 */
	public static void fbSendWebPage() {
		try {
			JSONObject params = new JSONObject(HandlerManager.getHandlerManager().getParam("fbSendWebPage"));
			
			String url = params.getString("url");
			String title = params.getString("title");
			String desc = params.getString("desc");
			String headPath = params.getString("headPath");
			
			JSONObject shareOption = new JSONObject();
			shareOption.put("shareType", 0);
			shareOption.put("contentUrl", url);
			shareOption.put("title", title);
			shareOption.put("contentDesc", desc);
			shareOption.put("imgUrl", headPath);
			
			final String jsonStr = shareOption.toString();
			Log.d("fbSendWebPage>>>", jsonStr);
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr,"facebook");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Combines the screenshot capture with the link card: the captured region becomes the card
	 * image.
	 */
	public static void fbTakeScreenShotAndSendWebPage() {
		try {
			JSONObject params = new JSONObject(HandlerManager.getHandlerManager().getParam("fbTakeScreenShotAndSendWebPage"));
			
			String url = params.getString("url");
			String title = params.getString("title");
			String desc = params.getString("desc");
			
			int from_x = params.optInt("x");
			int from_y = params.optInt("y");
			
			int width = params.optInt("width");
			int height = params.optInt("height");
			
			if ( width <= 0 || height <= 0 ) {
				width = Game.mActivity.mWidth;
				height = Game.mActivity.mHeight;
			}
			
			// Captured as RGB_565 and saved without the 1280x720 scaling used in
			// fbTakeScreenShotAndSendImage.
			Bitmap bitmap = ScreenShotUtil.saveGLPixels(from_x, from_y, width, height, Bitmap.Config.RGB_565);
			
			File file = ScreenShotUtil.saveBitmapAsFile(bitmap, "weixinTakeScreenShotAndSendWebPage.png");
			
			JSONObject shareOption = new JSONObject();
			shareOption.put("shareType", 0);
			shareOption.put("contentUrl", url);
			shareOption.put("title", title);
			shareOption.put("contentDesc", desc);
			shareOption.put("imgUrl", file.getAbsoluteFile());
			
			final String jsonStr = shareOption.toString();
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKShareHelper.getInstance().share(jsonStr,"facebook");
				}
			});
		} catch (Exception e) {
		}
	}	
}
