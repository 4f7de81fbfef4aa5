/*
 * Lazily created singleton that tracks headset plugging. A registered broadcast receiver turns
 * plug and unplug intents into messages on the SDK handler. isHeadsetExists() reads the kernel
 * switch state directly. unregister() must come before release(), because release() clears the
 * context that unregister() uses.
 */
package com.lanveria.videodemo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lanveria.videosdk.LanveriaVoice;

import java.io.FileNotFoundException;
import java.io.FileReader;

public class HeadSetUtils {
	private static final String HEADSET_STATE_PATH = "/sys/class/switch/h2w/state";
	private static byte[] mLock = new byte[0];
	private static HeadSetUtils mUtils;
	private Context mContext;
	private HeadSetReceiver headSet;
	
	public HeadSetUtils(Context context){
		this.mContext = context;
	}
	
	/**
	 * Double-checked creation; only the context passed on the first call is kept, and later
	 * contexts are ignored until release().
	 */
	public static HeadSetUtils getInstance(Context context){
		if(mUtils == null){
			synchronized (mLock) {
				if(mUtils == null){
					mUtils = new HeadSetUtils(context);
				}
			}
		}
		return mUtils;
	}
	
	/**
	 * Clears the singleton so the next getInstance() builds a new one; the receiver is not
	 * unregistered here.
	 */
	public void release(){
		mUtils = null;
		if(mContext != null){
			mContext = null;
		}
	}
	
	
	/**
	 * Each call makes a new receiver, and unregister() removes only the most recent one.
	 */
	public void register(){
		headSet = new HeadSetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		mContext.registerReceiver(headSet, filter);
	}
	
	public void unregister(){
		mContext.unregisterReceiver(headSet);
	}

	/**
	* 判断是否有外接耳机
	*/
	public boolean isHeadsetExists() {
		char[] buffer = new char[1024];
		int count = 0;
		int state = 0;
		try {
			FileReader file = new FileReader(HEADSET_STATE_PATH);
			count = file.read(buffer, 0, 1024);
			state = Integer.valueOf((new String(buffer, 0, count)).trim());
		} catch (FileNotFoundException e) {
			Log.e("FMTest", "This kernel does not have wired headset support");
		} catch (Exception e) {
			Log.e("FMTest", "", e);
		}
		return state != 0;
	}
	
	public class HeadSetReceiver extends BroadcastReceiver{
		private static final String TAG = "HeadsetPlugReceiver";
		@Override
		public void onReceive(Context context, Intent intent) {
			// state 0 posts HEAD_SET_NOT_CONNECT and 1 posts HEAD_SET_CONNECT; other values and
			// intents without the extra are ignored.
			if (intent.hasExtra("state")) { 
				if(intent.getIntExtra("state", 0)==0){
					if(LanveriaVoice.getInstance() != null){
						LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.HEAD_SET_NOT_CONNECT);//耳机拔出
					}
				}else if(intent.getIntExtra("state", 0)==1){
					if(LanveriaVoice.getInstance() != null){
						LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.HEAD_SET_CONNECT);//耳机插入
					}		
				}
			} 			
		}
		
	}
	
}
