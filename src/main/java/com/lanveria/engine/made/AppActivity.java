package com.lanveria.engine.made;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;

/**
 * The engine's activity. afterRequestPermission creates the GL view, whose GL thread is the Lua
 * thread, and then starts the engine there: OnSetEnv, the storage paths in Sys, OnBeforeLuaLoad,
 * then Lua; Lua work queued earlier runs after that. The engine calls OnLuaCall on the Lua thread
 * whenever Lua calls Java.
 */
public class AppActivity extends Activity {
	static final int HANDLER_HTTPPOST_TIMEOUT = 1;
	private static final int HANDLER_HTTPGET_TIMEOUT = 5;
	private static final String kHttpRequestExecute = "http_request_execute";

	private static AppActivity sInstance = null;
	private static Handler sHandler = null;
	/** The thread that runs the queued Lua work; set by AppGLSurfaceView as it runs. */
	static volatile Thread sLuaThread = null;

	private AppGLSurfaceView mGLView = null;
	/** Lua work queued before the engine start; handed on after it. */
	private final ArrayList<Runnable> mPending = new ArrayList<Runnable>();
	private boolean mLuaStarted = false;
	private Bundle mSavedInstanceState;
	private boolean mMusicPaused = false;

	public static AppActivity getInstance() {
		return sInstance;
	}

	/**
	 * True only on the Lua thread, where Sys.callLua may run.
	 */
	public static boolean checkThread() {
		return sLuaThread != null && Thread.currentThread() == sLuaThread;
	}

	/**
	 * Main-thread handler of the engine: the HTTP request timeouts.
	 */
	public static Handler getHandler() {
		return sHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		mSavedInstanceState = savedInstanceState;
		sHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HANDLER_HTTPPOST_TIMEOUT) {
					AppHttpPost.HandleTimeout(msg);
				} else if (msg.what == HANDLER_HTTPGET_TIMEOUT) {
					AppHttpGet.HandleTimeout(msg);
				}
			}
		};
		CreateApp(savedInstanceState);
	}

	public boolean CreateApp(Bundle savedInstanceState) {
		return true;
	}

	/**
	 * Creates the GL view and starts the engine on its thread once the current main-thread work
	 * (onCreate) is done, as the surface would. Runs once; getGLView() is set when it returns.
	 */
	protected void afterRequestPermission() {
		if (mGLView != null) {
			return;
		}
		onBeforeInitGL(mSavedInstanceState);
		mGLView = new AppGLSurfaceView(this);
		setContentView(mGLView);
		mGLView.requestFocus();
		addShortcut();
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The game keeps its files on external storage and cannot run without it.
			showdialog();
			return;
		}
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mPending) {
					mGLView.queueEvent(new Runnable() {
						@Override
						public void run() {
							startEngine();
						}
					});
					for (Runnable r : mPending) {
						mGLView.queueEvent(r);
					}
					mPending.clear();
					mLuaStarted = true;
				}
			}
		});
	}

	/**
	 * On the Lua thread: the environment for Lua, the user storage, then Lua itself.
	 */
	private void startEngine() {
		OnSetEnv();
		File root = getExternalFilesDir(null);
		if (root == null) {
			root = getFilesDir();
		}
		File images = new File(root, "images");
		File audio = new File(root, "audio");
		images.mkdirs();
		audio.mkdirs();
		Sys.setString("storage_user_images", images.getAbsolutePath());
		Sys.setString("storage_user_audio", audio.getAbsolutePath());
		OnBeforeLuaLoad();
		GhostLib.startLua();
	}

	public AppGLSurfaceView getGLView() {
		return mGLView;
	}

	/**
	 * Queues r to the Lua thread (the GL thread of the view), in order.
	 */
	public void runOnLuaThread(Runnable r) {
		synchronized (mPending) {
			if (!mLuaStarted) {
				mPending.add(r);
				return;
			}
		}
		mGLView.queueEvent(r);
	}

	/**
	 * Set by the engine before Lua loads; subclasses add their values to Dict.
	 */
	public void OnSetEnv() {
	}

	public void OnBeforeLuaLoad() {
	}

	/**
	 * Called by the engine on the Lua thread when Lua calls Java. LuaCallEvent stays for the
	 * subclass; an HTTP request that Lua queued (http_request_execute/id) is sent here.
	 */
	public void OnLuaCall() {
		int id = Dict.getInt(kHttpRequestExecute, "id", 0);
		if (id != 0) {
			if ("GET".equalsIgnoreCase(Dict.getString("http_request_" + id, "method"))) {
				new AppHttpGet().Execute();
			} else {
				new AppHttpPost().Execute();
			}
			Dict.setInt(kHttpRequestExecute, "id", 0);
		}
	}

	protected void resumeAfterGotPermissions() {
		if (mMusicPaused) {
			mMusicPaused = false;
			AppSound.resumeMusic();
		}
		AppSound.resumeAllEffects();
	}

	protected void pauseAfterGotPermissions() {
		if (AppSound.isMusicPlaying()) {
			mMusicPaused = true;
			AppSound.pauseMusic();
		}
		AppSound.pauseAllEffects();
	}

	protected void onBeforeInitGL(Bundle savedInstanceState) {
	}

	protected void showdialog() {
	}

	public void addShortcut() {
	}

	protected void onBeforeKillProcess() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (onHandleKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true when the key is used up.
	 */
	protected boolean onHandleKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * On the first launch after an install, removes what an earlier install left in the external
	 * root (Dict android_app_info/rootPath); the launch count lives in this install's preferences.
	 */
	public void clearAllExternalStorageWhenInstall() {
		if (Dict.getInt("android_app_info", "app_launch_count", -1) != 0) {
			return;
		}
		String rootPath = Dict.getString("android_app_info", "rootPath");
		if (rootPath != null && rootPath.length() > 0) {
			deleteAll(new File(rootPath));
		}
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}
}
