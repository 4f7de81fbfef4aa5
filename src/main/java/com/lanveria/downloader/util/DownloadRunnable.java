/*
 * Downloads one URL into a local file with resume support. The length of the file already on disk
 * becomes a Range header. A 200 reply rewrites the file from zero, a 206 reply appends to it, and
 * a 416 reply is taken as an already complete file. The read loop writes through a
 * RandomAccessFile and sends throttled percentage progress, then a final result code, to an
 * optional IDownloadResponse. The cancel flag is static and is written only by setCancel, so it
 * stops every running loop. It also stays set for later downloads until setCancel(false) is
 * called.
 */
package com.lanveria.downloader.util;

import android.text.TextUtils;

import com.lanveria.app.debug.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Describe:下载线程
 */
public class DownloadRunnable implements Runnable {
    private String url;
    private String saveFilePath;
    /**
     * Used only as the connect timeout in milliseconds; the read timeout is fixed separately.
     */
    private int timeout;
    /**
     * Minimum gap in milliseconds between two progress callbacks, apart from the callback at 100.
     */
    private int timerPeriod;
    private IDownloadResponse mResponseListener;
    /**
     * Shared by all instances and checked before each read, so one call to setCancel affects every
     * download running at that moment.
     */
    private static boolean isCanceled;

    public DownloadRunnable(String url, String saveFilePath, int timeout, int timerPeriod, IDownloadResponse responseListener) {
        this.url = url;
        this.saveFilePath = saveFilePath;
        this.timeout = timeout;
        this.timerPeriod = timerPeriod;
        this.mResponseListener = responseListener;
    }

    @Override
    public void run() {
        download(url, saveFilePath, mResponseListener);
    }

    public static void setCancel(boolean cancel) {
        isCanceled = cancel;
    }

    /**
     * @param url      url
     * @param filePath 保存的本地地址
     */
    public void download(String url, String filePath, IDownloadResponse response) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;
        try {
            // 1.url创建链接
            Log.v("DownloadRunnable", "url:" + url);
            // The cast requires an http or https URL; any other scheme throws, is caught below,
            // and ends in RESULT_FAILED.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 2.设置连接参数
            connection.setConnectTimeout(timeout);
            // A stalled stream fails after 10 seconds whatever connect timeout was passed in.
            connection.setReadTimeout(10 * 1000);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Asking for identity encoding keeps the received bytes equal to the file bytes, so
            // byte counts match Content-Length and the resume offset.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // 3.断点续传
            // 3.1本地文件的长度
            long downloadedFileSize = getDownloadedFileSize(filePath);
            // A new or empty file sends no Range, so the server is expected to answer 200 with the
            // whole file.
            if (downloadedFileSize > 0) {
                // 3.2设置请求文件大小的范围
                connection.setRequestProperty("Range", "bytes=" + downloadedFileSize + "-");
            }
            // 4.连接
            connection.connect();
            int responseCode = connection.getResponseCode();
            Log.v("DownloadRunnable", "code:" + responseCode);
            int contentLength = 0;
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) { // 请求全部资源和请求部分资源，响应码是不一样的
                contentLength = getServerFileLength(responseCode, connection);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // the whole file came back (the range was ignored): write it from the start
                    downloadedFileSize = 0;
                }
            } else if (responseCode == 416 && response != null) { // 服务端返回416代表，根据客户端请求的资源大小范围，找不到任何资源，基本就是下载完成
                // The file is not touched; 100 and success are reported directly. With no listener
                // the 416 falls into the else branch and returns silently.
                response.onDownloadProgress(url, 100);
                response.onDownloadResult(url, IDownloadResponse.RESULT_SUCCESS);
                return;
            } else {
                // 其他响应码视为下载失败
                if (response != null)
                    response.onDownloadResult(url, IDownloadResponse.RESULT_FAILED);
                // Returning here skips opening the file, but the finally block still disconnects.
                return;
            }
            // 5.获得服务端返回的文件流
            inputStream = connection.getInputStream();
            // 6.获得要保存的文件的流并定位
            randomAccessFile = new RandomAccessFile(filePath, "rw");
            // Writing continues after the bytes already on disk (none after a 200, whose whole
            // file replaces them).
            randomAccessFile.setLength(downloadedFileSize);
            randomAccessFile.seek(downloadedFileSize);

            // 7.读写数据，保存至本地
            final int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            int precent = 0;
            long lastTimeMillis = System.currentTimeMillis();
            // read returns -1 at end of stream, so the > 0 test ends the loop there. Cancel is
            // checked before each read, so a chunk already read is still written.
            while (!isCanceled && (len = inputStream.read(buffer)) > 0) {
                randomAccessFile.write(buffer, 0, len);
                downloadedFileSize += len;
                // downloadedFileSize includes bytes from earlier runs, so with 206 this is overall
                // progress. For example, 406007 of 812015 gives 50. An unknown length (no
                // Content-Length, no usable Content-Range) leaves it at 0.
                precent = contentLength > 0 ? (int) (downloadedFileSize * 100 / contentLength) : 0;
                Log.v("DownloadRunnable", "precent:" + precent);
                long currTimeMillis = System.currentTimeMillis();
                if (response != null) {
                    // Progress is reported at most once per timerPeriod ms. It is always reported
                    // at 100 (when the length is known), so completion is never throttled away.
                    if (precent == 100 || currTimeMillis - lastTimeMillis > timerPeriod) {
                        response.onDownloadProgress(url, precent);
                        lastTimeMillis = currTimeMillis;
                    }
                }
            }
            if (response != null) {
                // Cancel outranks completion. The partial file stays on disk, so the next run
                // resumes from its length.
                if (isCanceled)
                    response.onDownloadResult(url, IDownloadResponse.RESULT_CANCEL);
                else
                    // Without a known length the end of the stream is the end of the file.
                    response.onDownloadResult(url, precent == 100 || contentLength <= 0 ? IDownloadResponse.RESULT_SUCCESS : IDownloadResponse.RESULT_FAILED);
            }
            // This return skips the trailing RESULT_FAILED call, although finally still closes
            // everything.
            return;
        } catch (Exception e) {
            // Any exception, including one from a listener callback, falls through to finally and
            // then to the RESULT_FAILED call below.
            e.printStackTrace();
        } finally {
            // 8.关流，销毁连接
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null)
                connection.disconnect();
        }
        // Reached only after an exception, since every normal path has already returned.
        if (response != null)
            response.onDownloadResult(url, IDownloadResponse.RESULT_FAILED);
    }

    /**
     * 本地文件的长度
     */
    private long getDownloadedFileSize(String saveFilePath) {
        // Returns the existing file's length. Otherwise it creates the parent directories and an
        // empty file and returns 0. A failure, such as a bare name whose getParentFile is null, is
        // printed and also yields 0, so the download starts from scratch; RandomAccessFile in "rw"
        // mode creates the file later anyway.
        try {
            File file = new File(saveFilePath);
            if (file.exists()) {
                return file.length();
            }
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * getContentLength gives -1 when the length is unknown, which later leaves progress at 0 and
     * counts end of stream as success. For 206, "bytes 400000-812014/812015" splits into two parts
     * and yields 812015, while a total of "*" fails to parse and leaves 0.
     */
    private int getServerFileLength(int responseCode, HttpURLConnection connection) {
        int contentLength = 0;
        // 请求全部资源和请求部分资源，分别获取文件大小的方式有点不一样
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // 返回内容的长度--由于这里没有断点续传，这里的大小就是文件的最终大小，如果数据量大要考虑Int的最大值
            contentLength = connection.getContentLength();
        } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
            // Content-Range如何解析：例:Content-Range: bytes 0-812014/812015（Range： bytes=0-）的形式
            String contentRangeHeader = connection.getHeaderField("Content-Range");
            if (!TextUtils.isEmpty(contentRangeHeader)) {
                String[] split = contentRangeHeader.split("/");
                if (split.length == 2) {
                    try {
                        // "/"后面是文件的总大小
                        contentLength = Integer.valueOf(split[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return contentLength;
    }
    /**
     * Result codes passed to onDownloadResult; the listener is optional, and every call site
     * checks it for null.
     */
    public interface IDownloadResponse {
        int RESULT_SUCCESS = 1;
        int RESULT_CANCEL = 2;
        int RESULT_FAILED = 3;

        /**
         * 下载进度
         *
         * @param url     下载文件地址
         * @param current 百分比
         */
        void onDownloadProgress(String url, int current);

        /**
         * 下载结果
         *
         * @param url    下载文件地址
         * @param result @see RESULT_SUCCESS @see RESULT_CANCEL @see RESULT_FAILED
         */
        void onDownloadResult(String url, int result);
    }
}
