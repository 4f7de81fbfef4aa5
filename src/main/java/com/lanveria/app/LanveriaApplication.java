package com.lanveria.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * The application: keeps itself for callers without a Context, and whether this build is debuggable.
 */
public class LanveriaApplication extends Application {

	public static boolean isDebug = false;

	private static LanveriaApplication mApplication;

	public static LanveriaApplication getMyApplication() {
		return mApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
