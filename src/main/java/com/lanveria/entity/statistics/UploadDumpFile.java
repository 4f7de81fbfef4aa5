/*
 * Zips a crash dump file and uploads it on a background thread, then notifies Lua. execute parses
 * every parameter from JSON and starts a thread on this object. run takes the last path in a
 * comma-separated list, zips it next to the original with the extension replaced by .zip, uploads
 * the zip, deletes it and posts the callback to the Lua thread. The callback carries no result, so
 * Lua gets the same call on success and failure.
 */
package com.lanveria.entity.statistics;

import com.lanveria.app.common.RequestResult;
import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileUpload;
import com.lanveria.app.file.FileUtil;
import com.lanveria.app.file.ZipUtil;
import com.lanveria.enginethailandqp.main.GameActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传dump文件
 *
 */
public class UploadDumpFile implements Runnable {

    private static final String TAG = "UploadDumpFile";

    private static final String kFileSuffix = ".zip";

    private String mFilePath;

    private String mSigkey;

    private int mTime;

    private String mUrl;

    private String mApp;

    private String mAction;

    private String mFileKey;

    private String mMimeType;

    private int mTimeout;

    public void execute(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            mUrl = jsonObject.getString("url");
            mFilePath = jsonObject.getString("filePath");
            mTimeout = jsonObject.getInt("timeout");
            mTime = jsonObject.getInt("time");
            mSigkey = jsonObject.getString("sigkey");
            mFileKey = jsonObject.getString("fileKey");
            mMimeType = jsonObject.getString("mimeType");
            mApp = jsonObject.getString("app");
            mAction = jsonObject.getString("action");
        } catch (JSONException e) {
            Log.e(TAG, "参数有误:" + e.toString());
            // On a missing or mistyped field the callback runs directly on the calling thread and
            // no upload thread is started.
            GameActivity.call_lua("NativeEvent.dumpFileUploadCallBack");
            return;
        }
        // run reads the same fields, so calling execute again on this instance before run has read
        // them changes what gets uploaded.
        new Thread(this).start();
    }

    @Override
    public void run() {
        RequestResult requestResult = new RequestResult();
        // mFilePath为以逗号分隔的文件路径列表, 只处理最后一个
        String filePath = getEndFilePath(mFilePath);
        // For "/sdcard/dump/a.dmp" the zip path is "/sdcard/dump/a.zip" and the upload name is
        // "a.zip". A path with no dot gives an empty prefix, making the zip path just ".zip" and
        // the name empty.
        String zipPath = getZipFilePath(filePath);
        String fileName = getZipFileName(filePath);
        ZipUtil zipUtil = new ZipUtil();
        String zipFile = zipUtil.zipFile(filePath, zipPath);
        // A null result from zipFile means zipping failed; the upload is skipped but Lua is still
        // notified.
        if (zipFile == null) {
            requestResult.code = -1;
            callLua();
            return;
        }
        FileUpload fileUpload = new FileUpload();
        // The zip is deleted after upload whatever the outcome, and the time value is sent as its
        // decimal string.
        fileUpload.upload(mUrl, zipPath, fileName, mTimeout, mTime + "", mSigkey, mFileKey, mMimeType, mApp, mAction);
        FileUtil.deleteFile(zipPath);
        callLua();

    }

    private String getEndFilePath(String filePathArray) {
        // 取列表中最后一个文件路径
        String[] filePathList = filePathArray.split(",");
        // For example, "a.dmp,b.dmp" gives "b.dmp", and a value with no comma is returned whole.
        // Trailing empty entries are dropped by split, so "a.dmp,b.dmp," still gives "b.dmp".
        return filePathList[filePathList.length - 1];
    }

    private String getZipFilePath(String filePath) {
        String filePathPrefix = getFilePathPrefix(filePath);
        return filePathPrefix + kFileSuffix;
    }

    private void callLua() {
        GameActivity.mActivity.runOnLuaThread(new Runnable() {

            @Override
            public void run() {
                GameActivity.call_lua("NativeEvent.dumpFileUploadCallBack");
            }
        });
    }

    private String getFilePathPrefix(String filePath) {
        // The last dot anywhere in the path is used, so a dot in a directory name with an
        // extensionless file cuts the path inside that directory.
        int index = filePath.lastIndexOf(".");
        String filePathPrefix = "";
        if (index != -1) {
            filePathPrefix = filePath.substring(0, index);
        } else {
            Log.i(TAG, "文件名异常 filePath:" + filePath);
        }
        return filePathPrefix;
    }

    private String getZipFileName(String filePath) {
        String filePathPrefix = getFilePathPrefix(filePath);
        String fileName = "";
        // Without a slash, as for a bare file name, the upload name stays empty.
        int index = filePathPrefix.lastIndexOf("/");
        if (index != -1) {
            fileName = filePathPrefix.substring(index + 1) + kFileSuffix;
        } else {
            Log.i(TAG, "文件名异常 filePath:" + filePath);
        }
        return fileName;
    }

}
