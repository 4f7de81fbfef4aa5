package com.lanveria.downloader.network;

public interface DownloadFinishListener {
	/** @param savePath full path of the downloaded file */
	void onDownloadFinshed(String savePath);
}
