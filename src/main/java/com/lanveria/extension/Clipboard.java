/*
 * Static wrapper over the system clipboard for plain text: init stores the ClipboardManager taken
 * from an activity, and setText, getText and clean all go through it.
 */
package com.lanveria.extension;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class Clipboard {
	public static final String DICT_NAME = "lanveria_clipboard";
	public static final String KEY_TEXT_ID = "text";

	private static ClipboardManager clipboardManagerContent;
	private static android.text.ClipboardManager clipboardManagerText;

	public Clipboard() {
	}

	/**
	 * Must run before the other methods; until then they do nothing and getText returns an empty
	 * string.
	 */
	public static void init(Activity activity){
		clipboardManagerContent = (ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);
	}
	
	public static void setText(final String value) {
		if (clipboardManagerContent != null) {
			clipboardManagerContent.setPrimaryClip(ClipData.newPlainText(
					KEY_TEXT_ID, value));
		}
	}

	public static String getText() {
		if (clipboardManagerContent != null) {
			// Only the first item of the clip is read.
			if (clipboardManagerContent.hasPrimaryClip()) {
				ClipData clip = clipboardManagerContent.getPrimaryClip();
				// 非文本内容时getText()返回null
				CharSequence text = clip.getItemAt(0).getText();
				return text != null ? text.toString() : "";
			}
		}
		return "";
	}

	public static void clean() {
		if (clipboardManagerContent != null) {
			// Clearing replaces the clip with an empty, unlabelled text clip rather than removing
			// it.
			clipboardManagerContent.setPrimaryClip(ClipData.newPlainText(null, ""));
		}
	}
}
