/*
 * Sends and receives audio over one UDP socket bound to the audio port from CacheRef. The
 * constructor starts two threads: one drains the shared mSendBuf queue to the configured server
 * address and audio port, and the other receives datagrams and passes each payload after its
 * 4-byte length prefix to an AudioUdpListener through CheckAudioData. Release clears both loop
 * flags, empties the queue, closes the socket and drops the singleton, so the next getInstance
 * builds a fresh socket and fresh threads.
 */
package com.lanveria.videodemo.data;

import com.lanveria.videodemo.listener.AudioUdpListener;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProtoBufParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * @ClassName: AudioUDP
 * @Description: 音频接口
 */
public class AudioUDP {

	private static final String TAG = "AudioUDP";

	private static AudioUDP mInstance = null;

	public static final int KEY_AUDIO_SOCKET = 2; // 音频UDP
	private static byte[] mSynLock = new byte[0];
	/**
	 * This static queue holds at most 200 outgoing datagrams, outlives any single instance, and is
	 * emptied by Release.
	 */
	public static ArrayBlockingQueue<byte[]> mSendBuf = new ArrayBlockingQueue<byte[]>(200);

	private InetAddress serverAddr;
	private Thread mAudioSendRunnable;
	private Thread mAudioUDPDataRunnable;
	private DatagramSocket ds = null;
	private boolean isUDPDataRunning = false;
	/**
	 * DatagramPacket cuts any datagram longer than these 10 KB down to the buffer size.
	 */
	private byte[] receiveBuffer = new byte[10 * 1024];
	private boolean bSending = false;
	private AudioUdpListener mListener;

	/**
	 * udp连接初始化
	 */
	public AudioUDP() {
		try {
			/* 创建一个DatagramSocket对象，并指定监听的端口号 */
			serverAddr = InetAddress.getByName(CacheRef.getInstance().mIP);
			ds = new DatagramSocket(null);
			/* 允许端口快速重用 */
			ds.setReuseAddress(true);
			ds.bind(new InetSocketAddress(CacheRef.getInstance().getAudioPort()));
			/** 启用发送线程 */
			mAudioSendRunnable = new Thread(new AudioUDPDataSend());
			mAudioSendRunnable.setName("AudioUDPDataSend");
			mAudioSendRunnable.start();

			/** 接收线程启动 */
			mListener = new AudioUdpListener();
			mAudioUDPDataRunnable = new Thread(new AudioUDPDataRunnable());
			mAudioUDPDataRunnable.setName("AudioUDPDataRunnable");
			mAudioUDPDataRunnable.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static AudioUDP getInstance() {
		if (mInstance == null) {
			synchronized (mSynLock) {
				if (mInstance == null) {
					mInstance = new AudioUDP();
				}
			}
		}
		return mInstance;
	}

	/**
	 * 关闭音频链接
	 */
	public void Release() {
		bSending = false;
		isUDPDataRunning = false;
		mListener = null;
		mSendBuf.clear();
		if (null != ds) {
			// 关闭,释放资源
			ds.close();
			ds = null;
		}
		mInstance = null;
	}

	public void CheckAudioData(byte[] pData) {
		int iPackageLen; // 一个完整接收包需要解析出的包实际长度
		int iLen; // 一个完整接收包的内容实际长度

		// The 4-byte prefix counts itself. A prefix of 104 gives a 100-byte payload at offsets 4
		// to 103, and that payload is forwarded only if the array holds all of those bytes.
		iPackageLen = ProtoBufParser.bytesToInt(pData, 0);
		iLen = iPackageLen - 4;
		if (iLen > 0 && iLen <= pData.length - 4) {

			LogUtils.e("AUDIO Data", "len=" + iLen + " packLen=" + iPackageLen);

			byte[] newData = new byte[iLen];
			System.arraycopy(pData, 4, newData, 0, iLen);

			mListener.success(newData);
		}
	}

	/**
	 * 负责接收udp数据的线程
	 * @ClassName: AudioUDPDataRunnable
	 */
	class AudioUDPDataRunnable implements Runnable {
		@Override
		public void run() {
			try {
				isUDPDataRunning = true;
				if (ds == null) {
					return;
				}
				DatagramPacket datagramPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
				while (isUDPDataRunning) {
					if (ds == null) {
						LogUtils.d(TAG, "udp broken!!!");
						return;
					}
					// receive blocks; closing the socket in Release makes it throw, and the silent
					// catch then ends the thread.
					ds.receive(datagramPacket);
					// getData returns the whole receive buffer, so CheckAudioData checks the
					// length against the buffer size, not the datagram size.
					CheckAudioData(datagramPacket.getData());
					Thread.sleep(2);
				}

			} catch (Exception e) {
			}
		}

	}

	/**
	 * 负责发送udp数据的线程
	 * @ClassName: AudioUDPDataSend
	 */
	class AudioUDPDataSend implements Runnable {
		@Override
		public void run() {
			try {
				bSending = true;
				if (ds == null) {
					return;
				}
				while (bSending) {
					if (ds == null) {
						LogUtils.d(TAG, "udp broken!!!");
						return;
					}
					LogUtils.d(TAG, "SendBuf size=" + mSendBuf.size());
					// When the queue is empty the loop sleeps 2 ms instead of polling. A null from
					// poll fails inside the inner try, is logged, and the loop continues.
					if (mSendBuf != null && mSendBuf.size() == 0) {
						Thread.sleep(2);
						continue;
					}
					byte[] sendData = mSendBuf.poll(1, TimeUnit.MILLISECONDS);
					try {
						DatagramPacket dp = new DatagramPacket(sendData, sendData.length, serverAddr, CacheRef
								.getInstance().getAudioPort());

						ds.send(dp);
					} catch (Exception e) {
						LogUtils.e("UDPERROR", "a network " + e.getMessage());
						continue;
					}
					Thread.sleep(2);
				}
			} catch (Exception e) {
				LogUtils.e("UDPERROR", "a err " + e.getMessage());
			}
		}
	}
}
