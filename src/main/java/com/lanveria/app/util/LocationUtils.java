/*
 * Checks and requests location permission and picks the freshest cached fix. getBestLocation reads
 * only last-known fixes of enabled providers and never asks for a new one.
 */
package com.lanveria.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;

/** The device's last known location, and the permission it needs. */
public class LocationUtils {
	private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	public static boolean checkSelfPermission(Activity activity) {
		// Either permission suffices, so a coarse grant alone returns true and fixes may be
		// imprecise.
		for (String permission : PERMISSIONS) {
			if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}

	public static void requestPermission(Activity activity, int requestCode) {
		// Below Android 6 the install grants them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The answer arrives in the activity's onRequestPermissionsResult with this
			// requestCode.
			activity.requestPermissions(PERMISSIONS, requestCode);
		}
	}

	/** The newest last-known fix of any enabled provider, or null. */
	public static Location getBestLocation(Activity activity) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// Only timestamps decide: a gps fix at time 1000 and a network fix at 2000 give
				// the network one, whatever their accuracy.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// A missing permission shows up as no location rather than as an exception.
			return null;
		}
		return best;
	}
}
