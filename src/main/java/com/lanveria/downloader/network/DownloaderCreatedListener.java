package com.lanveria.downloader.network;

public interface DownloaderCreatedListener {
	/** Called once the downloader knows the file's size and name, before it downloads. */
	void onDownloaderCreated(FileDownloader downloader);
}
