/*
 * Queues raw audio frames from callers and, on its own thread, runs each one through AudioCodec
 * and hands the encoded bytes to a fresh AudioSender, which it starts and stops along with itself.
 * Callers use getInstance, startEncoding, addData and stopEncoding, and the queue is shared
 * between the caller's thread and the encode thread.
 */
package com.lanveria.audio;

import com.lanveria.videodemo.utils.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

//编码线程，持有待编码的数据队列
public class AudioEncoder implements Runnable{
	String LOG = "AudioEncoder";
	private static AudioEncoder encoder;
	private volatile boolean isEncoding = false;
	private Thread encodeThread;
	private ArrayBlockingQueue<AudioData>  dataList;//AudioData队列


	//私有构造器
	private AudioEncoder(){
		dataList = new ArrayBlockingQueue<AudioData>(
				200);
	}

	//懒汉单例
	public static AudioEncoder getInstance(){
		if (encoder == null) {
			encoder = new AudioEncoder();
		}
		return encoder;
	}
	/**
	 * Copies the first size bytes so the caller may reuse its buffer; add throws
	 * IllegalStateException once 200 frames are waiting.
	 */
	public void addData(byte[] data, int size) {
		AudioData frame = new AudioData();
		frame.setSize(size);
		byte[] realData = new byte[size];
		System.arraycopy(data, 0, realData, 0, size);
		frame.setRealData(realData);
		dataList.add(frame);
	}
	public void startEncoding() {
		LogUtils.e("ILBC", "start encode thread");
		if (isEncoding) {
			LogUtils.e("ILBC", "encoder has been started  !!!");
			return;
		}
		isEncoding = true;
		encodeThread = new Thread(this);
		encodeThread.start();
	}
	/**
	 * Pending frames are dropped before the flag is cleared, and then the caller blocks until run
	 * has stopped its sender and returned.
	 */
	public void stopEncoding() {
		dataList.clear();
		isEncoding = false;
		if (encodeThread != null) {
			try {
				encodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void run() {
		AudioData frame;
		//启动发射器
		AudioSender sender = new AudioSender();
		sender.startSending();

		AudioCodec.audio_codec_init(30);
		int insize;
		while (isEncoding) {
			// Sleeping 20 ms while the queue is empty keeps the thread from spinning when idle.
			if (dataList.size() == 0) {
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			try {
				if (isEncoding) {
					frame = dataList.poll(1L,TimeUnit.MILLISECONDS);
					insize = frame.getSize();
					// The output buffer matches the input size, and only a positive encoded length
					// is forwarded to the sender.
					byte[] out = new byte[insize];
					
					int encode_size = AudioCodec.audio_encode(frame.getRealData(), 0, frame.getSize(), out, 0);
					LogUtils.f("ILBC", "编码前: " + frame.getSize() + " 编码后: " + encode_size);
					if(encode_size > 0){
						//输送给网络栈
						sender.addData(out, encode_size);
					}
				}
			} catch (Exception e) {
			}
		}
		
		LogUtils.e("ILBC", "end encoding");
		sender.stopSending();
	}

}
