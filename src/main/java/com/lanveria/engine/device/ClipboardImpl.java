/*
 * Reads and writes plain text on the system clipboard through a ClipboardManager cached by init;
 * before init runs, setString does nothing and getString returns an empty string.
 */
package com.lanveria.engine.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardImpl {

	public static void init () {
		clipboard = (ClipboardManager) Device.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private static ClipboardManager clipboard;

	public static void setString(String text) {
		if (clipboard != null) {
			ClipData clip = ClipData.newPlainText("", text);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Only the first clip item's text is read; a missing clip, a null text or any throwable leaves
	 * the empty result.
	 */
	public static String getString() {
		String text = "";
		if (clipboard != null) {
			ClipData data = clipboard.getPrimaryClip();
			if (data != null && data.getItemCount() > 0) {
				ClipData.Item item = data.getItemAt(0);
				try {
					CharSequence src = item.getText();
					if (src != null) {
						text = src instanceof String ? (String)src : src.toString();
					}
				}
				catch (Throwable e) {
				}
			}
		}
		return text;
	}

	
}
