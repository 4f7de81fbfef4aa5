/*
 * Runs one UDP socket, bound to the cached video port, behind a lazily created singleton. A sender
 * thread takes byte arrays from the static queue mSendBuf and sends them to the cached server
 * address and port. A receiver thread reads datagrams, removes a 4-byte length prefix and hands
 * the payload to a VideoUdpListener. Both threads start in the constructor and loop until Release
 * clears their flags and drops the socket.
 */
package com.lanveria.videodemo.data;

import com.lanveria.videodemo.listener.VideoUdpListener;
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
 * upd语音视频请求
 */
public class VideoUDP {
	private static byte[] mSynLock = new byte[0];
	private static VideoUDP mInstance = null;
	private static final String TAG = "VideoUDP";

	public static final int KEY_AUDIO_SOCKET = 2;
	private DatagramSocket ds = null;
	private InetAddress serverAddr;

	private Thread mVideoUDPDataRunnable = null;
	// 接收线程运行状态
	private boolean isUDPDataRunning = false;

	/**
	 * Reused for every receive, so CheckVideoData copies the payload out before the next datagram
	 * overwrites it.
	 */
	private byte[] receiveBuffer = new byte[10240];

	/**
	 * Holds at most 200 entries. It is static, so it is shared across instances, and Release
	 * empties it.
	 */
	public static ArrayBlockingQueue<byte[]> mSendBuf = new ArrayBlockingQueue<byte[]>(200); // 发送队列
	private boolean bSending = false;
	private Thread mVideoSendRunnable = null;

	private VideoUdpListener mListener;// 语音监听器

	/**
	 * The first call binds the socket and starts both threads.
	 */
	public static VideoUDP getInstance() {
		if (mInstance == null) {
			synchronized (mSynLock) {
				if (mInstance == null) {
					mInstance = new VideoUDP();
				}
			}
		}
		return mInstance;
	}

	public VideoUDP() {
		try {
			serverAddr = InetAddress.getByName(CacheRef.getInstance().mIP);
			// Created unbound so that address reuse can be enabled before bind, where it takes
			// effect.
			ds = new DatagramSocket(null);
			ds.setReuseAddress(true);
			ds.bind(new InetSocketAddress(CacheRef.getInstance().getVideoPort()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mVideoSendRunnable = new Thread(new VideoUDPDataSend());
		mVideoSendRunnable.setName("VideoUDPDataSend");
		mVideoSendRunnable.start();

		mListener = new VideoUdpListener();
		mVideoUDPDataRunnable = new Thread(new VideoUDPDataRunnable());
		mVideoUDPDataRunnable.setName("VideoUDPDataRunnable");
		mVideoUDPDataRunnable.start();
	}

	class VideoUDPDataRunnable implements Runnable {
		@Override
		public void run() {
			try {
				isUDPDataRunning = true;
				if (ds == null) {
					return;
				}
				while (isUDPDataRunning) {
					if (ds == null) {
						LogUtils.d(TAG, "udp broken!!!");
						return;
					}
					DatagramPacket p = new DatagramPacket(receiveBuffer, receiveBuffer.length);
					// Blocks until a datagram arrives. Any exception ends the loop without
					// logging.
					ds.receive(p);
					// getData returns the whole buffer, so the length prefix decides how many
					// bytes are used.
					CheckVideoData(p.getData());
					Thread.sleep(2);
				}
			} catch (Exception e) {
			}
		}
	}

	public void Release() {
		bSending = false;
		isUDPDataRunning = false;
		mListener = null;
		mSendBuf.clear();
		if (ds != null) {
			ds.close();
			ds = null;
		}
		mInstance = null;

	}

	class VideoUDPDataSend implements Runnable {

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
					// An empty queue only costs a 2 ms sleep before the next check.
					if ((mSendBuf != null) && (mSendBuf.size() == 0)) {// 不发送
						Thread.sleep(2);
						continue;
					}

					LogUtils.d(TAG, "SendBuf size=" + mSendBuf.size());
					byte[] data = mSendBuf.poll(1, TimeUnit.MILLISECONDS);
					try {
						DatagramPacket dp = new DatagramPacket(data, data.length, serverAddr,
								CacheRef.getInstance().getVideoPort());
						ds.send(dp);
					} catch (Exception e) {
						LogUtils.e("UDPERROR", "network " + e.getMessage());
						continue;
					}
					Thread.sleep(2);
				}
			} catch (Exception e) {
				LogUtils.e("UDPERROR", "err " + e.getMessage());
			}
		}
	}

	public void CheckVideoData(byte[] buf) {
		int packLen = ProtoBufParser.bytesToInt(buf, 0);// 结构长度
		int len = packLen - 4;// 使用长度
		// 数据从第4字节开始, 需保证不越界
		if ((len > 0) && (len <= buf.length - 4)) {
			LogUtils.e("AUDIO Data", "len=" + len + " packLen=" + packLen);
			byte[] data = new byte[len];
			System.arraycopy(buf, 4, data, 0, len);
			mListener.success(data);
		}
	}

}
