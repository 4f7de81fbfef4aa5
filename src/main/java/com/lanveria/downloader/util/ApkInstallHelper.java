package com.lanveria.downloader.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.lanveria.app.debug.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Hands a downloaded APK to the system's package installer. */
public class ApkInstallHelper {
	private static final String TAG = "ApkInstallHelper";
	private static final String APK_MIME = "application/vnd.android.package-archive";

	/**
	 * Installs the APK named by "apk_path" in the message's "data" JSON, else the last one the
	 * download service saved (prefs usrInfo, downloadApkPath).
	 */
	public static void installApk(Context context, Message msg) {
		String apkPath = null;
		try {
			apkPath = new JSONObject(msg.getData().getString("data")).optString("apk_path");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		if (TextUtils.isEmpty(apkPath)) {
			apkPath = context.getSharedPreferences("usrInfo", Context.MODE_PRIVATE).getString("downloadApkPath", "");
		}
		if (TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
			Log.e(TAG, "no apk to install: " + apkPath);
			return;
		}
		context.startActivity(getInstallApkIntentbypassQQ(context, apkPath));
	}

	/**
	 * The install intent for apk, aimed at the system's installer so that an app that claims APK
	 * files (a browser or chat app) does not take it instead.
	 */
	public static Intent getInstallApkIntentbypassQQ(Context context, String apk) {
		Uri uri = new Uri.Builder().scheme("content").authority(context.getPackageName() + ApkProvider.AUTHORITY_SUFFIX)
				.path(new File(apk).getAbsolutePath()).build();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, APK_MIME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : handlers) {
			if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				intent.setPackage(info.activityInfo.packageName);
				break;
			}
		}
		return intent;
	}

	/** Lets the installer read the APK through a content Uri (a file Uri may not leave the app). */
	public static class ApkProvider extends ContentProvider {
		static final String AUTHORITY_SUFFIX = ".apkprovider";

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File file = new File(uri.getPath());
			if (!file.getName().endsWith(".apk")) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return APK_MIME;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
