package androidx.core.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for androidx.core's ActivityCompat: only requestPermissions, handed on to
 * Activity.requestPermissions. Before Android 6 permissions are granted at install, so the activity
 * hears the current grant state through onRequestPermissionsResult, after this call returns.
 */
public class ActivityCompat extends ContextCompat {
	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int[] results = new int[permissions.length];
				for (int i = 0; i < permissions.length; i++) {
					results[i] = checkSelfPermission(activity, permissions[i]) == PackageManager.PERMISSION_GRANTED
							? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
				}
				activity.onRequestPermissionsResult(requestCode, permissions, results);
			}
		});
	}
}
