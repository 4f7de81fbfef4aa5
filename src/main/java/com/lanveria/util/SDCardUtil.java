/*
 * Resolves external-storage directory paths and creates, deletes and empties files and directories
 * on them. Each path getter uses the app's own external files directory on API levels above P and
 * the shared external storage root otherwise, and returns a string ending in "/". deleteDirectory
 * and clearDirectory call each other: clearing deletes files through deleteFile and subdirectories
 * through deleteDirectory, which clears each one before removing it, so a whole tree is removed
 * depth first.
 */
package com.lanveria.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lanveria.enginethailandqp.main.Game;

import java.io.File;
import java.io.IOException;

public class SDCardUtil {
	
	/**
	 * 判断SDCARD是否可用
	 * @return
	 */
	public static boolean isSDCardAvailable(){
		// SDCARD是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   
		// True only when the state equals MEDIA_MOUNTED, so a read-only mount counts as
		// unavailable.
		if (sdCardExist){      
			return true;
		}
		return false ;
	}

	/**
	 * 得到SDCARD path
	 * @return
	 */
	public static String getExternalStorageRootDirectory(){
		// 获取根目录
		String path = "";
		// Above P (API 29 and later) the app's own external files directory is used; at P and
		// below, the shared storage root. The trailing "/" lets callers append file names
		// directly.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
			path = Game.getInstance().getExternalFilesDir(null).getAbsolutePath()+"/";
		}else {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
		}
		return path;
	}
	public static String getExternalStorageDocumentsDirectory(){
		// 获取documents目录
		String path = "";
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
			path = Game.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()+"/";
		}else {
			// At P and below there is no Documents subfolder: the result is the same storage root
			// as getExternalStorageRootDirectory, which also holds for the Pictures and
			// ScreenShots getters.
			path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
		}
		return path;
	}
	public static String getExternalStoragePicturesDirectory(){
		// 获取图片目录
		String path = "";
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
			path = Game.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/";
		}else {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
		}
		return path;
	}
	public static String getExternalStorageScreenShotsDirectory(){
		// 获取ScreenShots目录
		String path = "";
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
			// DIRECTORY_SCREENSHOTS is read only inside the branch above P, where the constant
			// exists, since it was added in API 29.
			path = Game.getInstance().getExternalFilesDir(Environment.DIRECTORY_SCREENSHOTS).getAbsolutePath()+"/";
		}else {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
		}
		return path;
	}
	public static String getExternalStorageRootPath(){
		// 获取根目录
		String path = "";
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
			// Uses getPath rather than getAbsolutePath; the two agree whenever the returned File
			// is already absolute, so this normally matches getExternalStorageRootDirectory.
			path = Game.getInstance().getExternalFilesDir(null).getPath()+"/";
		}else {
			path = Environment.getExternalStorageDirectory().getPath()+"/";
		}
		return path;
	}

	/**
	 * 创建目录
	 * @param directoryPath
	 */
	public static void createDirectoryIfNotExist(String directoryPath){
		File f = new File(directoryPath);
		// mkdirs also creates missing parent directories; its boolean result is discarded, so
		// callers that depend on the directory must check it themselves.
		if (!f.exists() || !f.isDirectory()){
			f.mkdirs();
		}
	}
	
	/**
	 * 创建文件 , 如果文件已存在， 返回已存在文件file对象
	 * @param filePath
	 * @return
	 */
	public static File createFileIfNotExist(String filePath) throws IOException{
		File f = new File(filePath);
		// createNewFile throws IOException when the parent directory is missing, so callers create
		// the parent first, as getUUID does with createDirectoryIfNotExist. If a directory
		// occupies the path, createNewFile returns false and a File for that directory is
		// returned.
		if (!f.exists() || !f.isFile()){
			f.createNewFile();
		}
		return f;
	}
	
	/**
	 * 删除文件 
	 * @param filePath
	 * @return
	 */
	public static boolean deleteFile(String filePath){
		Log.i("===========DevTag====================", "SDCardUtil.deleteFile filePath = " + filePath);
		File f = new File(filePath);
		// Only regular files are removed. True means one was found and delete() was called on it;
		// a missing path or a directory gives false.
		if (f.exists() && f.isFile()){
			f.delete();
			return true ;
		}
		return false ;
	}
	
	/**
	 * 删除目录  
	 * @param directoryPath
	 * @return
	 */
	public static boolean deleteDirectory(String directoryPath){
		// A trailing separator is appended so the path is in the same form clearDirectory builds;
		// File drops it, so it does not change which entry is checked.
		if (!directoryPath.endsWith(File.separator)){
			directoryPath = directoryPath +File.separator;
		}
		File f = new File(directoryPath);
		if (f.exists() && f.isDirectory()){
			// File.delete removes only empty directories, so the contents are cleared first; a
			// failure there returns false and leaves the directory in place.
			if (!clearDirectory(directoryPath)){
				return false ;
			}
			if (f.delete()){
				return true ;
			}
		}
		return false ;
	}
		
	/**
	 * 清空目录  
	 * @param directoryPath
	 */
	public static boolean clearDirectory(String directoryPath){
		Log.i("===========DevTag====================", "SDCardUtil.clearDirectory directoryPath = " + directoryPath);
		if (!directoryPath.endsWith(File.separator)){
			directoryPath = directoryPath +File.separator;
		}
		File dirFile = new File(directoryPath);
		if (!dirFile.exists() || !dirFile.isDirectory()){
			Log.i("===========DevTag====================", "SDCardUtil.clearDirectory !dirFile.exists() || !dirFile.isDirectory() ");
			// 本地不存在此目录， 返回失败
			return false ;
		}
		boolean result = true ;
		File[] files = dirFile.listFiles();
		// An empty directory counts as successfully cleared.
		if (files.length == 0){
			Log.i("===========DevTag====================", "SDCardUtil.clearDirectory 文件夹为空 ");
			return true ;
		}
		// The loop stops at the first entry that fails, leaving later entries in place. Example:
		// with a.txt and sub/b.txt, a.txt goes through deleteFile, then deleteDirectory clears
		// sub/ (removing b.txt) and deletes sub, and result stays true.
		for (int i = 0 ; i < files.length ; i ++){
			if (files[i].isFile()){
				Log.i("===========DevTag====================", "SDCardUtil.clearDirectory 删除文件 ");
				result = deleteFile(files[i].getAbsolutePath());
				if (!result){
					break ;
				}
			}
			else {
				Log.i("===========DevTag====================", "SDCardUtil.clearDirectory 删除子目录 ");
				result = deleteDirectory(files[i].getAbsolutePath());
				if (!result){
					break ;
				}
			}
		}
		Log.i("===========DevTag====================", "clearDirectory result = " + result);
		return result ;
	}
}
