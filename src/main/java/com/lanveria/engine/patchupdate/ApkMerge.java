package com.lanveria.engine.patchupdate;

import android.util.Log;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Patch update: applies the bsdiff patch that Lua downloaded (Dict patchUpdate/patchPath) to the
 * installed APK. The new APK goes beside the patch with the extension ".apk"; its path is written
 * to patchUpdate/newApkPath, or "" when the merge fails. Runs at once, on the calling thread.
 */
public class ApkMerge {
	private static final String TAG = "ApkMerge";
	private static final String kDict = "patchUpdate";

	public void Execute() {
		String patchPath = Dict.getString(kDict, "patchPath");
		String newApkPath = "";
		if (patchPath != null && patchPath.length() > 0) {
			File patch = new File(patchPath);
			String name = patch.getName();
			int dot = name.lastIndexOf('.');
			File out = new File(patch.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".apk");
			try {
				File oldApk = new File(AppActivity.getInstance().getApplicationInfo().sourceDir);
				OutputStream stream = new FileOutputStream(out);
				try {
					Patch.patch(Files.readAllBytes(oldApk.toPath()), Files.readAllBytes(patch.toPath()), stream);
				} finally {
					stream.close();
				}
				newApkPath = out.getAbsolutePath();
			} catch (Exception e) {
				Log.e(TAG, "merge " + patchPath + ": " + e);
				out.delete();
			}
		}
		Dict.setString(kDict, "newApkPath", newApkPath);
	}
}
