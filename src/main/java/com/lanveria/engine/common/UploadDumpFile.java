package com.lanveria.engine.common;

import android.content.Context;

import com.lanveria.engine.made.Dict;

import java.io.File;

/**
 * Crash dumps that the engine left in <files>/dump on an earlier run. Before Lua loads, their paths
 * are handed to Lua in Dict dumpFile/filePath (comma separated, as the uploadDumpFile call takes
 * them) with dumpFile/app; Lua sends them with uploadDumpFile, which needs its server settings.
 */
public class UploadDumpFile {
	private static final UploadDumpFile sInstance = new UploadDumpFile();

	public static UploadDumpFile getInstance() {
		return sInstance;
	}

	public void execute(Context context, String app) {
		File[] dumps = new File(context.getFilesDir(), "dump").listFiles();
		StringBuilder paths = new StringBuilder();
		if (dumps != null) {
			for (File dump : dumps) {
				if (dump.isFile() && dump.getName().endsWith(".dmp")) {
					if (paths.length() > 0) {
						paths.append(',');
					}
					paths.append(dump.getAbsolutePath());
				}
			}
		}
		Dict.setString("dumpFile", "filePath", paths.toString());
		Dict.setString("dumpFile", "app", app);
	}
}
