/*
 * Shows a modal loading dialog that neither Back nor an outside touch can close, until
 * setOnCancelListener allows Back; show builds and displays one in a single call.
 */
package com.lanveria.app.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanveria.enginethailandqp.main.R;

/** A spinner with a tip. Back cancels it only when an onCancelListener is set. */
public class LanveriaProgressDialog extends Dialog {

	public interface onCancelListener {
		void onCancel();
	}

	public LanveriaProgressDialog(Context context, String tips) {
		super(context, R.style.lanveria_loading_dialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dfqp_loading_dialog, null);
		((TextView) view.findViewById(R.id.text)).setText(tips);
		setContentView(view);
		setCancelable(false);
		// Outside touches stay ignored even after setOnCancelListener enables Back, since that
		// only changes cancelability.
		setCanceledOnTouchOutside(false);
	}

	public static LanveriaProgressDialog show(Context context, String tips) {
		LanveriaProgressDialog dialog = new LanveriaProgressDialog(context, tips);
		dialog.show();
		return dialog;
	}

	public void setOnCancelListener(final onCancelListener listener) {
		setCancelable(listener != null);
		// Passing null also clears any earlier wrapper, so a previous listener is no longer
		// called.
		setOnCancelListener(listener == null ? null : new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}
}
