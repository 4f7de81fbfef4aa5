/*
 * Starts file downloads through the system DownloadManager and handles their completion.
 * startDownload fills missing arguments with null and calls downloadBySystem, which enqueues a
 * request and records the returned id in mDownloadCache; if that throws, the URL is handed to a
 * VIEW intent instead. The receiver registered by the constructor reacts to completion broadcasts
 * only for ids in that cache, queries DownloadManager again for the file's path, URL and media
 * type, then passes url and path to the listener or, with no listener, opens the file through
 * installApplication. exitDownload must be called when the handler is finished so the receiver is
 * unregistered.
 */
package com.lanveria.app.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lanveria.app.debug.Log;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;

public class DownloadHandler {

    private static final String TAG_LOG = "DownloadHandler";
    private static final String DL_ID = "downloadId";
    /**
     * Set to true in init, so startDownload always tries DownloadManager first and uses the
     * browser path only when that attempt throws.
     */
    private boolean isUseSysDownload = false;
    private DownloadManager mDownloadManager;
    private Context mContext;
    /**
     * Keyed by the id that enqueue returns. Entries are added in downloadBySystem and never
     * removed here, and the receiver uses this map to tell this instance's downloads apart from
     * others.
     */
    private HashMap<Long, DownloadItem> mDownloadCache = new HashMap<Long, DownloadItem>();
    private SharedPreferences mSP;

	private OnCompleteListener mCompleteListener;
    
    public DownloadHandler(Context context) {
        this.mContext = context;
        // The receiver is registered during construction, so every instance holds a registration
        // until exitDownload runs.
        init();
    }

    private void init() {
        isUseSysDownload = true;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        regeisterReceiver();
    }
    
    private void regeisterReceiver() {	
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        filter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // the download provider's broadcasts come from outside the app
            mContext.registerReceiver(mDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mDownloadReceiver, filter);
        }
    }
    
    public void exitDownload() {
        unregeisterReceiver();
    }
    
    private void unregeisterReceiver() {
        // Call this once per instance; Android throws IllegalArgumentException when asked to
        // unregister a receiver that is no longer registered.
        if (null != mDownloadReceiver) {
            mContext.unregisterReceiver(mDownloadReceiver);
        }
    }

    /**
     * Each shorter overload passes null for the next argument, so startDownload(url) names the
     * file by the URL's MD5 and saves it in the public Downloads directory.
     */
    public void startDownload(String url) {
        startDownload(url, null);
    }

    public void startDownload(String url, String filePath) {
        startDownload(url, filePath, null);
    }

    public void startDownload(String url, String filePath, String title) {
        startDownload(url, filePath, title, null);
    }

    public void startDownload(String url, String filePath, String title, String desc) {
        if (isUseSysDownload) {
            try {
                // Any exception from building or enqueuing the request, including
                // DownloadManager.Request rejecting a non-HTTP(S) URI, falls back to the browser
                // path, which drops the title, path and description.
                downloadBySystem(url, filePath, title, desc);
            } catch (Exception e) { // 没这个下载程序
                // 使用浏览器下载
                downloadByBrowser(url);
            }
        } else {
            // 使用浏览器下载
            downloadByBrowser(url);
        }
    }

    private void downloadByBrowser(String url) {
        // For a URL ending in ".apk" this gives "apk" and the MIME type
        // "application/vnd.android.package-archive"; an unknown extension leaves mimeType null, so
        // the intent carries only the URI.
        String fileType = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        // Needed because mContext may not be an Activity, and starting an activity from another
        // kind of context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedkStartActivity(mContext, intent);
    }

    private void downloadBySystem(String url, String filePath, String title, String desc) {
        // 创建下载请求
        DownloadManager.Request down = new DownloadManager.Request(Uri.parse(url));
        // 设置允许使用的网络类型，这里是移动网络和wifi都可以
        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

        // With roaming disallowed, DownloadManager holds the download while the device is roaming
        // instead of failing it.
        down.setAllowedOverRoaming(false);

        String name = title;
        if (TextUtils.isEmpty(name)) {
            // The same URL always yields the same 32-character hex name, which is used both as the
            // notification title and as the file name in Downloads.
            name = string2MD5(url);
        }

        // 设置通知栏标题
        down.setTitle(name);

        if (!TextUtils.isEmpty(desc)) {
            down.setDescription(desc);
        }

        if (TextUtils.isEmpty(filePath)) {
            // The directory is created first because setDestinationInExternalPublicDir throws
            // IllegalStateException when it cannot be found or created, and startDownload turns
            // that into the browser fallback.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

            //SD卡的路径
            down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        } else {
            File file = new File(filePath);
            // A bare file name with no directory part gives a null parent, and the
            // NullPointerException on the next line also sends startDownload to the browser
            // fallback.
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            down.setDestinationUri(Uri.fromFile(file));
        }

        // The notification stays visible while the download runs and after it completes.
        down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadItem item = new DownloadItem();
        item.downloadId = mDownloadManager.enqueue(down);
        item.url = url;
        item.name = name;
        // Holds the caller's filePath, which is null when the default directory was used;
        // parseDownloadByItem fills it from COLUMN_LOCAL_URI when the download completes.
        item.path = filePath;
        // Stored only after enqueue succeeds, so a request that failed to queue never matches a
        // later broadcast.
        mDownloadCache.put(item.downloadId, item);
        Log.e("wanpg", "开始下载：" + item.downloadId);
    }
    
    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mSP.getLong("downloadId", 0));
        try {
            Cursor c = mDownloadManager.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                c.getInt(c.getColumnIndex(DownloadManager.COLUMN_URI));
                
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Log.v("down", "STATUS_PAUSED");
                    case DownloadManager.STATUS_PENDING:
                        Log.v("down", "STATUS_PENDING");
                    case DownloadManager.STATUS_RUNNING:
                        // 正在下载，不做任何事情
                        Log.v("down", "STATUS_RUNNING");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // 完成
                        Log.v("down", "下载完成");
                        break;
                    case DownloadManager.STATUS_FAILED:
                        // 清除已下载的内容，重新下载
                        Log.v("down", "STATUS_FAILED");
                        mDownloadManager.remove(mSP.getLong("downloadId", 0));
                        mSP.edit().clear().commit();
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG_LOG, e.toString());
        }
    }

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Falls back to 0 when the extra is absent.
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (!mDownloadCache.containsKey(downId)) {
                    return; // queued by another page's handler
                }
                // Refreshes name, path, URL and media type from DownloadManager; if the query
                // returns no row, the cached values are used unchanged.
                DownloadItem item = parseDownloadByItem(mDownloadCache.get(downId));
                
                if (null != mCompleteListener) {
                	mCompleteListener.onComplete(item.url, item.path);
                } else {
	            	// 直接安装应用程序
					installApplication(mContext, item.path, item.type);
                }
            }
            
            if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Log.e("wanpg", "ACTION_NOTIFICATION_CLICKED:" + downId);
            }

            if (action.equals(DownloadManager.ACTION_VIEW_DOWNLOADS)) {
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Log.e("wanpg", "ACTION_VIEW_DOWNLOADS:" + downId);
            }
        }
    };
    
    /**
     * 对字符串进行MD5加密
     */
    private static String string2MD5(String s) {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            byte[] strTemp;
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            char[] arr = s.toCharArray();
            byte[] byteArr = new byte[arr.length];
            for (int i = 0; i < arr.length; i++) {
				// Each char is cut to its low 8 bits, so ASCII URLs hash as their own bytes while
				// characters above 255 lose their high bits.
				byteArr[i] = (byte) arr[i];
			}
            
            mdTemp.update(byteArr);
            strTemp = mdTemp.digest();
            StringBuffer strBuff = new StringBuffer();
            for (int i = 0; i < strTemp.length; i++) {
                int value = strTemp[i] & 0x000000ff;
                // Pads values below 16 with a leading zero so every byte takes two characters: 10
                // becomes "0a" and 255 stays "ff", so the 16-byte digest always gives 32
                // characters.
                if (value < hexDigits.length) {
                    strBuff.append("0");
                }
                strBuff.append(Integer.toHexString(value));
            }
            return strBuff.toString();
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
    }

    private DownloadItem parseDownloadByItem(DownloadItem item) {

        Cursor c = null;
        try {
            c = mDownloadManager.query(new DownloadManager.Query().setFilterById(item.downloadId));
            if (c.moveToFirst()) {
                String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                item.name = title;
                String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                // a failed or cancelled download has no local file, so its path stays empty
                if (TextUtils.isEmpty(item.path) && localUri != null) {
                	item.path = localUri.replace("file://", "");
                }
                if (TextUtils.isEmpty(item.url)) {
                	item.url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                }
                item.type = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            }
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    Log.e(TAG_LOG, e.toString());
                }
            }
        }

        return item;
    }

    private DownloadItem parseDownload(long downId) {

        Cursor c = null;
        try {
            c = mDownloadManager.query(new DownloadManager.Query().setFilterById(downId));
            if (c.moveToFirst()) {
                String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                DownloadItem downloadItem = new DownloadItem();
                downloadItem.downloadId = downId;
                downloadItem.name = title;
                downloadItem.path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).replace("file://", "");
                downloadItem.url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                downloadItem.type = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                return downloadItem;
            }
        } catch (Exception e) {
            Log.e(TAG_LOG, e.toString());
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    Log.e(TAG_LOG, e.toString());
                }
            }
        }

        return null;
    }
    
	/**
	 * 安装应用程序
	 * 
	 * @param appPath 应用程序路径
	 */
	public boolean installApplication(Context context, String appPath,String mimeType ) {
		// Even a path on internal storage returns false while external storage is not mounted.
		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			return false;
		}
		if (TextUtils.isEmpty(appPath)) {
			return false;
		}
		// Stripping the prefix lets the method accept either a file URI string or a plain path.
		String path = appPath.replace("file://", "");
		Log.d("wanpg", "程序的地址："+path);
		File apkFile = new File(path);
		
		if(apkFile.exists()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A null mimeType leaves the intent with only its data URI.
			intent.setDataAndType(Uri.fromFile(new File(path)),mimeType);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			safedkStartActivity(context, intent);
	        return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Passing null brings back the default behaviour of opening the file when a download
	 * completes.
	 */
	public void setCompleteListener(OnCompleteListener listener) {
		mCompleteListener = listener;
    }

	/**
	 * An inner class, so each item keeps a reference to the handler that created it.
	 */
	public class DownloadItem {
        public long downloadId;
        public String url;
        public String path;
        public String name;
        public String type;
    }
	
	public interface OnCompleteListener {
		/**
		 * path is the caller's filePath if one was given, otherwise the local file path from
		 * DownloadManager, and stays empty when no local file exists.
		 */
		public void onComplete(String url, String path);
	}

	public static void safedkStartActivity(Context context,
			Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		// A null intent starts nothing and returns silently.
		if (intent == null)
			return;
		
		context.startActivity(intent);
	}

}
