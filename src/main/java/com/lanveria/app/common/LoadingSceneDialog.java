package com.lanveria.app.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lanveria.enginethailandqp.main.R;

/**
 * Covers the whole screen with a spinner while Lua loads a scene, so that no touch reaches the
 * game. Lua names the scene (caseNum); every scene gets the same cover.
 */
public class LoadingSceneDialog extends Dialog {

	public LoadingSceneDialog(Activity activity, String caseNum) {
		super(activity, R.style.lanveria_loading_scene_dialog);
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0x66, 0, 0, 0)));
		setCancelable(false);
	}
}
