/*
 * Sends encoded audio frames queued by addData on its own thread, making one ApiUtils call per
 * frame stamped with the current time. startSending sets the flag and launches run; stopSending
 * clears the flag and the queue without waiting for the thread.
 */
package com.lanveria.audio;

import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.LogUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioSender implements Runnable{
	String LOG = "AudioSender ";
	private volatile boolean isSending = false;
	private ArrayBlockingQueue<AudioData> dataList;

	private InetAddress ip;
	private int port;
	DatagramPacket dataPacket;
	DatagramSocket socket;

	public AudioSender(){
		dataList = new ArrayBlockingQueue<AudioData>(
				200);
	}
	public void addData(byte[] bs, int size) {
		AudioData frame = new AudioData();
		frame.setSize(size);
		byte[] realData = new byte[size];
		System.arraycopy(bs, 0, realData, 0, size);
		frame.setRealData(realData);
		dataList.add(frame);
	}
	private void sendData(byte[] data,int size){
		// The size argument goes unused, because the array passed in already holds exactly the
		// frame's bytes.
		ApiUtils.SendAudioData(data, System.currentTimeMillis());
	}
	public void startSending() {
		isSending = true;
		new Thread(this).start();
	}
    public void stopSending() {
		isSending = false;
		dataList.clear();
	}
    @Override
	public void run() {
		AudioData frame;
		LogUtils.e("ILBC", "start....");
		while (isSending) {
		// An empty queue is rechecked at once, with no pause.
		if (dataList.size() <= 0) {
				continue;
			}
			try {
				frame = dataList.poll(1L,TimeUnit.MILLISECONDS);
				sendData(frame.getRealData(),frame.getSize());
			} catch (Exception e) {
				break;
			}
		}//end loop
		LogUtils.e("ILBC", "audio send stop!!!!");
	}
}
