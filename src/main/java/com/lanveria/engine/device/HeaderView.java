package com.lanveria.engine.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Head of a web view's pull to refresh: the image and title of the state (pull further, or let go)
 * and the sub title, from the web view's refresh settings.
 */
public class HeaderView extends LinearLayout {
	public WebViewImpl.WebViewParam param;
	private final ImageView image;
	private final TextView title;

	private HeaderView(WebViewImpl.WebViewParam param) {
		super(Device.getActivity());
		this.param = param;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		image = new ImageView(getContext());
		addView(image, new LayoutParams(param.refreshImageW, param.refreshImageH));
		LinearLayout texts = new LinearLayout(getContext());
		texts.setOrientation(VERTICAL);
		texts.setPadding(pad, 0, 0, 0);
		title = new TextView(getContext());
		texts.addView(title);
		if (param.refreshSubTitle != null && param.refreshSubTitle.length() > 0) {
			TextView sub = new TextView(getContext());
			sub.setText(param.refreshSubTitle);
			texts.addView(sub);
		}
		addView(texts);
	}

	public static HeaderView create(WebViewImpl.WebViewParam param) {
		HeaderView view = new HeaderView(param);
		view.update(true);
		return view;
	}

	/**
	 * pulling: the "down" title and image (pull further); else the "up" ones (let go).
	 */
	public void update(boolean pulling) {
		title.setText(pulling ? param.refreshTitleDown : param.refreshTitleUp);
		String file = pulling ? param.refreshImageDown : param.refreshImageUp;
		Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file);
		image.setImageBitmap(bitmap);
	}
}
