/*
 * Keeps one TCP connection as a singleton and splits its byte stream into length-prefixed
 * messages. connectAsyn builds the socket and queues a ConnectTask on ThreadExecutorSocket;
 * ConnectTask connects, keeps the output stream for writeData2Stream, starts a ReadTask thread and
 * posts CON_SUCC to the LanveriaVoice handler. ReadTask and DealLeftData cut reads into messages
 * whose 4-byte length counts itself, pass each payload to TaskListener.success, and carry a
 * partial message across reads in the VideoDataBuffer singleton. Errors go to TaskListener.failed
 * with key 2 and clear Constants.isOnRecontentAccess.
 */
package com.lanveria.videodemo.data;

import android.util.Log;

import com.lanveria.videodemo.listener.TaskListener;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.ByteUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProtoBufParser;
import com.lanveria.videodemo.utils.StreamUtils;
import com.lanveria.videodemo.utils.ThreadExecutorSocket;
import com.lanveria.videodemo.utils.VideoDataBuffer;
import com.lanveria.videosdk.LanveriaVoice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;

/**
 * @ClassName: ClientVedio
 * @Description: 视频接口
 */
public class ClientVedio {

	private static final String TAG = "ClientAudio";

	private static ClientVedio mInstance = null;
	private boolean isFirstConnect = false;
	public static final int KEY_AUDIO_SOCKET = 2; // 音频TCP
	private static byte[] mSynLock = new byte[0];

	Socket socket;
	ConnectTask task;

	private ClientVedio() {
	}

	public static ClientVedio getInstance() {
		if (mInstance == null) {
			synchronized (mSynLock) {
				if (mInstance == null) {
					mInstance = new ClientVedio();
				}
			}
		}
		return mInstance;
	}

	/**
	 * 异步连接服务器
	 */
	public void connectAsyn(int socket, String ip, int port, TaskListener l) {
		isFirstConnect = true;
		// The connection starts with no pending partial message, so leftover bytes from an earlier
		// stream are not joined to the new one.
		VideoDataBuffer.getInstance().setDataFin(false);
		this.socket = new Socket();
		try {
			this.socket.setTcpNoDelay(true);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// The connect runs on the ThreadExecutorSocket pool; if the pool rejects the task, failure
		// is reported at once with key 2 and the reconnect flag is cleared.
		task = new ConnectTask(this.socket, ip, port, l);
		try {
			ThreadExecutorSocket.getInstance().execute(task);
		} catch (RejectedExecutionException e) {
			Log.d(TAG, "RejectedExecutionException");
			if (l != null) {
				l.failed(e, KEY_AUDIO_SOCKET);
				Constants.isOnRecontentAccess = false;
			}
		}
	}

	/**
	 * 断开连接
	 */
	public void disconnect() {
		// Stops the reader, closes the socket and shuts the executor down but keeps this
		// singleton. release does the same, and also drops the singleton, skips closing an already
		// closed socket and empties the CacheRef play list.
		Log.d(TAG, "disconnect");
		try {
			if (task != null) {
				task.release();
				task = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
			ThreadExecutorSocket.getInstance().shutdown();
		} catch (IOException e) {
		}
	}

	/**
	 * 释放socket连接
	 */
	public void release() {
		Log.d(TAG, "socket disconnect");
		try {
			mInstance = null;
			if (task != null) {
				task.release();
				task = null;
			}
			if (socket != null) {
				if (!socket.isClosed()) {
					socket.close();
				}
				socket = null;
			}
			ThreadExecutorSocket.getInstance().shutdown();

			CacheRef.getInstance().CleanPlayList();

		} catch (IOException e) {
		}

	}

	/**
	 * 写入数据
	 */
	public void writeData2Stream(byte[] data) throws IOException {
		// Without a ConnectTask nothing is sent; a control-connection reconnect through ApiUtils
		// is requested instead.
		if (task != null) {
			task.writeData2Stream(data);
		} else {
			LogUtils.d(TAG, "连接服务器失败,需要重连1..");
			ApiUtils.reconnectControlConnection();
		}
	}

	/**
	 * Returns true only after ConnectTask has connected and obtained the output stream.
	 */
	public boolean isWriteReady() {
		if (task == null) {
			return false;
		}
		if (!task.isOutStreamReady()) {
			return false;
		} else {
			return true;
		}
	}

	/*
	 * 处理剩余包数据
	 */
	public void DealLeftData(byte[] iReadBuffer, TaskListener mListener) {
		// Expects a buffer that begins at a message boundary. Complete messages go to success, the
		// bytes after them are parsed by recursion, and a trailing partial message is parked in
		// VideoDataBuffer for the next read.
		int iPackageLen; // 一个完整接收包需要解析出的包实际长度
		int iLen; // 一个完整接收包的内容实际长度
		int dataSize = iReadBuffer.length;
		byte[] bLeftBuffer;

		try {

			// Four bytes or fewer cannot give a full length, so the raw bytes are stored with a
			// length of 0; the reader later sees that 0 and parses them again joined with its next
			// read.
			if (dataSize <= 4) {
				LogUtils.e("Read Data", "300 dataSize = " + dataSize + "  iRemain = " + dataSize);
				VideoDataBuffer.getInstance().setDataLength(0);
				VideoDataBuffer.getInstance().setData(iReadBuffer);
				VideoDataBuffer.getInstance().setDataFin(true);
			} else {
				iPackageLen = ProtoBufParser.bytesToInt(iReadBuffer, 0);
				if (iPackageLen == dataSize) // 只含有一个完整包
				{
					LogUtils.e("Read Data", "311 dataSize = " + dataSize + "  PackageLength = " + iPackageLen);
					iLen = iPackageLen - 4;
					byte[] newData = new byte[iLen];
					System.arraycopy(iReadBuffer, 4, newData, 0, iLen);
					mListener.success(newData);
					VideoDataBuffer.getInstance().setDataFin(false);
				} else if (iPackageLen >= 4 && iPackageLen < dataSize) // 第一个包完整，后面还有数据
				{
					// For example, 30 bytes starting with length 12 yield an 8-byte payload, and
					// bytes 12 to 29 are then parsed recursively.
					LogUtils.e("Read Data", "312 dataSize = " + dataSize + "  PackageLength = " + iPackageLen);
					iLen = iPackageLen - 4;
					byte[] newData = new byte[iLen];
					System.arraycopy(iReadBuffer, 4, newData, 0, iLen);

					mListener.success(newData);
					VideoDataBuffer.getInstance().setDataFin(false);
					iLen = dataSize - iPackageLen;
					bLeftBuffer = new byte[iLen];
					System.arraycopy(iReadBuffer, iPackageLen, bLeftBuffer, 0, iLen);
					// 剩下的继续处理
					DealLeftData(bLeftBuffer, mListener);

				} else if (iPackageLen > dataSize) // 只含有一个不完整包，需要继续接收
				{
					// Only the body after the header is cached, together with the full length, so
					// the bytes still needed are that length minus the cached size minus 4. A
					// length below 4 that differs from dataSize matches no branch, and its bytes
					// are neither emitted nor kept.
					LogUtils.e("Read Data", "313 dataSize = " + dataSize + "  PackageLength = " + iPackageLen);
					VideoDataBuffer.getInstance().setDataFin(true);
					iLen = dataSize - 4; // 去除包头长度
					byte[] newData = new byte[iLen];
					System.arraycopy(iReadBuffer, 4, newData, 0, iLen);
					VideoDataBuffer.getInstance().setData(newData);
					VideoDataBuffer.getInstance().setDataLength(iPackageLen); // 实际长度
				}

			}
		} catch (Exception e) {
			LogUtils.d("ClientVedio", "error pa");
		}

	}

	/**
	 * 建立链接线程
	 * @ClassName: ConnectTask 
	 */
	class ConnectTask implements Runnable {
		private Socket mSocket;
		private String mIP;
		private int mPort;
		private OutputStream mOutStream;
		private ReadTask mReadTask;
		private TaskListener mListener;

		/**
		 * 保存连接参数
		 */
		public ConnectTask(Socket socket, String ip, int port, TaskListener l) {
			this.mSocket = socket;
			this.mIP = ip;
			this.mPort = port;
			this.mListener = l;
		}

		public void run() {
			try {
				// An empty address or a non-positive port ends the task with no callback.
				if (mIP == null || mIP.length() == 0 || mPort <= 0) {
					return;
				}

				InetSocketAddress address = new InetSocketAddress(mIP, mPort);
				// The connect waits up to 30 seconds; a timeout or refusal arrives as an
				// IOException and is reported to the listener.
				mSocket.connect(address, 30 * 1000);
				mOutStream = mSocket.getOutputStream();
				// start read thread.
				mReadTask = new ReadTask(mSocket, mListener);
				// The reader thread is started before CON_SUCC is posted to the LanveriaVoice
				// handler.
				Thread thread = new Thread(mReadTask);
				thread.setName("read-thread");
				thread.start();

				// 连接完成后通知
				if (LanveriaVoice.getInstance() != null && LanveriaVoice.getInstance().mHandler != null) {
					if (LanveriaVoice.getInstance().mHandler != null) {
						LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CON_SUCC);
					}
				}

			} catch (RejectedExecutionException e) {
				e.printStackTrace();
				LogUtils.d(TAG, "连接被拒绝");
				mListener.failed(e, KEY_AUDIO_SOCKET);
				Constants.isOnRecontentAccess = false;
			} catch (IOException e) {
				e.printStackTrace();
				LogUtils.d(TAG, "控制连接断线 需要重新连接");
				mListener.failed(e, KEY_AUDIO_SOCKET);
				Constants.isOnRecontentAccess = false;
			}
		}

		/**
		 * 写入数据
		 */
		public void writeData2Stream(byte[] data) {
			// Write failures are reported to the listener, not thrown; a null stream means run has
			// not obtained one, and a reconnect is requested instead.
			if (null != mOutStream) {
				try {
					mOutStream.write(data);
					mOutStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
					LogUtils.d(TAG, "控制连接断线 需要重新连接");
					mListener.failed(e, KEY_AUDIO_SOCKET);
					Constants.isOnRecontentAccess = false;
				}
			} else {
				LogUtils.d(TAG, "连接服务器失败,需要重连1..");
				ApiUtils.reconnectControlConnection();
			}
		}

		/**
		 * 写入数据开关
		 */
		public boolean isOutStreamReady() {
			if (mOutStream != null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * 清理链接
		 */
		public void release() {
			if (mReadTask != null) {
				mReadTask.release();
			}
		}
	}

	/**
	 * 接收数据
	 * @ClassName: ReadTask 
	 */
	class ReadTask implements Runnable {
		public InputStream mInStream = null;
		private boolean mIsRead;
		private Socket mSocket;
		private TaskListener mListener;
		private byte[] receiveBuffer;

		public ReadTask(Socket socket, TaskListener l) {
			mSocket = socket;
			mListener = l;
			try {
				// Each read returns at most 1024 bytes, so any message longer than that spans
				// several reads through VideoDataBuffer.
				receiveBuffer = new byte[1024];
				mInStream = mSocket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				LogUtils.d(TAG, "控制连接断线 需要重新连接");
				mListener.failed(e, KEY_AUDIO_SOCKET);
				Constants.isOnRecontentAccess = false;
			}
			mIsRead = true;
		}

		/**
		 * VideoDataBuffer's DataFin flag is true while a partial message is cached. It chooses
		 * between parsing fresh data from a message boundary and completing the cached message.
		 */
		public void run() {
			int iPackageLen = 0; // 一个完整接收包需要解析出的包实际长度
			int iLen = 0; // 一个完整接收包的内容实际长度
			int iRemain = 0; // 剩余字节数

			try {
				while (mIsRead) {
					int iSize = mInStream.read(receiveBuffer);
					// End of stream is turned into a SocketException so that it leaves the loop
					// through the IOException handler.
					if (iSize < 0) {
						throw new SocketException("closed by the server");
					}

					if (iSize > 0) {

						if (!VideoDataBuffer.getInstance().getDataFin()) // 完整包
						{
							// With nothing pending, the read starts at a message boundary. The
							// four branches handle one exact message, a message followed by more
							// bytes, a message cut short, and a header cut short.
							iPackageLen = ProtoBufParser.bytesToInt(receiveBuffer, 0);
							LogUtils.e("Read Data", "000" + "   PackageLen = " + iPackageLen);
							iLen = iPackageLen - 4;
							if (iLen > 0 && iPackageLen == iSize) {
								LogUtils.e("Read Data", "001 Read iSize = " + iSize + "  PackageLen = "
										+ iPackageLen);
								// 完整包，直接取出内容部分
								byte[] newData = new byte[iLen];
								System.arraycopy(receiveBuffer, 4, newData, 0, iLen);
								mListener.success(newData);
								VideoDataBuffer.getInstance().setDataFin(false);
							} else if (iPackageLen >= 4 && iPackageLen < iSize) {
								LogUtils.e("Read Data", "002 Read iSize = " + iSize + "  PackageLen = "
										+ iPackageLen);

								// 完整包，直接取出内容部分
								byte[] newData = new byte[iLen];
								System.arraycopy(receiveBuffer, 4, newData, 0, iLen);
								mListener.success(newData);
								VideoDataBuffer.getInstance().setDataFin(false);

								// 处理剩下的包
								iRemain = iSize - iPackageLen;
								byte[] bLeftBuffer = new byte[iRemain];
								System.arraycopy(receiveBuffer, iPackageLen, bLeftBuffer, 0, iRemain);
								// 剩下的继续处理
								DealLeftData(bLeftBuffer, mListener);
							} else if (iSize >= 4 && iPackageLen > 0 && iPackageLen > iSize) {
								LogUtils.e("Read Data", "003 Read iSize = " + iSize + "  PackageLen = "
										+ iPackageLen);
								// 不完整的包，直接取出内容部分
								VideoDataBuffer.getInstance().setDataFin(true);
								iLen = iSize - 4; // 去除包头长度
								byte[] newData = new byte[iLen];
								System.arraycopy(receiveBuffer, 4, newData, 0, iLen);
								VideoDataBuffer.getInstance().setData(newData);
								VideoDataBuffer.getInstance().setDataLength(iPackageLen); // 实际长度
							} else if (iSize < 4) {
								// 包头不完整，留到与下次读到的数据拼接
								byte[] bLeftBuffer = new byte[iSize];
								System.arraycopy(receiveBuffer, 0, bLeftBuffer, 0, iSize);
								DealLeftData(bLeftBuffer, mListener);
							}
						} else {
							// 此时缓存中的数据是一个不完整的包长度
							iRemain = VideoDataBuffer.getInstance().getDataLength()
									- VideoDataBuffer.getInstance().getData().length - 4;

							// Example: a length of 1500 with 1020 body bytes cached leaves 476
							// bytes needed. A next read of 1024 bytes completes a 1496-byte
							// payload and passes the other 548 bytes to DealLeftData.
							if (iRemain < 0
									&& VideoDataBuffer.getInstance().getDataLength() == 0
									&& VideoDataBuffer.getInstance().getData().length > 0) // 目前缓存中没有包的长度，需要重新解析
							{
								LogUtils.e("Read Data", "110 Read iSize = " + iSize + "  iRemain = " + iRemain);
								// A stored length of 0 marks raw header bytes parked by
								// DealLeftData; they are joined with this read and parsed again
								// from the start.
								VideoDataBuffer.getInstance().setDataFin(false);
								// 只拼接本次实际读到的字节
								byte[] bCached = VideoDataBuffer.getInstance().getData();
								byte[] iReadBuffer = new byte[iSize + bCached.length];
								System.arraycopy(bCached, 0, iReadBuffer, 0, bCached.length);
								System.arraycopy(receiveBuffer, 0, iReadBuffer, bCached.length, iSize);

								// 处理读取的包
								DealLeftData(iReadBuffer, mListener);
							} else if (iRemain < 0 || iRemain > 10 * 1024) {
								VideoDataBuffer.getInstance().setDataFin(false);
							} else if (iRemain == iSize) {
								LogUtils.e("Read Data", "121 Read iSize = " + iSize + "  iRemain = " + iRemain);
								byte[] newData = new byte[iRemain];
								System.arraycopy(receiveBuffer, 0, newData, 0, iRemain);
								mListener.success(ByteUtils.append(VideoDataBuffer.getInstance().getData(),
										newData));
								VideoDataBuffer.getInstance().setDataFin(false);
							} else if (iRemain < iSize) {
								LogUtils.e("Read Data", "122 Read iSize = " + iSize + "  iRemain = " + iRemain);
								byte[] newData = new byte[iRemain];
								System.arraycopy(receiveBuffer, 0, newData, 0, iRemain);
								mListener.success(ByteUtils.append(VideoDataBuffer.getInstance().getData(),
										newData));
								VideoDataBuffer.getInstance().setDataFin(false);

								// 处理剩下的包
								int iLeft = iSize - iRemain;
								byte[] bLeftBuffer = new byte[iLeft];
								System.arraycopy(receiveBuffer, iRemain, bLeftBuffer, 0, iLeft);
								// 剩下的继续处理
								DealLeftData(bLeftBuffer, mListener);
							} else if (iRemain > iSize) {
								// The message is still short, so the whole read is appended to the
								// cache and the message stays pending.
								LogUtils.e("Read Data", "123 Read iSize = " + iSize + "  iRemain = " + iRemain);
								iRemain = iSize;
								byte[] newData = new byte[iRemain];
								System.arraycopy(receiveBuffer, 0, newData, 0, iRemain);
								VideoDataBuffer.getInstance().setData(
										ByteUtils.append(VideoDataBuffer.getInstance().getData(), newData));
								VideoDataBuffer.getInstance().setDataFin(true);
								continue;
							}
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				// A dropped connection is reported only while Constants.loginRoom is set;
				// otherwise the thread ends without a callback.
				if (Constants.loginRoom) {
					LogUtils.d(TAG, "控制连接断线 需要重新连接");
					mListener.failed(e, KEY_AUDIO_SOCKET);
					Constants.isOnRecontentAccess = false;
				}
			}
		}

		/**
		 * 清理链接
		 */
		public void release() {
			// Clearing mIsRead ends the loop after the current read returns; the listener's
			// release is called with key 2 before the input stream is passed to StreamUtils to
			// close.
			mIsRead = false;
			mListener.release(KEY_AUDIO_SOCKET);
			StreamUtils.closeInputStream(mInStream);
			Log.d(TAG, "ReadTask release");
		}
	}

}
