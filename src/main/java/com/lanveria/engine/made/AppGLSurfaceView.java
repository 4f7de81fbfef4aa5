package com.lanveria.engine.made;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import com.lanveria.entity.common.FPSController;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's view. Its GL thread is the Lua thread: the renderer drives the engine there, and
 * queued events (the engine start, runOnLuaThread) run there too, before a surface exists as well.
 * Each frame ends in FPSController, which holds the frame rate Lua sets (setFPS).
 */
public class AppGLSurfaceView extends GLSurfaceView {
	private final AppActivity mActivity;

	public AppGLSurfaceView(AppActivity activity) {
		super(activity);
		mActivity = activity;
		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				AppActivity.sLuaThread = Thread.currentThread();
				GhostLib.onSurfaceCreated();
				FPSController.onSurfaceCreated();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GhostLib.onSurfaceChanged(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				GhostLib.onDrawFrame();
				FPSController.onDrawFrame();
			}
		});
		setFocusableInTouchMode(true);
	}

	@Override
	public void queueEvent(final Runnable r) {
		super.queueEvent(new Runnable() {
			@Override
			public void run() {
				AppActivity.sLuaThread = Thread.currentThread();
				r.run();
			}
		});
	}

	/**
	 * Keys reach the activity's onHandleKeyDown, also when another view hands them on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mActivity.onHandleKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
