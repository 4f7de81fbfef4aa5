/*
 * Shows a full-screen WebView with a close button over the game activity, loading a url taken from
 * a JSON string. init records the screen size, reads the url, then builds the views once or reuses
 * them. The url is reloaded only when it changes; hideWebView only hides the views, while delView
 * removes and destroys them so the next init builds new ones. The close button does not hide
 * anything itself but queues a message to the game handler.
 */
package com.lanveria.entity.community;

import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.enginethailandqp.main.R;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityViewUtil {
    private String url;
    /**
     * The url last sent to the WebView, compared with url so an unchanged url is not reloaded.
     */
    private String loadedUrl;
    private WebView mWebView;
    private ImageButton btnClose;
    private int mScreenWidth =0;
    private int mScreenHeight =0;
    public static CommunityViewUtil mInstance;

    public static CommunityViewUtil getInstance() {
        if (mInstance == null) {
            mInstance = new CommunityViewUtil();
        }
        return mInstance;
    }

    public void init(String jsonStr){
        initScreen(Game.mActivity);
        initData(jsonStr);
        initView();
    }

    public void initScreen(AppActivity gameActivity) {
        Display d = gameActivity.getWindowManager().getDefaultDisplay();
        mScreenWidth = d.getWidth();
        mScreenHeight = d.getHeight();
    }

    /**
     * If the JSON fails to parse, url keeps its previous value; a missing key gives "".
     */
    public void initData(String jsonStr) {
        try {
            JSONObject data = new JSONObject(jsonStr);
            url = data.optString("url", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        // The view is built only once; later calls make it visible again and load a different url.
        if(mWebView == null){
            RelativeLayout rl = new RelativeLayout(Game.mActivity);
            mWebView = new WebView(Game.mActivity) {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // Home keeps default handling; Back goes to the game's GL view and is consumed
                    // so the WebView does not navigate back.
                    if (keyCode == KeyEvent.KEYCODE_HOME) {
                        return super.onKeyDown(keyCode, event);
                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (GameActivity.mActivity.mGLView != null) {
                            GameActivity.mActivity.mGLView.onKeyDown(keyCode, event);
                            return true;
                        }

                    }

                    return super.onKeyDown(keyCode, event);
                }
            };
            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);

            //反射调用 setOverScrollMode
            try {
                // Failures are only logged, so view construction continues without the over-scroll
                // setting.
                Method method = mWebView.getClass().getMethod("setOverScrollMode", int.class);
                method.invoke(mWebView, WebView.OVER_SCROLL_NEVER);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            btnClose = new ImageButton(Game.mActivity);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCloseBtnClick();
                }
            });
            btnClose.setImageResource(R.drawable.close_btn);
            btnClose.setBackgroundColor(0x00000000);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Pins the close button to the top-right corner above the page.
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.setMargins(5, 5, 0, 0);

            rl.addView(mWebView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rl.addView(btnClose, rlp);
            rl.setPadding(0, 0, 0, 0);

            // delView climbs two parents from the WebView to reach this layout, so the
            // rl-inside-layout nesting must stay as built here.
            RelativeLayout layout = new RelativeLayout(Game.mActivity);
            layout.addView(rl);

            RelativeLayout.LayoutParams vLP = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            Game.mActivity.addContentView(layout, vLP);
            // JavaScript is enabled before the first load so the initial page runs with it.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(loadedUrl = url);
        } else if (url != null && !url.equals(loadedUrl)) {
            mWebView.loadUrl(loadedUrl = url);
        }
        mWebView.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.VISIBLE);
    }

    public void clearData() {
        if (mWebView != null) {
            // Removes only the WebView's child views; the loaded page and the view itself remain.
            mWebView.removeAllViews();
        }
    }

    
    /**
     * Hiding keeps the page loaded, so calling init again with the same url shows the same page
     * without reloading it.
     */
    public void hideWebView(){
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }
        if (btnClose != null) {
            btnClose.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the view and its close button off the screen; the next init builds new ones and
     * loads url again.
     */
    public void delView(){
        if (mWebView != null) {
            // The WebView's parent is rl and its parent is the added layout; removing that layout
            // detaches the close button too.
            View layout = (View) mWebView.getParent().getParent();
            ((ViewGroup) layout.getParent()).removeView(layout);
            mWebView.setVisibility(View.GONE);
            mWebView.destroy();
        }
        // Set to null even when already null, so the next initView rebuilds both views and loads
        // url.
        mWebView = null;
    }

    public void onCloseBtnClick() {
        Message msg = Message.obtain();
        msg.what = HandlerManager.HANDLER_HIDE_WEBVIEW;
        Bundle data = new Bundle();
        // A 500 ms delay value is carried in the message's data bundle; sendMessage itself queues
        // it without delay.
        data.putLong("delay", 500);
        msg.setData(data);
        Game.getGameHandler().sendMessage(msg);
    }
}
