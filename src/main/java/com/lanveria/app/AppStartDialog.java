/*
 * Runs the startup splash dialog. If a raw resource named "startvedio" exists it plays that video;
 * otherwise it shows a start picture and a title image, each taken from a file path stored in
 * default shared preferences or else from a bundled drawable, plus a bundled description image,
 * and then opens a loading dialog. The splash finishes through a handshake between the end of the
 * video's closing animation and the engine's call to dismissOnLuaLoaded: whichever comes last
 * dismisses the dialog and calls splashScreenFinish. The owning activity must be a Game, because
 * both finish paths cast to it.
 */
package com.lanveria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.enginethailandqp.main.R;
import com.lanveria.widget.CustomVideoView;
import com.lanveria.widget.LoadingDialog;

import java.io.File;

public class AppStartDialog extends AlertDialog {
	private Activity activity;
	private CustomVideoView mVideoView;
	private ImageView mImageViewPicture ;
	private ImageView mImageTittle ;
	private ImageView mImageDesc ;
	private boolean isVideoPlaying = false;
	private boolean isVideo = false;
	/**
	 * Set only by dismissOnLuaLoaded; it tells the video-end handler whether the engine is already
	 * ready.
	 */
	private boolean isLuaLoaded = false;
	/**
	 * Set only when the closing animation ends; dismissOnLuaLoaded checks it before dismissing in
	 * video mode.
	 */
	private boolean isPlayingOver = false;
	private LoadingDialog mLoadingDialog;
	private float m_layoutScale = 1.0f;
	/**
	 * Consulted only when the video path finishes; dismissOnLuaLoaded ignores it.
	 */
	private AppLoadingListener listener; 
	public AppStartDialog(Activity activity) {
		super(activity, R.style.lanveria_loading_scene_dialog);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutInflater.from(activity).inflate(R.layout.dfqp_start_screen, null));
		// The scale must be known before showStartScreenImage, because adapterScreen multiplies
		// sizes by it.
		m_layoutScale = getLayoutScale();
		mImageViewPicture = findViewById(R.id.imageviewpicture);
		mImageTittle = findViewById(R.id.tittle);
		mImageDesc = findViewById(R.id.desc);
		mVideoView = findViewById(R.id.startVideo);
		
		// getIdentifier returns 0 when no resource has that name and type, so the image path is
		// used in that case.
		if(getResID("startvedio", "raw")>0){
			playVedio();
		}else{
			showStartScreenImage();
		}
		
	}

	private void playVedio(){
		isVideo = true;
		isVideoPlaying = true;
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clearing this flag makes stopByParent and restartByParent leave the finished
				// video alone.
				isVideoPlaying = false;
				onVideoOver();
			}
		});
		int id = getResID("startvedio", "raw");
		String uriPath = "android.resource://"+getContext().getPackageName()+"/"+id;
		mVideoView.setVideoPath(uriPath);
		mVideoView.start();
	}
	private void showStartScreenImage(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppActivity.getInstance().getApplication());
		String startPicPath=sharedPreferences.getString("startPath", "");
		String logoPath=sharedPreferences.getString("logoPath", "");
		int startId = getResID("start_screen_pricture", "drawable");
		File startFile = new File(startPicPath);
		// When no file exists at the stored path, the bundled drawable is shown instead. A stored
		// file is set as the image, but a bundled one as the background.
		if(!startFile.exists()){
			Log.d("dana showStartScreenImage1",startPicPath);
			mImageViewPicture.setBackgroundResource(startId);
		}else{
			Log.d("dana showStartScreenImage2",startPicPath);
			Bitmap bitmap = BitmapFactory.decodeFile(startPicPath);
			mImageViewPicture.setImageBitmap(bitmap);
		}
		mImageViewPicture.setVisibility(View.VISIBLE);
		
		int logoId = getResID("tittle", "drawable");
		File logoFile = new File(logoPath);
		if(!logoFile.exists()){
			Log.d("dana logoPath",logoPath);
			mImageTittle.setBackgroundResource(logoId);
		}else{
			Log.d("dana logoPath",logoPath);
			BitmapDrawable bd;
			try{
				// The stored logo is scaled to the bundled title drawable's intrinsic size, so the
				// layout keeps its dimensions. Any exception (a file that does not decode) is
				// printed and the bundled title drawable is shown instead.
				bd = (BitmapDrawable) activity.getResources().getDrawable(logoId);
				final int orgW = bd.getIntrinsicWidth();
				final int orgH = bd.getIntrinsicHeight();
				Bitmap bitmap = BitmapFactory.decodeFile(logoPath);
				Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, orgW, orgH, true);
				BitmapDrawable logoDrawable = new BitmapDrawable(activity.getResources(), bitmapResized);
				logoDrawable.setTargetDensity(activity.getResources().getDisplayMetrics());
				mImageTittle.setBackgroundDrawable(logoDrawable);
			}catch(Exception e){
				e.printStackTrace();
				mImageTittle.setBackgroundResource(logoId);
			}
			
		}
		mImageTittle.setVisibility(View.VISIBLE);
		// adapterScreen reads the background, and both branches above set the title as a
		// background.
		adapterScreen(mImageTittle);
		
		int descId = getResID("desc", "drawable");
		mImageDesc.setBackgroundResource(descId);
		mImageDesc.setVisibility(View.VISIBLE);
		adapterScreen(mImageDesc);
		
		// A 1 ms timer runs showLoading from a later message on this thread's looper, not inside
		// onCreate.
		CountDownTimer timer = new CountDownTimer(1, 1) { 
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() { 
            	showLoading();
            }
		 }; 
		timer.start();
	}
	
	private void adapterScreen(ImageView view){
		// The background must be a BitmapDrawable, or this cast throws.
		Bitmap bitmap = ((BitmapDrawable)view.getBackground()).getBitmap();
		float density = activity.getResources().getDisplayMetrics().density;
		// The size is converted from pixels to density units and then multiplied by the layout
		// scale. A 600x300 px bitmap at density 3.0 gives 200x100, and with a scale of 1.5 the
		// view becomes 300x150 px.
		int width =(int) (bitmap.getWidth() /density);
		int height = (int) (bitmap.getHeight() /density);
		Log.v("lee", "width:"+width+"height:"+height+"scale:"+m_layoutScale);
		if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)(view.getLayoutParams());
			// Margins are scaled in place, so every further call on the same view multiplies them
			// again. Each view here goes through it once.
			layoutParams.leftMargin = (int)(layoutParams.leftMargin*m_layoutScale);
			layoutParams.rightMargin= (int)(layoutParams.rightMargin*m_layoutScale);
			layoutParams.topMargin = (int)(layoutParams.topMargin*m_layoutScale);
			layoutParams.bottomMargin= (int)(layoutParams.bottomMargin*m_layoutScale);
			layoutParams.width = (int)(width*m_layoutScale);
			layoutParams.height = (int)(height*m_layoutScale);
			layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
			view.requestLayout();
		}
	}
	
	private float getLayoutScale() {
		//本地像素密度
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int real_width = dm.widthPixels;
        int real_height = dm.heightPixels;
    	//缩放比例
    	float scaleWith = real_width/1280f;
    	float scaleHeight = real_height/720f;
        // The smaller ratio fits the 1280x720 design inside the screen. At 2400x1080 the ratios
        // are 1.875 and 1.5, so 1.5 is returned.
        return scaleWith<scaleHeight?scaleWith:scaleHeight;
	}
	
	private void onVideoOver(){
		Animation anime = AnimationUtils.loadAnimation(getContext(), R.anim.anim_start_over);
		anime.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				isPlayingOver = true;
				// If the engine loaded first, the splash ends here. Otherwise the loading dialog
				// is shown and dismissOnLuaLoaded finishes later.
				if(isLuaLoaded){
					if(listener != null){
						listener.onFinished();
					}else{
						dismiss();
					}
					((Game)activity).splashScreenFinish();
				}else{
					showLoading();
				}
			}
		});
		mVideoView.startAnimation(anime);
	}

	public void onStart() {
		super.onStart();
	};

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Returns true when the splash was dismissed now. It returns false while the video or its
	 * closing animation is still running; onVideoOver then finishes, because the load flag is
	 * already set.
	 */
	public boolean dismissOnLuaLoaded(){
		isLuaLoaded = true;
		if(isVideo){
			if(isPlayingOver){
				dismiss();
				((Game)activity).splashScreenFinish();
				return true;
			}
			return false;
		}else{
			dismiss();
			((Game)activity).splashScreenFinish();
			return true;
		}
	}
	
	/**
	 * Closes the dialog without calling splashScreenFinish or changing any flag.
	 */
	public void dimissDialogImmediately(){
		super.dismiss();
	}
	
	public void stopByParent(){
		if (mVideoView != null) 
		{ 
			// Pausing and resuming happen only while the video is still playing, so a finished
			// video is not started again.
			if (isVideo &&isVideoPlaying) 
			{ 
				mVideoView.pause(); 
			} 
		} 
	}

	public void restartByParent(){
		if (mVideoView != null) 
		{ 
			if (isVideo &&isVideoPlaying) 
			{ 
				mVideoView.start(); 
			} 
		} 
	}
	
	private void showLoading() {
		// The loading dialog is created once and reused; closeLoadingDialog clears it so that a
		// new one is built next time.
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(activity);
			Window window = mLoadingDialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams params = window.getAttributes();
			// With bottom gravity, y is a pixel offset up from the bottom edge.
			params.y = 130;
			window.setAttributes(params);
		}
		mLoadingDialog.showDialogForever("กำลังโหลดเกม กรุณารอสักครู่ค่ะ");
	}

	private void closeLoadingDialog() {
		try {
			if (mLoadingDialog != null) {
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				// Any exception during the dismissal is ignored.
				mLoadingDialog = null;
			}
		} catch (Exception e) {
		}
	}

	
	@Override
	protected void onStop() {
		// Closing the loading dialog here keeps it from outliving the splash.
		closeLoadingDialog();
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is consumed, so back cannot cancel the splash. Repeated key
		// events go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public int getResID(String itemName, String type) {
		String packageName = getContext().getPackageName();
        return activity.getResources().getIdentifier(itemName, type, packageName);
    }
	
	public void setLoadingListener(AppLoadingListener l){
		listener = l;
	}
	public interface AppLoadingListener{
		public void onFinished();
	}
}
