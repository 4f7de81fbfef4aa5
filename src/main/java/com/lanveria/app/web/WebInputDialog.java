package com.lanveria.app.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

/**
 * Native text input for a web page: the page's field value is edited here and the text handed
 * back. Callable from any thread (the JavaScript bridge calls it on its own).
 */
public class WebInputDialog {

	public interface WebInputDialogCallBack {
		void onCallBack(String value);
	}

	private final Context context;
	private final WebInputDialogCallBack callBack;

	public WebInputDialog(Context context, WebInputDialogCallBack callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	/** @param inputType an android.text.InputType value; 0 means plain text */
	public void showDialog(final String value, final int inputType) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final EditText editText = new EditText(context);
				editText.setInputType(inputType != 0 ? inputType : InputType.TYPE_CLASS_TEXT);
				editText.setText(value);
				editText.setSelection(editText.getText().length());
				new AlertDialog.Builder(context)
						.setView(editText)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callBack.onCallBack(editText.getText().toString());
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		});
	}
}
