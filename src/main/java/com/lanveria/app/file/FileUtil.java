/*
 * Static helpers over java.io.File for creating, checking, deleting, writing and copying files by
 * path string. writeFile calls createFile first so missing parent directories exist before the
 * stream opens. copyFile deletes the target before copying. deleteDirectory walks a tree
 * recursively. Most failures are caught and turned into a boolean result or a printed stack trace.
 */
package com.lanveria.app.file;

import com.lanveria.app.debug.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/**
	 * 创建文件
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean createFile(String fileName) {
		// Returns true when the file already exists and also when any exception is caught. Only
		// the result of createNewFile can make it return false.
		File file;
		try {
			file = new File(fileName);
			// 判断文件是否存在
			if (!file.exists()) {
				File fileDir = file.getParentFile();
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				return file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 文件是否可读
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean isCanReadFile(String fileName) {
		File file;
		try {
			file = new File(fileName);
			// 判断文件是否存在 且 判断存不存在并且可读
			return file.canRead();

		} catch (Exception e) {
			Log.e("FileUtil", e.toString());
			return false;
		}

	}

	/**
	 * 文件是否可写
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean isCanWriteFile(String fileName) {
		File file;
		try {
			file = new File(fileName);
			// 判断文件是否存在 且 判断存不存在并且可写
			return file.canWrite();

		} catch (Exception e) {
			Log.e("FileUtil", e.toString());
			return false;
		}

	}

	/**
	 * 删除文件
	 * 
	 * @param fileName
	 */
	public static boolean deleteFile(String fileName) {
		// Returns false both when the file is missing and when the deletion fails, so callers
		// cannot tell these two cases apart.
		File file = new File(fileName);
		if (file.exists()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean isFileExist(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Reads the stream in 50 KB chunks and truncates any existing content at path. On success the
	 * caller's stream has been closed, so it must not be reused.
	 */
	public static boolean writeFile(String path, InputStream is) {
		try {
			if (!FileUtil.createFile(path)) {
				return false;
			}
			FileOutputStream fo = new FileOutputStream(path);
			int count = -1;
			int maxLen = 50 * 1024;
			byte[] data = new byte[maxLen];
			while ((count = is.read(data)) != -1) {
				fo.write(data, 0, count);
			}
			fo.flush();
			fo.close();
			if (is != null) {
				is.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 递归删除目录以及目录下面的文件
	 * 
	 * @param path
	 */
	public static void deleteDirectory(File path) {
		// Deletes depth-first, children before their parent, because File.delete only removes
		// empty directories. A plain file skips the loop and is deleted directly.
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteDirectory(files[i]);
			}
		}
		path.delete();
	}

	/**
	 * 复制一个文件 到指定路径
	 * 
	 * @param oldPath
	 *            String 原文件路径 如：c:/a.txt
	 * @param newPath
	 *            String 复制后路径 如：f:/b.txt
	 */
	public static void copyFile(String oldPath, String newPath) {

		// The target is removed before the source is checked. If oldPath does not exist, newPath
		// ends up deleted and nothing is copied.
		FileUtil.deleteFile(newPath);

		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();

			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();

		}

	}

}
