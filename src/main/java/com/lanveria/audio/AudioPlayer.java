/*
 * Plays 16-bit mono PCM at 8000 Hz, pushed in by addData, through a stream-mode AudioTrack on a
 * dedicated thread. startPlaying launches run, which sets up the track, drains the shared queue in
 * playFromList while isPlaying holds, and then stops and releases the track. stopPlaying clears
 * the flag and waits for that thread.
 */
package com.lanveria.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.lanveria.videodemo.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayer implements Runnable{
	String LOG = "AudioPlayer ";
	private static AudioPlayer player;
	private AudioTrack audioTrack;
	private ArrayBlockingQueue<AudioData>  dataList;
	private volatile boolean isPlaying = false;
	private Thread playThread;
	private AudioData playData;


	private AudioPlayer(){
		dataList = new ArrayBlockingQueue<AudioData>(
				200);
	}

	public static AudioPlayer getInstance(){
		if (player == null) {
			player = new AudioPlayer();
		}
		return player;
	}

	/**
	 * Each frame is copied at its exact size; the 200-slot queue makes add throw
	 * IllegalStateException when it is full.
	 */
	public void addData(byte[] data, int size) {
		AudioData frame = new AudioData();
		frame.setSize(size);
		byte[] realData = new byte[size];
		System.arraycopy(data, 0, realData, 0, size);
		frame.setRealData(realData);
		dataList.add(frame);
	}
	private boolean initAudioTrack(){
		int buffersize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize reports failure with a negative value, so no track is built in that
		// case.
		if (buffersize<0) {
			Log.e(LOG,LOG+"initialize error!");
			return false;
		}
		LogUtils.e("ILBC", "Player初始化的 buffersize是 " + buffersize);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,   
				8000, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, 
				AudioFormat.ENCODING_PCM_16BIT,
				buffersize,
				AudioTrack.MODE_STREAM);
		audioTrack.setStereoVolume(1f, 1f);  
		audioTrack.play();
		
		return true;
	}
	private void playFromList() throws IOException {//请求AudioData并播放
		while (isPlaying) {
			try {
				//队列中积累超过10帧时才写入播放
				while(dataList.size() > 10){
					playData = dataList.poll(1L, TimeUnit.MILLISECONDS);
					LogUtils.e("ILBC", "播放一次数据 剩余buffer size " + dataList.size());
					audioTrack.write(playData.getRealData(),0,playData.getSize());
				}
				Thread.sleep(2L);
			} catch (Exception e) {
				break;
			}
		}
	}
	public void startPlaying(){
		if (isPlaying) {
			LogUtils.e("ILBC", "验证播放器是否打开" + isPlaying);
			return;
		}
		// Set before the thread starts so a second startPlaying is refused; it stays true if init
		// fails.
		isPlaying = true;
		playThread = new Thread(this);
		playThread.start();
	}
	@Override
	public void run() {
		if(! initAudioTrack()){
			LogUtils.e("ILBC", "播放器初始化失败");
			return;
		}
		LogUtils.e("ILBC", "开始播放");
		try {
			playFromList();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The track is stopped and released only when it is still in the playing state.
		if (audioTrack != null) {  
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {  
				audioTrack.stop();
				audioTrack.release();
			}  
		}
		
		LogUtils.e("ILBC", "end playing");
	}
	public void stopPlaying(){
		// The thread notices this on its next loop check and is waited for; pending frames are
		// discarded.
		isPlaying = false;
		dataList.clear();
		if (playThread != null) {
			try {
				playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
