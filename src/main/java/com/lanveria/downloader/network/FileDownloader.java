package com.lanveria.downloader.network;

import android.content.Context;
import android.text.TextUtils;

import com.lanveria.app.debug.Log;
import com.lanveria.downloader.dao.DownloadLogDao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL into a folder with several threads, each fetching its own byte range. The
 * bytes each thread has written are kept in DownloadLogDao, so a download that stops resumes
 * where it stood.
 */
public class FileDownloader {
	private static final String TAG = "FileDownloader";
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;
	private static final int MAX_RETRIES = 3;

	private final DownloadLogDao logDao;
	private final String downloadUrl;
	private final File saveFile;
	private final int fileSize;
	private final int block;
	private final DownloadThread[] threads;
	/** Bytes written by each thread, by thread id (1..n). */
	private final Map<Integer, Integer> data = new ConcurrentHashMap<Integer, Integer>();
	private int downloadSize = 0;
	private volatile boolean downloading = false;
	private volatile boolean stopped = false;
	private DownloadProgressListener progressListener;
	private DownloadFinishListener finishListener;

	/**
	 * Asks the server for the file's size and name; throws when the server does not answer with a
	 * file of known length.
	 */
	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum,
			DownloaderCreatedListener listener) throws Exception {
		this.downloadUrl = downloadUrl;
		this.logDao = new DownloadLogDao(context);
		this.threads = new DownloadThread[Math.max(1, threadNum)];
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		HttpURLConnection conn = openConnection();
		try {
			conn.connect();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("server response " + conn.getResponseCode());
			}
			fileSize = conn.getContentLength();
			if (fileSize <= 0) {
				throw new IOException("unknown file size");
			}
			saveFile = new File(saveDir, getFileName(conn));
		} finally {
			conn.disconnect();
		}
		Map<Integer, Integer> logData = logDao.getData(downloadUrl);
		if (logData != null && logData.size() == threads.length && saveFile.exists()) {
			data.putAll(logData);
			for (int len : data.values()) {
				downloadSize += len;
			}
		}
		block = (fileSize + threads.length - 1) / threads.length;
		Log.i(TAG, downloadUrl + " size " + fileSize + ", resumed at " + downloadSize);
		if (listener != null) {
			listener.onDownloaderCreated(this);
		}
	}

	private HttpURLConnection openConnection() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept", "*/*");
		// Uncompressed bytes keep the lengths in step with the ranges.
		conn.setRequestProperty("Accept-Encoding", "identity");
		return conn;
	}

	/** The name from Content-Disposition, else the last segment of the URL's path. */
	private String getFileName(HttpURLConnection conn) {
		String disposition = conn.getHeaderField("Content-Disposition");
		if (disposition != null) {
			int i = disposition.toLowerCase().indexOf("filename=");
			if (i >= 0) {
				String name = disposition.substring(i + 9).replace("\"", "").trim();
				int end = name.indexOf(';');
				name = new File(end >= 0 ? name.substring(0, end) : name).getName();
				if (!TextUtils.isEmpty(name)) {
					return name;
				}
			}
		}
		String name = new File(conn.getURL().getPath()).getName();
		return TextUtils.isEmpty(name) ? "download" : name;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public int getFileSize() {
		return fileSize;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadProgressListener(DownloadProgressListener listener) {
		this.progressListener = listener;
	}

	public void setDownloadFinishListener(DownloadFinishListener listener) {
		this.finishListener = listener;
	}

	/** Stops the threads; what they wrote stays recorded for a later resume. */
	public void stopDownload() {
		stopped = true;
	}

	private synchronized void append(int size) {
		downloadSize += size;
	}

	private synchronized int getDownloadSize() {
		return downloadSize;
	}

	/**
	 * Downloads until the file is whole, reporting progress about once a second, then calls the
	 * finish listener. Blocks the calling thread; throws when a range keeps failing or the
	 * download is stopped.
	 */
	public int syncDownload() throws Exception {
		downloading = true;
		try {
			RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
			try {
				raf.setLength(fileSize);
			} finally {
				raf.close();
			}
			if (data.size() != threads.length) {
				data.clear();
				for (int i = 1; i <= threads.length; i++) {
					data.put(i, 0);
				}
				downloadSize = 0;
				logDao.delete(downloadUrl);
				logDao.insert(downloadUrl, data);
			}
			int[] retries = new int[threads.length];
			for (int i = 0; i < threads.length; i++) {
				threads[i] = new DownloadThread(i + 1, data.get(i + 1));
				threads[i].start();
			}
			boolean notFinished = true;
			while (notFinished) {
				Thread.sleep(900);
				notFinished = false;
				for (int i = 0; i < threads.length; i++) {
					if (threads[i].isAlive()) {
						notFinished = true;
					} else if (threads[i].failed) {
						if (stopped || ++retries[i] > MAX_RETRIES) {
							throw new IOException("range " + (i + 1) + " of " + downloadUrl + " failed");
						}
						notFinished = true;
						threads[i] = new DownloadThread(i + 1, data.get(i + 1));
						threads[i].start();
					}
				}
				logDao.update(downloadUrl, data);
				if (stopped) {
					throw new IOException("download of " + downloadUrl + " stopped");
				}
				if (progressListener != null) {
					progressListener.onDownloadSize(getDownloadSize());
				}
			}
			logDao.delete(downloadUrl);
			if (finishListener != null) {
				finishListener.onDownloadFinshed(saveFile.getAbsolutePath());
			}
			return getDownloadSize();
		} finally {
			downloading = false;
		}
	}

	/** Fetches bytes [block * (id - 1), block * id) of the file into its place. */
	private class DownloadThread extends Thread {
		private final int threadId;
		private int downLength;
		private volatile boolean failed = false;

		DownloadThread(int threadId, int downLength) {
			this.threadId = threadId;
			this.downLength = downLength;
		}

		@Override
		public void run() {
			int startPos = block * (threadId - 1) + downLength;
			int endPos = Math.min(block * threadId, fileSize) - 1;
			if (startPos > endPos) {
				return;
			}
			HttpURLConnection conn = null;
			InputStream in = null;
			RandomAccessFile raf = null;
			try {
				conn = openConnection();
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
				int code = conn.getResponseCode();
				// A server that ignores Range sends the whole file, usable only from its start.
				if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK && startPos == 0)) {
					throw new IOException("server response " + code);
				}
				in = conn.getInputStream();
				raf = new RandomAccessFile(saveFile, "rw");
				raf.seek(startPos);
				byte[] buffer = new byte[8192];
				int remaining = endPos - startPos + 1;
				int len;
				while (!stopped && remaining > 0 && (len = in.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
					raf.write(buffer, 0, len);
					remaining -= len;
					downLength += len;
					data.put(threadId, downLength);
					append(len);
				}
				if (remaining > 0 && !stopped) {
					throw new IOException("range " + threadId + " ended early");
				}
			} catch (Exception e) {
				Log.e(TAG, "thread " + threadId + ": " + e);
				failed = true;
			} finally {
				try {
					if (raf != null) {
						raf.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
