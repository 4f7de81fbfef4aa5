package com.lanveria.app.image;

import android.os.Bundle;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginethailandqp.main.Game;

import org.json.JSONObject;

/**
 * Lua's uploadFeedbackImage: uploads the picture that chooseImage kept (or the param's "path")
 * with the param's "url", "fileKey", "app", "action" and "timeout", as ChooseImageHandler does.
 */
public class UploadFeedbackImage {
	private JSONObject param;

	public UploadFeedbackImage(Game game, Bundle data) {
		try {
			param = new JSONObject(data.getString("data"));
		} catch (Exception e) {
			param = new JSONObject();
		}
	}

	public void doUploadPhotoAction() {
		String path = param.optString("path", ChooseImageHandler.chosenImagePath);
		ChooseImageHandler.upload(HandlerManager.kUploadFeedbackImage, path, param);
	}
}
