/*
 * Installs an APK file through PackageInstaller. It checks that the file exists, registers a
 * status receiver once, copies the file into a new install session and commits it. The commit
 * names a broadcast to this package, which the receiver gets later. When the system needs the
 * user's consent the receiver opens the confirmation screen, and other failures are logged. A
 * session that fails before commit is abandoned, and the session is closed in every case.
 */
package com.lanveria.engine.patchupdate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import com.lanveria.engine.made.AppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK file through the system's PackageInstaller; the system asks the user to confirm.
 */
public class ApkInstall {
	private static final String TAG = "ApkInstall";
	private static final String ACTION_STATUS = "com.lanveria.engine.patchupdate.INSTALL_STATUS";
	/**
	 * Set on the first install and reused by every later one.
	 */
	private static BroadcastReceiver sReceiver = null;

	public void startInstall(String apkPath) {
		final Context context = AppActivity.getInstance();
		File apk = apkPath == null ? null : new File(apkPath);
		if (apk == null || !apk.isFile()) {
			Log.e(TAG, "no apk at " + apkPath);
			return;
		}
		// The receiver is registered before commit, so the status broadcast cannot arrive without
		// it.
		register(context);
		PackageInstaller installer = context.getPackageManager().getPackageInstaller();
		PackageInstaller.Session session = null;
		try {
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			// The declared size lets the installer check space before the write.
			params.setSize(apk.length());
			session = installer.openSession(installer.createSession(params));
			InputStream in = new FileInputStream(apk);
			// The whole file goes to one split named "base.apk", from offset 0 with the file's
			// length.
			OutputStream out = session.openWrite("base.apk", 0, apk.length());
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// fsync makes sure the written bytes are persisted before the session is committed.
			session.fsync(out);
			in.close();
			out.close();
			// The explicit package limits this broadcast to the app itself.
			Intent status = new Intent(ACTION_STATUS).setPackage(context.getPackageName());
			// On Android 12 and later a PendingIntent must state its mutability. It is mutable
			// here because the system adds the status extras to the intent.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
			// commit returns at once. The outcome arrives later at the receiver.
			session.commit(PendingIntent.getBroadcast(context, 0, status, flags).getIntentSender());
		} catch (Exception e) {
			Log.e(TAG, "install " + apkPath + ": " + e);
			if (session != null) {
				// Abandoning discards the partly written session.
				session.abandon();
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * The session's status comes back here; the confirmation screen it asks for is shown.
	 */
	private static synchronized void register(Context context) {
		if (sReceiver != null) {
			return;
		}
		sReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// A missing status reads as failure.
				int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
				if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
					Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
					if (confirm != null) {
						// NEW_TASK is needed because the activity is started from the receiver's
						// application context, not from an activity.
						confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						c.startActivity(confirm);
					}
				} else if (status != PackageInstaller.STATUS_SUCCESS) {
					// Success is silent. Only other statuses are logged, with the system's
					// message.
					Log.e(TAG, "install status " + status + ": " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_STATUS);
		// Android 13 and later require an export flag. Not exported means only broadcasts from
		// this app reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.getApplicationContext().registerReceiver(sReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.getApplicationContext().registerReceiver(sReceiver, filter);
		}
	}
}
