/*
 * Extracts zip archives from a file path or a stream into a folder, packs one file into a new zip,
 * clears old update folders, and reads or clears a trailer stored at the end of a zip's comment.
 * Both extract methods check each entry's resolved path with isInsideDir and skip entries that
 * would land outside the target folder. The trailer sits at the file's tail as a 4-byte
 * little-endian number, a 2-byte little-endian length and the COMMENT_FLAG bytes. getZipComment
 * decodes the trailer with stream2Short and unsigned4BytesToInt, and resetZipComment uses the same
 * length to find and zero the comment-length field just before it. Failures are logged or printed
 * and returned as false, null or an empty string rather than thrown.
 */
package com.lanveria.app.file;

import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip 文件解压压缩操作
 */
public class ZipUtil {
	private static final String TAG = "ZipUtil";
	/**
	 * Marker bytes that must end the file before getZipComment reads a value; resetZipComment uses
	 * only their count to locate the length field.
	 */
	private static final byte[] COMMENT_FLAG = {'b','o','y','a','a'};
	/**
	 * Decimal form of an unsigned 32-bit value with every bit set (0xFFFFFFFF); getZipComment
	 * treats a decoded value equal to it as empty.
	 */
	private static final String COMMENT_MAX_VALUE = "4294967295";
	private static final int SHORT_LEN = 2;
	//解压zip文件(字符串路径)
	public boolean Unzip(String zipFile){		
		Log.i(TAG,"getUpdate zip :" + zipFile + " 开始解压");
		boolean result = false;
		int index = 0;
		// Entries go into the zip's own folder, e.g. "/sd/update/a.zip" unzips into "/sd/update/";
		// a path with no "/" skips extraction and returns false.
		index = zipFile.lastIndexOf("/");
		if (index != -1) {
			String unzipPath = zipFile.substring(0, index) + "/";
			try {
				FileInputStream fis = new FileInputStream(zipFile);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));				
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					int size;
					byte[] buffer = new byte[4096];
					String name = ze.getName();
						File newFile = new File(unzipPath + name);
						File entryDir = new File(newFile.getParent());
						String path="";
						path=entryDir.getCanonicalPath();	
						// Entries whose canonical path leaves the folder, such as "../x", are
						// logged and skipped without failing the whole extraction.
						if (!isInsideDir(newFile, unzipPath)) {
							Log.i(TAG,"error:entryDir Unzip path :" +path);
							continue;
						}
						// Directory entries write nothing; folders are made on demand from each
						// file entry's parent.
						if (ze.isDirectory()) {
							
						} else {							
							if (!entryDir.exists())
								entryDir.mkdirs();
							// An existing file with this name is truncated and overwritten.
							FileOutputStream fos = new FileOutputStream(newFile);
							BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
							while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
								bos.write(buffer, 0, size);
							}
							bos.flush();
							bos.close();
						}						
				}
				zis.close();	
				// Reached only when every entry was read without an IOException; skipped entries
				// still count as success.
				result = true;
				Log.i(TAG,"getUpdate zip :" + zipFile + " 解压成功");
			} catch (FileNotFoundException e) {
				Log.i(TAG,e.toString());
			} catch (IOException e) {
				Log.i(TAG,e.toString());
			}
		}		
		return result;
	}
	//解压zip文件.zip压缩包以流的形式传入，解压到unzipPath目录中
	public boolean Unzip(InputStream zipFile,String unzipPath){
		Log.i(TAG,"getUpdate zip : 开始解压");
		boolean result = false;
		try {			
			// Closing zis at the end also closes the caller's stream.
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zipFile));				
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				int size;						
				byte[] buffer = new byte[8192];
				String name = ze.getName();
				if(ze.isDirectory()){
					continue;
				}
				// Names are appended to unzipPath as is, so it needs a trailing separator: "/a/b"
				// with "x.txt" gives "/a/bx.txt", which isInsideDir then rejects.
				File newFile = new File(unzipPath + name);
				//获取文件所在目录
				File entryDir = new File(newFile.getParent());
				String path="";
				//获得规范路径
				path=entryDir.getCanonicalPath();	
				//如果解压后路径和实际的路径不匹配，异常
				if (!isInsideDir(newFile, unzipPath)) {
					Log.i(TAG,"error:entryDir Unzip path :" +path);
					continue;
				}
				if (!entryDir.exists())
					entryDir.mkdirs();
				//如果已经存在，则删除
				if (newFile.exists()) {
					newFile.delete();
				}
				//文件实际创建在这个地方
				newFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(newFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
				while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, size);
				}
				//从缓冲区把字节码写入文件，并释放缓冲区
				bos.flush();
				//关闭文件流
				bos.close();						
			}
			zis.close();	
			result = true;
			Log.i(TAG,"getUpdate zip : 解压成功");
		} catch (FileNotFoundException e) {
			Log.i(TAG,e.toString());
		} catch (Exception e) {
			Log.i(TAG,e.toString());
		}		
		return result;
	}
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
	 * separator is added to the base so that a sibling such as "/data/u2" does not pass as inside
	 * "/data/u"; the base folder itself also counts as inside.
	 */
	private static boolean isInsideDir(File file, String baseDir) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	//压缩单个文件，file为源文件路径，zipFile为目的zip文件
	public String zipFile(String file, String zipFile) {
		File rootFile = new File(file);
		String zipName = null;
		try {
			BufferedInputStream origin = null;  
			FileInputStream dest = new FileInputStream(rootFile);      
			origin = new BufferedInputStream(dest);
			byte data[] = new byte[1024];
			//创建写文件流
			FileOutputStream fos = new FileOutputStream(zipFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			ZipOutputStream zip = new ZipOutputStream(bos); 
			ZipEntry entry = new ZipEntry(rootFile.getName());
			//写入条目
			zip.putNextEntry(entry);  
			int count;  
			//将数据读入缓存
			while((count = origin.read(data)) != -1) {
				//write写入
				zip.write(data, 0, count);
				zip.flush();     
			}
			origin.close();
			// Closing the zip stream finishes the entry, writes the central directory and closes
			// the file stream beneath it.
			zip.close();
			zipName = zipFile;
			} catch (FileNotFoundException e) {
				Log.i(TAG,e.toString());
			} catch (IOException e) {
				Log.i(TAG,e.toString());
			}
		return zipName;
	}
	public void deleteOlderFiles(){
		// Only these two folders under filesDir/update are cleaned, and Game.mActivity must
		// already be set.
		String [] files={"scripts","images"};
		for(String file:files){
			String root = Game.mActivity.getApplication().getFilesDir().toString()
					+ File.separator + "update" + File.separator
					+ file + File.separator;
			File update = new File(root);
			// Every child is removed except games, where only common and common2 are removed.
			// A folder that is missing (a fresh install) has nothing to remove.
			if (!update.isDirectory()) {
				continue;
			}
			for (File game : update.listFiles()) {
				// Inside games, only common and common2 are removed; every other game folder
				// stays.
				if(game.getName().equals("games")){
					for(File gameIn : game.listFiles()){
						if(gameIn.getName().equals("common")||gameIn.getName().equals("common2")){
							FileUtil.deleteDirectory(gameIn);
						}
					}
				}else{
					FileUtil.deleteDirectory(game);
				}
			}
		}
	}

	//short转换为2个字节的byte数组
	public static byte[] short2Stream(short v) {
		// Returns the buffer's whole 2-byte array with the low byte first, e.g. 4 gives {0x04,
		// 0x00}.
		ByteBuffer bb = ByteBuffer.allocate(SHORT_LEN);
		//设置字节序为小端
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putShort(v);
		//flip 的基本作用是将position限定为已经写的byte的大小，然后将position置为0，并将mark置无效，这样就可以轻松地使用get方法读取所有的byte。
		bb.flip();
		return bb.array();
	}
	public static short stream2Short(byte[] b, int index) {
		// Takes b[index] as the low byte and b[index+1] as the high byte, e.g. {0x04, 0x00} gives
		// 4; b needs at least index+2 bytes.
		ByteBuffer bb = ByteBuffer.allocate(SHORT_LEN);
		//设置字节序为小端
		bb.order(ByteOrder.LITTLE_ENDIAN);
		//刚开始2个字节容量，已经把数据存进去了0-1
		bb.put(b[index]);
		bb.put(b[index + 1]);
		return bb.getShort(0);
	}

	/**
	 * 重置连更包Comment字段
	 * @param filePath
	 */
	public static void resetZipComment(String filePath) {
		File apkFile = new File(filePath);
		RandomAccessFile accessFile = null;
		try {
			//随机读取类，可以任意赋指针
			accessFile = new RandomAccessFile(apkFile,"rw");
			//从文件的末尾开始读文件
			long flagIndex = accessFile.length() - COMMENT_FLAG.length - SHORT_LEN;
			byte[] buf = new byte[2];
			//seek 到 flagIndex的位置,从那里读文件
			accessFile.seek(flagIndex);
			//读取comment数据的长度字段
			accessFile.readFully(buf);
			short length = stream2Short(buf, 0);
			// The trailer is length+7 bytes, so the zip's own 2-byte comment-length field ends
			// right before it; with length 4 this seeks to 93-4-2 = 87. Writing zeros there makes
			// zip readers see an empty comment, and the flag is not checked first.
			accessFile.seek(flagIndex - length - SHORT_LEN);
			accessFile.write(new byte[] {(byte) 0,(byte) 0});
		} catch (Exception e) {
		}finally{
			if(accessFile != null){
				try {
					accessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 获取Zip文件的comment域
	 * @param filePath
	 * @return
	 */
	public static String getZipComment(String filePath){
		File file = new File(filePath);
		RandomAccessFile accessFile = null;
		String waybill = "";
		try {
			accessFile = new RandomAccessFile(file, "r");
			// The file is expected to end with a 4-byte value, a 2-byte little-endian length and
			// the 5-byte flag "lanveria"; the value is read only when the flag matches.
			long index = accessFile.length() - COMMENT_FLAG.length;
			accessFile.seek(index);
			//长度和COMMENT_FLAG一样是5
			byte[] buf = new byte[COMMENT_FLAG.length];
			//从文件读取标志
			accessFile.readFully(buf);
			String str = "";
			str = new String(buf, "UTF-8");
			// Flags are compared as UTF-8 text; a file without the flag returns "".
			if(new String(COMMENT_FLAG, "UTF-8").equals(str)){
				index = index - SHORT_LEN;
				accessFile.seek(index);
				buf = new byte[2];
				accessFile.readFully(buf);
				short length = stream2Short(buf, 0);
				// Only a 4-byte value is accepted; any other length leaves the result empty.
				if(length == 4){
					buf = new byte[length];
					// The value ends right before the length field: in a 100-byte file the flag
					// starts at 95, the length at 93 and the value at 89.
					accessFile.seek(index-length);
					accessFile.readFully(buf);
					waybill = String.valueOf(unsigned4BytesToInt(buf, 0));
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(accessFile != null){
				try {
					accessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// An all-ones value means no number is set.
		if(waybill.equals(COMMENT_MAX_VALUE)){
			waybill = "";
		}
		return waybill;
	}
	/**
	 * Reads four bytes little-endian as an unsigned number, e.g. {0x01,0x00,0x00,0x80} gives
	 * 2147483649; the int built by the shifts is negative here, so the mask on the long restores
	 * the unsigned value.
	 */
	public static long unsigned4BytesToInt(byte[] buf, int pos) { 
		int firstByte  = 0x000000FF & buf[pos]; 
		int secondByte = 0x000000FF & buf[pos+1]; 
		int thirdByte  = 0x000000FF & buf[pos+2]; 
		int fourthByte = 0x000000FF & buf[pos+3]; 
		return (((long) (fourthByte << 24 | thirdByte << 16 | secondByte << 8 | firstByte)) & 0xFFFFFFFFL); 
	}
}
