/*
 * Android service that downloads a file on a background thread through FileDownloader and reports
 * the outcome to the game's Lua side. There are two paths: the online-version download, started by
 * an intent or through DownloadServiceBinder and held in mDownloader, which broadcasts percent
 * progress and records it in the usrInfo preferences; and the offline update, held in mUpdater,
 * which shows a progress notification and then a tap-to-install one. Intent-started downloads of
 * both kinds end in onDownloadFinished, which saves the APK path and package details and raises
 * the updateAPK Lua event; failures raise the same event with no argument. stopDownloader, also
 * run by onDestroy, stops both downloaders and clears the downloading flag.
 */
package com.lanveria.downloader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.downloader.network.DownloadFinishListener;
import com.lanveria.downloader.network.DownloadProgressListener;
import com.lanveria.downloader.network.DownloaderCreatedListener;
import com.lanveria.downloader.network.FileDownloader;
import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.downloader.util.AppCheckHelper;
import com.lanveria.downloader.util.LocalBroadcastUtil;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.GameActivity;
import com.lanveria.enginethailandqp.main.R;
import com.lanveria.util.JsonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {
	
	private NotificationManager mManager;
	private static final String TAG = DownloadService.class.getSimpleName();
	/**
	 * Downloader for the online-version path; assigned on the worker thread and checked by
	 * download to refuse a second start while it is downloading.
	 */
	private FileDownloader mDownloader;
	/**
	 * Downloader for the offline-update path; updateLocalVersion checks only this one,
	 * independently of mDownloader.
	 */
	private FileDownloader mUpdater;
	/**
	 * Id of the finished notification; the in-progress notification is posted under
	 * R.layout.dfqp_main, so the two are shown and cancelled independently.
	 */
	private static final int OFFLINE_VERSION_DOWNLOAD_FINISHED_NOTIFY_ID = 1;
	private static final String CHANNEL_ID = "download";
	
	private DownloadServiceBinder mBinder;
	
	/**
	 * Offline-update progress notification, built on the first progress callback and set back to
	 * null whenever it is cancelled so the next update rebuilds it.
	 */
	private Notification mUpdateNotifcation; 
	/**
	 * Intent extra choosing the download kind; onStart defaults it to TYPE_DOWNLOAD_ONLINE_VERSION
	 * when absent.
	 */
	public static final String KEY_START_TYPE = "start_type";
	
	public static final String KEY_DOWNLOAD_PATH = "download_path";
	public static final String KEY_SAVE_PATH = "save_path";
	public static final String KEY_THREAD_NUM = "thread_num";
	public static final String KEY_PROGRESS = "download_progress";
	
	/**
	 * 下载在线版本包
	 */
	public static final int TYPE_DOWNLOAD_ONLINE_VERSION = 1;
	/**
	 * 下载离线版本包更新
	 */
	public static final int TYPE_UPDATE_OFFLINE_VERSION = 2;
	
	@Override
	public void onCreate() {
	    mManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);    //获取通知管理器
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        // Notification channels exist only from API 26; creating a channel that already exists
	        // again does nothing, so repeated onCreate calls are harmless.
	        mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_download_name), NotificationManager.IMPORTANCE_LOW));
	    }
	    super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// A single binder instance is created on first bind and returned for every later bind.
		if (mBinder == null) {
			mBinder = new DownloadServiceBinder();
		}
		return mBinder;
	}

	/**
	 * 服务接口，以便外部直接调用service中的方法
	 */
	public class DownloadServiceBinder extends Binder{
		/**
		 * Forwards to the six-argument download, so the caller's listeners take the place of the
		 * broadcast/preference handlers used for intent-started downloads; the same busy check
		 * applies.
		 */
		public void startDownload(final String path, File saveDir, int threadNum, DownloadProgressListener pListener, DownloadFinishListener fListener, DownloaderCreatedListener cListener){
			download(path, saveDir, threadNum, pListener, fListener, cListener);
		}
		
		public void stopDownload(){
			DownloadService.this.stopDownloader();
		}
		
		/**
		 * Returns 0 when no online download has been created yet or after stopDownloader cleared
		 * it.
		 */
		public int getFileSize(){
			if (mDownloader != null) {
				return mDownloader.getFileSize();
			}
			return 0;
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default Service implementation calls the deprecated onStart below, which is where
		// the start intent is actually handled.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Without writable external storage no download starts; Lua instead gets status 1 in
		// version_status and an updateAPK event with no argument.
		if (!SDTools.isExternalStorageWriteable()) {
			GameActivity.mActivity.runOnLuaThread(new Runnable() {

				@Override
				public void run() {
					Dict.setInt("version_status", "status", 1);
					HandlerManager.getHandlerManager().luaCallEvent("updateAPK", null);
				}
			});
			return;
		}
		
		if (intent != null) {
			int startType = intent.getIntExtra(KEY_START_TYPE, TYPE_DOWNLOAD_ONLINE_VERSION);
			String downloadUrl = intent.getStringExtra(KEY_DOWNLOAD_PATH);
			String saveDir     = intent.getStringExtra(KEY_SAVE_PATH);
			// Both the URL and the save directory are required; if either is missing the intent is
			// ignored.
			if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(saveDir)) {
				switch (startType) {
					case TYPE_DOWNLOAD_ONLINE_VERSION:
						// Thread count defaults to 1 when the extra is absent.
						int threadNum = intent.getIntExtra(KEY_THREAD_NUM, 1);
						//下载方式
						download(downloadUrl, new File(saveDir), threadNum);
						
						break;
					case TYPE_UPDATE_OFFLINE_VERSION:
						
						//更新离线方式
						updateLocalVersion(downloadUrl, new File(saveDir));
						
						break;
	
					default:
						break;
				}
			} else {
				return;
			}
		}
		
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		// Stops both downloaders and clears the downloading flag before removing the progress
		// notification.
		stopDownloader();
		cancelNotifies();
		super.onDestroy();
	}
	
	private void updateLocalVersion(final String downloadUrl, final File saveDir){
		try {
			// A new update request is ignored while an assigned updater reports it is still
			// downloading.
			if (mUpdater != null) {
				if (mUpdater.isDownloading()) {
					return;
				}
			}
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Offline updates always use one thread and pass no created-listener.
						mUpdater = new FileDownloader(DownloadService.this, downloadUrl, saveDir, 1, null);
						mUpdater.setDownloadProgressListener(new DownloadProgressListener() {
							
							@Override
							public void onDownloadSize(int size) {
								// Built on the first progress callback; FLAG_NO_CLEAR keeps the
								// user from swiping it away while the download runs.
								if (mUpdateNotifcation ==null) {
									mUpdateNotifcation=newNotification();
									mUpdateNotifcation.icon=R.drawable.push;
									mUpdateNotifcation.tickerText = "2131820642下载中";
									mUpdateNotifcation.contentView=new RemoteViews(getPackageName(), R.layout.dfqp_notification_downloading);
									// API 31 and later require a mutability flag on every
									// PendingIntent; older versions get 0.
									int flag = 0;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
										flag |= PendingIntent.FLAG_IMMUTABLE;
									}
									PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, new Intent(),flag );
									mUpdateNotifcation.contentIntent=contentIntent;
									mUpdateNotifcation.flags |= Notification.FLAG_NO_CLEAR;
								}
								// Percent is bytes done over total: 512 of 2048 bytes gives
								// (int)(0.25 * 100) = 25, which also sets the 0–100 progress bar.
								int percent = (int)((float)size / mUpdater.getFileSize() * 100);
								mUpdateNotifcation.contentView.setTextViewText(R.id.tvProgress, "2131820642下载中：" + percent + "%");    //设置进度
								mUpdateNotifcation.contentView.setProgressBar(R.id.pbProgress, 100, percent, false);
								// Posting again under the same id replaces the previous progress
								// notification instead of adding another.
								mManager.notify(R.layout.dfqp_main, mUpdateNotifcation);
								
							}
						});
						mUpdater.setDownloadFinishListener(new DownloadFinishListener() {
							
							@Override
							public void onDownloadFinshed(String savePath) {
								// The progress notification is swapped for the install
								// notification before the shared completion handling runs.
								onFinishedUpdateNotification(savePath);
								onDownloadFinished(savePath);
								
							}
						});
						try {
							mUpdater.syncDownload();
						} catch (Exception e) {
							// A failed download removes the progress notification and sends
							// updateAPK with no argument; the outer catch handles failures while
							// creating or configuring the updater.
							e.printStackTrace();
							if (mUpdateNotifcation != null) {
								mManager.cancel(R.layout.dfqp_main);	
								mUpdateNotifcation = null;
							}
							GameActivity.mActivity.runOnLuaThread(new Runnable() {
								
								@Override
								public void run() {
									HandlerManager.getHandlerManager().luaCallEvent("updateAPK", null);
								}
							});
						}
					
					} catch (Exception e ) {
						e.printStackTrace();
						GameActivity.mActivity.runOnLuaThread(new Runnable() {
							
							@Override
							public void run() {
								HandlerManager.getHandlerManager().luaCallEvent("updateAPK", null);
							}
						});
					}
				}
			});
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
			GameActivity.mActivity.runOnLuaThread(new Runnable() {
				
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("updateAPK", null);
				}
			});
		}
	}
	
	private void onFinishedUpdateNotification(final String savePath) {
		// The progress notification is removed and its field cleared so a later update builds a
		// new one.
		mManager.cancel(R.layout.dfqp_main);	
		mUpdateNotifcation = null;
		Notification notification = newNotification();
		notification.icon = R.drawable.push;
		notification.tickerText = "2131820642下载完毕";
		notification.contentView =  new RemoteViews(getPackageName(), R.layout.dfqp_notification_finish);
		int flag = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flag |= PendingIntent.FLAG_IMMUTABLE;
		}
		// Tapping opens the install intent for the saved APK, and FLAG_AUTO_CANCEL dismisses the
		// notification on that tap.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, ApkInstallHelper.getInstallApkIntentbypassQQ(this, savePath), flag);
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mManager.notify(OFFLINE_VERSION_DOWNLOAD_FINISHED_NOTIFY_ID, notification);
	}

	/** A notification on the download channel (Android 8 and later drop one without a channel). */
	private Notification newNotification() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID).build() : new Notification();
	}

	private void download(final String downloadUrl, final File saveDir, final int nThreadNum){
	
		// Default listeners for intent-started online downloads: progress goes to the broadcast
		// and preferences, completion to onDownloadFinished, and no created-listener is passed.
		download(downloadUrl, saveDir, nThreadNum, new DownloadProgressListener() {
			
			@Override
			public void onDownloadSize(int size) {				
				updateNotification(size);
			}
		}, new DownloadFinishListener() {
			
			@Override
			public void onDownloadFinshed(String savePath) {
				onDownloadFinished(savePath);
				
			}
		}, null);
	}
	
	private void onDownloadFinished(final String savePath){
		try {
			// Completion state sets downStatus and downloading to 0 and saves the APK path,
			// overwriting the 1 values saveInXML wrote during progress.
			SharedPreferences mPreferences = getSharedPreferences(
					"usrInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = mPreferences.edit();

			edit.putString("downloadApkPath", savePath);
			// 下载完成
			edit.putInt("downStatus", 0);
			edit.putInt("downloading", 0);
			
			// Package details are read from the downloaded file; if this returns null, only
			// apk_path is sent to Lua and no package keys are stored.
			final PackageInfo info = AppCheckHelper.getUninstalledApkInfo(getApplicationContext(), savePath);
			final Map<String, String> arg = new HashMap<String, String>();
			arg.put("apk_path", savePath);
			if (info != null)
			{
				arg.put("package_version_code", "" + info.versionCode);
				arg.put("package_version_name", info.versionName);
				arg.put("package_name", info.packageName);
				edit.putString("downloadApkPackageName", info.packageName);
				edit.putString("downloadApkVersionName", info.versionName);
				edit.putInt("downloadApkVersionCode", info.versionCode);
			}
			
			// commit writes synchronously, so the preferences are saved before the Lua event is
			// queued.
			edit.commit();
			
			final JsonUtil json = new JsonUtil(arg);
			
			GameActivity.mActivity.runOnLuaThread(new Runnable() {
				
				@Override
				public void run() {
					// Status 3 in version_status goes with the JSON of apk_path and any package
					// fields.
					Dict.setInt("version_status", "status", 3);
					HandlerManager.getHandlerManager().luaCallEvent("updateAPK", json.toString());
				}
			});
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateNotification(int size) {
		if (mDownloader != null) {
			// Percent is taken against the current downloader's total; progress arriving after
			// stopDownloader set mDownloader to null is dropped.
			int percent = (int) ((float) size / mDownloader.getFileSize() * 100);

			String url = mDownloader.getDownloadUrl();
			
			// 广播进度
			broadcastProgress(percent);
			// 保存进度
			saveInXML(percent, url);
		}
	}

	/*
	 * 保存下载进度和状态
	 */
	private void saveInXML(int progress, final String url) {
		SharedPreferences mPreferences = getSharedPreferences(
				"usrInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPreferences.edit();
		// Runs on every progress callback, each time committing the percent, status 1, downloading
		// 1 and, when non-empty, the URL.
		edit.putInt("downProgress", progress);
		edit.putInt("downStatus", 1);
		edit.putInt("downloading", 1);
		if (!TextUtils.isEmpty(url)) {
			edit.putString("downUrl", url);
		}
		edit.commit();

	}

	/*
	 * 进度广播
	 */
	private void broadcastProgress(int progress) {
		LocalBroadcastUtil.sendDownloadUpdateBroadcast(progress);
	}
	
	/**
	 * Returns at once while mDownloader reports it is downloading; otherwise all work, including
	 * clearing earlier results, runs on a new thread.
	 */
	private void download(final String downloadUrl, final File saveDir, final int nThreadNum, final DownloadProgressListener p_Listener, final DownloadFinishListener f_Listener, final DownloaderCreatedListener c_Listener){
		if (mDownloader != null) {
			if (mDownloader.isDownloading()) {
				return;
			}
		}
		
		try {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						
						SharedPreferences mPreferences = getSharedPreferences(
								"usrInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = mPreferences.edit();
						// Results of any earlier download are cleared before the new one starts,
						// so an old APK path and package details are not left beside the new
						// progress.
						edit.remove("downloadApkPath");
						edit.remove("downStatus");
						edit.remove("downloadApkPackageName");
						edit.remove("downloadApkVersionName");
						edit.remove("downloadApkVersionCode");
						edit.remove("downloading");
						edit.commit();
						
						// A new downloader replaces any finished or stopped one; the
						// created-listener, if given, goes to its constructor.
						mDownloader = new FileDownloader(DownloadService.this, downloadUrl, saveDir, nThreadNum, c_Listener);

						mDownloader.setDownloadProgressListener(p_Listener);
						mDownloader.setDownloadFinishListener(f_Listener);

						try {
							mDownloader.syncDownload();
						} catch (Exception e) {
							e.printStackTrace();
							// On a download failure only the downloading flag is removed, leaving
							// downProgress and downUrl as last saved, and Lua gets updateAPK with
							// no argument.
							DownloadService.this.getSharedPreferences("usrInfo", Context.MODE_PRIVATE).edit().remove("downloading").commit();
							GameActivity.mActivity.runOnLuaThread(new Runnable() {
								
								@Override
								public void run() {
									HandlerManager.getHandlerManager().luaCallEvent("updateAPK", null);
								}
							});
						}

					} catch (Exception e1) {
						e1.printStackTrace();
						SharedPreferences mPreferences = DownloadService.this.getSharedPreferences("usrInfo", Context.MODE_PRIVATE);
						mPreferences.edit().remove("downloading").commit();
						GameActivity.mActivity.runOnLuaThread(new Runnable() {
							
							@Override
							public void run() {
								HandlerManager.getHandlerManager().luaCallEvent("updateAPK", null);
							}
						});
					}
				}
			});
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
			GameActivity.mActivity.runOnLuaThread(new Runnable() {
				
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("updateAPK", null);
				}
			});
		}
	}
	
	private void stopDownloader(){
		if (mDownloader != null) {
			// Both downloaders are stopped and dropped, so a later start creates new ones; the
			// downloading flag is removed even when neither downloader existed.
			mDownloader.stopDownload();
			mDownloader = null;
		}
		
		if (mUpdater != null) {
			mUpdater.stopDownload();
			mUpdater = null;
		}
		
		SharedPreferences mPreferences = getSharedPreferences(
				"usrInfo", Context.MODE_PRIVATE);
		mPreferences.edit().remove("downloading").commit();
	}
	
	private void cancelNotifies(){
		if (mUpdateNotifcation != null) {
			mManager.cancel(R.layout.dfqp_main);
			mUpdateNotifcation = null;
		}
	}
	
}
