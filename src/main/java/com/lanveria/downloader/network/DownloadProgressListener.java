package com.lanveria.downloader.network;

public interface DownloadProgressListener {
	/** @param size bytes of the file downloaded so far */
	void onDownloadSize(int size);
}
