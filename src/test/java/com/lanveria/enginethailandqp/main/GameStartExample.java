package com.lanveria.enginethailandqp.main;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanveria.engine.made.Dict;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start example, not one of the tests (surefire leaves *Example out; run it with
 * -Dtest=GameStartExample): Robolectric is the host. It launches Game from its launcher intent,
 * prints the values Lua reads after the start, and saves a picture of the window to
 * target/game-start.png. A Lua call from here: LuaHost.call(game, "getMetaData", null).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartExample {
	private static final String[] APP_INFO = { "packages", "version_name", "apk_path", "lib_path", "files_path",
			"sd_path", "lang", "country", "uuid", "cache", "rootPath", "androidId", "phoneModel" };
	private static final String[] GODSDK = { "pmodes", "login_tags", "default_login_tag", "channel_symbol" };

	@Test
	public void start() throws Exception {
		Game game = LuaHost.start();
		for (String key : APP_INFO) {
			System.out.println("android_app_info/" + key + " = " + Dict.getString("android_app_info", key));
		}
		System.out.println("android_app_info/version_code = " + Dict.getInt("android_app_info", "version_code", 0));
		System.out.println("android_app_info/app_launch_count = "
				+ Dict.getInt("android_app_info", "app_launch_count", 0));
		for (String key : GODSDK) {
			System.out.println("lanveria_godsdk/" + key + " = " + Dict.getString("lanveria_godsdk", key));
		}
		System.out.println("lanveria_godsdk/quit = " + Dict.getInt("lanveria_godsdk", "quit", 0));

		View window = game.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		window.draw(canvas);
		// the splash screen and its loading note are dialog windows over the window, in the order shown
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View view = dialog.getWindow().getDecorView();
				// a dialog window stands centred
				int save = canvas.save();
				canvas.translate((picture.getWidth() - view.getWidth()) / 2f, (picture.getHeight() - view.getHeight()) / 2f);
				view.draw(canvas);
				canvas.restoreToCount(save);
			}
		}
		File file = new File("target/game-start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture of the window: " + file.getAbsolutePath());
	}
}
