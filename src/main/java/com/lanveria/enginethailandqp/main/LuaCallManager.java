/*
 * Carries requests from the Lua layer to native Android actions and carries the answers back. Lua
 * puts a method name in Dict under LuaCallEvent/LuaCallEvent, and startLuaCall hands it to
 * invokeMethod, which picks a handler by string match. Handlers read their inputs from Dict
 * section/key pairs or from HandlerManager.getParam. They answer in one of three ways: by writing
 * Dict values that Lua reads after the call returns, by calling luaCallEvent, or by posting a
 * Message or Runnable to the game Handler or UI thread so the work runs later. The single instance
 * is created lazily and holds no other state, but several handlers share Dict keys and static
 * fields on HandlerManager.
 */
package com.lanveria.enginethailandqp.main;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.lanveria.app.LanveriaApplication;
import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileUtil;
import com.lanveria.app.file.ZipUtil;
import com.lanveria.app.sys.GameSystemInfo;
import com.lanveria.engine.made.APNUtil;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.patchupdate.ApkMerge;
import com.lanveria.entity.QRUtil.QRUtil;
import com.lanveria.entity.common.FPSController;
import com.lanveria.entity.godsdk.GodSDKFacebookHelper;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.godsdk.GodSDKShareHelper;
import com.lanveria.entity.godsdk.GodSDKWechatHelper;
import com.lanveria.entity.godsdk.thirdPartyLogin.ThirdPartyLoginHandler;
import com.lanveria.entity.googleBilling.GoogleBillingManager;
import com.lanveria.entity.service.ServiceHelper;
import com.lanveria.entity.videosdk.VideoSDKHelper;
import com.lanveria.extension.Clipboard;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.GodSDKIAP;
import com.lanveria.util.GZIPUtil;
import com.lanveria.util.ImageTools;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.JsonValidator;
import com.lanveria.util.MD5Util;
import com.lanveria.util.MemoryUtil;
import com.lanveria.util.NetworkUtil;
import com.lanveria.util.SDCardUtil;
import com.lanveria.util.ScreenShotUtil;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless dispatcher: every handler takes its input from Dict or HandlerManager at call time.
 * Each call therefore acts only on whatever Lua stored just before it.
 */
public class LuaCallManager {

    public static final String TAG_LOG = "LuaCallManager";
    /**
     * Used twice: as the Dict section and key where Lua leaves the method name to run, and as the
     * section getMetaData writes its answer into.
     */
    public static final String kluaCallEvent = "LuaCallEvent";
    private static LuaCallManager luaCallManager = null;

    /**
     * Lazily creates the single instance on first use with no locking. Callers must reach it
     * through this method and not construct their own.
     */
    public static LuaCallManager getInstance() {
        if (luaCallManager == null) {
            luaCallManager = new LuaCallManager();
        }
        return luaCallManager;
    }

    /**
     * Returns the dispatched name, or "" when the stored name is null or empty. In that case
     * nothing runs, and the null check also keeps invokeMethod from being handed null.
     */
    public String startLuaCall() {
        String methodStr = Dict.getString(kluaCallEvent, kluaCallEvent);
        if(methodStr != null && !methodStr.equals("")) {
            invokeMethod(methodStr);
            return methodStr;
        }
        return "";
    }

    /**
     * Compares the name against each case in order, and the first match runs. An unknown name
     * matches nothing and is dropped silently. The return value is always "", so results travel
     * only through Dict, luaCallEvent or posted messages. Several names map to a method of a
     * different name, for example updateBatteryInfo to GetBatteryLevel, storeRateReview to
     * doReview and refreshPlatformLogSwitch to setLogSwitch.
     */
    public String invokeMethod(String methodStr) {

        Log.i(TAG_LOG, "LuaCallManager methodStr:" + methodStr);
        if (methodStr.equals("CloseStartScreen")) {
            CloseStartScreen();
        } else if (methodStr.equals("StartSystemTimer")) {
            StartSystemTimer();
        } else if (methodStr.equals("StopSystemTimer")) {
            StopSystemTimer();
        } else if (methodStr.equals("getMachineId")) {
            getMachineId();
        } else if (methodStr.equals("getPhoneInfo")) {
            getPhoneInfo();
        } else if (methodStr.equals("UploadHeadImage")) {
            UploadHeadImage();
        } else if (methodStr.equals("UploadQuestionImage")) {
            UploadQuestionImage();
        } else if (methodStr.equals("preloadSound")) {
            preloadSound();
        } else if (methodStr.equals("GetNetworkAvailability")) {
            GetNetworkAvailability();
        } else if (methodStr.equals("GetNetworkActivity")) {
            GetNetworkActivity();
        } else if (methodStr.equals("ShowLoadingScene")) {
            ShowLoadingScene();
        } else if (methodStr.equals("HideLoadingScene")) {
            HideLoadingScene();
        } else if (methodStr.equals("ShowLoadingDialog")) {
            ShowLoadingDialog();
        } else if (methodStr.equals("HideLoadingDialog")) {
            HideLoadingDialog();
        } else if (methodStr.equals("ShowToast")) {
            ShowToast();
        } else if (methodStr.equals("unzipNewGames")) {
            unzipNewGames();
        } else if (methodStr.equals("deleteUpdate")) {
            deleteUpdate();
        } else if (methodStr.equals("isSDCardAvailable")) {
            isSDCardAvailable();
        } else if (methodStr.equals("DeviceShake")) {
            DeviceShake();
        } else if (methodStr.equals("downloadFile")) {
            downloadFile();
        } else if (methodStr.equals("showDownloadFileDialog")) {
            showDownloadFileDialog();
        } else if (methodStr.equals("closeDownloadFileDialog")) {
            closeDownloadFileDialog();
        } else if (methodStr.equals("openCommunity")) {
            openCommunity();
        } else if (methodStr.equals("openSecrecy")) {
            openSecrecy();
        } else if (methodStr.equals("closeSecrecy")) {
            closeSecrecy();
        } else if (methodStr.equals("hideWebView")) {
            hideWebView();
        } else if (methodStr.equals("sendFeedbackInfo")) {
            sendFeedbackInfo();
        } else if (methodStr.equals("openHelp")) {
            openHelp();
        } else if (methodStr.equals("openFeedback")) {
            openFeedback();
        } else if (methodStr.equals("sendFeedbackResult")) {
            sendFeedbackResult();
        } else if (methodStr.equals("notifygetFeedback")) {
            notifygetFeedback();
        } else if (methodStr.equals("closeTicketResult")) {
            closeTicketResult();
        } else if (methodStr.equals("changeBrightness")) {
            changeBrightness();
        } else if (methodStr.equals("umengEvent")) {
            umengEvent();
        } else if (methodStr.equals("umengError")) {
            umengError();
        } else if (methodStr.equals("substringToLua")) {
            substringToLua();
        } else if (methodStr.equals("showTermsOfService")) {
            showTermsOfService();
        } else if (methodStr.equals("GetBatteryLevel")) {
            GetBatteryLevel();
        } else if (methodStr.equals("updateBatteryInfo")) {
            // Both battery names run the same request, so Lua receives the same battery answer
            // whichever name it uses.
            GetBatteryLevel();
        } else if (methodStr.equals("getMemory")) {
            getMemory();
        } else if (methodStr.equals("uploadDumpFile")) {
            uploadDumpFile();
        } else if (methodStr.equals("uploadLogFile")) {
            uploadLogFile();
        } else if (methodStr.equals("getNetworkType")) {
            getNetworkType();
        } else if (methodStr.equals("autoDial") || methodStr.equals("autoSelectDial")) {
            // ignored
        } else if (methodStr.equals("StartTelecomPay")) {
            StartTelecomPay();
        } else if (methodStr.equals("NewWebView")) {
            NewWebView();
        } else if (methodStr.equals("SetWebViewUrl")) {
            SetWebViewUrl();
        } else if (methodStr.equals("GoBackWebView")) {
            GoBackWebView();
        } else if (methodStr.equals("sendGeoLocation")) {
            sendGeoLocation();
        } else if (methodStr.equals("clientAdCallBack")) {
            clientAdCallBack();
        } else if (methodStr.equals("DelView")) {
            DelView();
        } else if (methodStr.equals("HideEmbedWebView")) {
            hideEmbedWebView();
        } else if (methodStr.equals("ShowEmbedWebView")) {
            showEmbedWebView();
        } else if (methodStr.equals("getContacts")) {
            getContacts();
        } else if (methodStr.equals("updateAPK")) {
            updateAPK();
        } else if (methodStr.equals("installAPK")) {
            installAPK();
        } else if (methodStr.equals("openWebPage")) {
            openWebPage();
        } else if (methodStr.equals("MergeNewApk")) {
            MergeNewApk();
        } else if (methodStr.equals("PatchApkInstall")) {
            PatchApkInstall();
        } else if (methodStr.equals("VerifyMD5")) {
            VerifyMD5();
        } else if (methodStr.equals("initLocalInfoForLua")) {
            initLocalInfoForLua();
        } else if (methodStr.equals("getLocalMacAddressForLua")) {
            getLocalMacAddressForLua();
        } else if (methodStr.equals("getNetWorkTypeForLua")) {
            getNetWorkTypeForLua();
        } else if (methodStr.equals("getNetWorkAvalible")) {
            getNetWorkAvalible();
        } else if (methodStr.equals("startTongYiPay")) {
            startTongYiPay();
        } else if (methodStr.equals("noticeCheckOut")) {
            noticeCheckOut();
        } else if (methodStr.equals("noticeCheckOutHMS")) {
            noticeCheckOutHMS();
        } else if (methodStr.equals("doQueryInventory")) {
            doQueryInventory();
        } else if(methodStr.equals("doQueryInventoryHMS")){
            doQueryInventoryHMS();
        } else if (methodStr.equals("isCanReadFile")) {
            // These two handlers take the method name itself, because they build their Dict keys
            // from it.
            this.isCanReadFile(methodStr);
        } else if (methodStr.equals("isCanWriteFile")) {
            this.isCanWriteFile(methodStr);
        } else if (methodStr.equals("isWXAppSupportPaymentForLua")) {
            isWXAppSupportPaymentForLua();
        } else if (methodStr.equals("openWeiXin")) {
            openWeiXin();
        } else if (methodStr.equals("weixinCheckSupportSendToFriendsCirCleForLua")) {
            weixinCheckSupportSendToFriendsCirCleForLua();
        } else if (methodStr.equals("weixinSendText")) {
            GodSDKWechatHelper.weixinSendText();
        } else if (methodStr.equals("weixinTakeScreenShotAndSendImage")) {
            GodSDKWechatHelper.weixinTakeScreenShotAndSendImage();
        }  else if (methodStr.equals("weixinSendImage")) {
            GodSDKWechatHelper.weixinSendImage();
        }  else if (methodStr.equals("weixinMergeAndSendImage")) {
            GodSDKWechatHelper.weixinMergeAndSendImage();
        } else if (methodStr.equals("weixinSendWebPage")) {
            GodSDKWechatHelper.weixinSendWebPage();
        } else if (methodStr.equals("weixinTakeScreenShotAndSendWebPage")) {
            GodSDKWechatHelper.weixinTakeScreenShotAndSendWebPage();
        } else if (methodStr.equals("fbTakeScreenShotAndSendImage")) {
            GodSDKFacebookHelper.fbTakeScreenShotAndSendImage();
        }  else if (methodStr.equals("fbSendImage")) {
            // These two share calls go straight to the activity instead of through a helper.
            Game.mActivity.requestFaceBookShareImage();
        } else if (methodStr.equals("fbMergeAndSendImage")) {
            GodSDKFacebookHelper.fbMergeAndSendImage();
        }  else if (methodStr.equals("fbSendWebPage")) {
            Game.mActivity.requestFaceBookSharePage();
        }  else if (methodStr.equals("fbTakeScreenShotAndSendWebPage")) {
            GodSDKFacebookHelper.fbTakeScreenShotAndSendWebPage();
        } else if(methodStr.equals("startLineLogin")){
            startLineLogin();
        } else if(methodStr.equals("clearLineLogin")){
            clearLineLogin();
        } else if (methodStr.equals("takeScreenShotAndSaveToLocal")) {
            takeScreenShotAndSaveToLocal();
        }  else if (methodStr.equals("saveImageToPhotoAlbum")) {
            saveImageToPhotoAlbum();
        } else if (methodStr.equals("getLocation")) {
			// ignored
        } else if (methodStr.equals("openBrowser")) {
            openBrowser();
        } else if (methodStr.equals("getMetaData")) {
            getMetaData();
        } else if (methodStr.equals("getSignalStrength")) {
            getSignalStrength();
        } else if (methodStr.equals("chooseImage")) {
            chooseImage();
        } else if (methodStr.equals("uploadFeedbackImage")) {
            uploadFeedbackImage();
        } else if (methodStr.equals("syncUnBase64UngzipCheckJsonFormatForLua")) {
            syncUnBase64UngzipCheckJsonFormatForLua();
        } else if (methodStr.equals("syncZipBase64CheckJsonFormatForLua")) {
            syncZipBase64CheckJsonFormatForLua();
        } else if (methodStr.equals("createDirectory")) {
            createDirectory();
        } else if (methodStr.equals("deleteDirectory")) {
            deleteDirectory();
        } else if (methodStr.equals("clearDirectory")) {
            clearDirectory();
        } else if (methodStr.equals("requestGodSDKPay")) {
            requestGodSDKPay();
        } else if (methodStr.equals("queryProductInfo")) {
            queryProductInfo();
        } else if (methodStr.equals("getApkMd5")) {
         	GameSystemInfo.getApkMd5();
        } else if (methodStr.equalsIgnoreCase("getGeTuiToken")) {
            Game game = (Game) Game.getInstance();
            game.getPushToken();
        } else if (methodStr.equals("getApkInstallTime")) {
            getApkInstallTime();
        } else if (methodStr.equals("videoLogin")) {
            videoLogin();
        } else if (methodStr.equals("videoLogout")) {
            videoLogout();
        } else if (methodStr.equals("videoOpenMicrophone")) {
            videoOpenMicrophone();
        } else if (methodStr.equals("videoCloseMicrophone")) {
            videoCloseMicrophone();
        } else if (methodStr.equals("openQQ")) {
            openQQ();
        } else if (methodStr.equals("qqShareWebPage")) {
            qqShareWebPage();
        } else if (methodStr.equals("requestThirdPartyLogin")) {
            requestThirdPartyLogin();
        } else if (methodStr.equals("getThirdPartyUserId")) {
            getThirdPartyUserId();
        } else if (methodStr.equals("isThirdPartyLogined")) {
            isThirdPartyLogined();
        } else if (methodStr.equals("isThirdPartySupportSwitchAccount")) {
            isThirdPartySupportSwitchAccount();
        } else if (methodStr.equals("requestThirdPartySwitchAccount")) {
            requestThirdPartySwitchAccount();
        } else if (methodStr.equals("isThirdPartySupportLogout")) {
            isThirdPartySupportLogout();
        } else if (methodStr.equals("requestThirdPartyLogout")) {
            requestThirdPartyLogout();
        } else if (methodStr.equals("requestThirdPartyQuit")) {
            requestThirdPartyQuit();
        } else if (methodStr.equals("checkJsonValid")) {
            checkJsonValid();
        } else if (methodStr.equals("imGetCurrentLocation")) {
            imGetCurrentLocation();
        } else if (methodStr.equals("imGetContractsInfo")) {
            imGetContractsInfo();
        } else if (methodStr.equals("imStopAudioRecord")) {
            imStopAudioRecord();
        } else if(methodStr.equals("imStartAudioRecord")) {
            imStartAudioRecord();
        } else if(methodStr.equals("imStartAudioPlay")) {
            imStartAudioPlay();
        } else if(methodStr.equals("imStopAudioPlay")) {
            imStopAudioPlay();
        } else if(methodStr.equals("imGetGotoGps")) {
            imGetGotoGps();
        } else if(methodStr.equals("clipboardSetText")) {
            clipboardSetText();
        } else if(methodStr.equals("clipboardGetText")) {
            clipboardGetText();
        } else if(methodStr.equals("clipboardClean")) {
            clipboardClean();
        } else if(methodStr.equals("createQR")) {
            createQR();
        } else if(methodStr.equals("scanQR")) {
            scanQR();
        } else if(methodStr.equals("openNetSettings")){
			openNetSettings();
        } else if(methodStr.equals("changeScreenOrientation")){
			changeScreenOrientation();
        } else if(methodStr.equals("getScreenOrientation")){
			getScreenOrientation();
        } else if(methodStr.equals("setFPS")){
			setFPS();
        } else if (methodStr.equals("enterServiceChat")) {
            enterServiceChat();
        } else if (methodStr.equals("getAvailMemoryForLua")) {
            getAvailMemoryForLua();
        } else if (methodStr.equals("refreshPlatformLogSwitch")) {
		 	setLogSwitch();
        } else if (methodStr.equals("getCallAppParam")) {
            getCallAppParam();
        } else if (methodStr.equals("getApkComments")) {
			getApkComments();
        } else if (methodStr.equals("resetApkComments")) {
            resetApkComments();
        } else if (methodStr.equals("RequestGallery")) {
            // The method name is passed in because the gallery and capture handlers build their
            // Dict parameter key from it.
            RequestGallery(methodStr);
        } else if (methodStr.equals("RequestCapture")) {
            RequestCapture(methodStr);
        } else if (methodStr.equals("setStartLogoPath")) {
            setStartLogoPath();
        } else if (methodStr.equals("checkIsInstallWeiXin")) {
            checkIsInstallWeiXin();
        } else if (methodStr.equals("setSignInState")) {
            setSignInState();
        } else if (methodStr.equals("SubsidyPush")){
            SubsidyPush();
        } else if (methodStr.equals("hkFeedback")){
            hkFeedback();
        } else if (methodStr.equals("whatappShare")){
            // The first argument becomes both the getParam key and the callLuaEvent name. For
            // instagramShare that key is "instagram", not the method name, so Lua must store its
            // parameters under "instagram".
            appShare("whatappShare", HandlerManager.HANDLER_WHATAPP_SHARE);
        } else if (methodStr.equals("instagramShare")){
            appShare("instagram", HandlerManager.HANDLER_INS_SHARE);
        } else if (methodStr.equals("lineShare")){
            appShare("lineShare", HandlerManager.HANDLER_LINE_SHARE);
        } else if (methodStr.equals("lineShareText")){
            appShare("lineShareText", HandlerManager.HANDLER_LINE_SHARE_TEXT);
        } else if (methodStr.equals("checkIsInstallLine")){
            checkIsInstallLine();
        } else if (methodStr.equals("requestPermissionRecordAudio")) {
            requestPermissionRecordAudio();
        } else if (methodStr.equals("checkAppFirstInstall")) {
            checkAppFirstInstall();
        } else if (methodStr.equals("appExit")) {
            appExit();
        } else if (methodStr.equals("appsflyerStatistics")) {
            appsflyerStatistics();
        } else if (methodStr.equals("setAppsflyerCustomerId")) {
            setAppsflyerCustomerId();
        } else if (methodStr.equals("facebookStatistics")) {
            facebookStatistics();
        } else if (methodStr.equals("preloadRewardedVideo")) {
            preloadRewardedVideo();
        } else if (methodStr.equals("playRewardedVideo")) {
            playRewardedVideo();
        } else if (methodStr.equals("isAdReady")) {
            isAdReady();
        } else if (methodStr.equals("setUserCidToAdtiming")) {
            setUserCidToAdtiming();
        } else if (methodStr.equals("setAdCustomTag")) {
            setAdCustomTag();
        } else if (methodStr.equals("initAd")) {
            initAd();
        } else if (methodStr.equals("storeRateReview")) {
            // The store review request is forwarded under the parameter name "doReview", not
            // "storeRateReview".
            doReview();
        } else if (methodStr.equals("initgamify")) {
            initgamify();
        } else if (methodStr.equals("openInteractive")) {
            openInteractive();
        } else if (methodStr.equals("isInteractiveReady")) {
            isInteractiveReady();
        } else if (methodStr.equals("openOfferWall")) {
            openOfferWall();
        } else if (methodStr.equals("isOfferWallReady")) {
            isOfferWallReady();
        } else if (methodStr.equals("setNoticeSwitch")) {
            setNoticeSwitch();
        }
        return "";
    }

    /**
     * System.exit(0) ends the whole process from the UI thread. No result reaches Lua, and no
     * cleanup code here runs first.
     */
    private void appExit() {
        Game.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                System.exit(0);
            }
        });
    }

    private void hkFeedback() {
        // Builds a market: URI for this app's own package so the system opens its store listing.
        String uriStr = "market://details?id=" + Game.mActivity.getPackageName();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uriStr));
        // NEW_TASK is needed because the intent is started from the application context, not an
        // Activity. Android refuses startActivity from a non-Activity context without this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.v("tomasz", "hkFeedback " +uriStr);
        safedkStartActivity(Game.mActivity.getApplicationContext(), intent);
    }

   private void appShare(String paramKey, int msgNum) {
        sendMessage(paramKey, msgNum);
    }

    /**
     * Writes 0 to appInstall/installState when the first install time equals the last update time,
     * and 1 otherwise. For example, installed at T and never updated gives lastUpdateTime equal to
     * T and so 0. After an update, lastUpdateTime is later than T and the result is 1.
     */
    private void checkAppFirstInstall() {
        PackageManager packageManager = Game.mActivity.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(Game.mActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean firstInstalled = packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
        // 0 on first install, 1 after an update
        Dict.setInt("appInstall", "installState", firstInstalled ? 0 : 1);
    }

    /**
     * Clears the answer to 0 before scanning so a 1 left from an earlier call cannot stick. It
     * then sets 1 when any installed package name matches the fixed id, ignoring case. The loop
     * runs to the end, and a repeated match only writes 1 again.
     */
    private void checkIsInstallLine() {
        PackageManager packageManager = Game.mActivity.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        Dict.setInt("IsInstallLineApp","isInstall", 0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);

            if( packageInfo.packageName.equalsIgnoreCase("jp.naver.line.android") ) {
                Dict.setInt("IsInstallLineApp","isInstall", 1);
            }
        }
    }

    private void requestPermissionRecordAudio() {
        ((Game) Game.getInstance()).requestPermissionRecordAudio();
    }


    /**
     * Lua reads IsInstallWeixinApp/isInstall right after the call: 1 when the helper reports the
     * app installed, otherwise 0.
     */
    private void checkIsInstallWeiXin() {
        Dict.setInt("IsInstallWeixinApp", "isInstall", GodSDKWechatHelper.isWechatInstalled() ? 1 : 0);
    }

    /**
     * Reads the ZIP comment of this app's own installed package file and stores it for Lua under
     * apkInfo/apkComments. The two timing logs bracket how long reading that comment takes.
     */
    private void getApkComments() {
        Log.v("tomasz", "start " + System.currentTimeMillis());
        String apkFilePath = Game.mActivity.getPackageResourcePath();
        String apkCommentInfo = ZipUtil.getZipComment(apkFilePath);
        Log.v("getApkComments", "comments = " + apkCommentInfo);
        Dict.setString("apkInfo", "apkComments", apkCommentInfo);
        Log.v("tomasz", "end " + System.currentTimeMillis());
    }

    /**
     * Copies the installed package file to destApkPath, deleting any file already there first,
     * then resets the ZIP comment of the copy only. Every failure, including bad JSON or a missing
     * destApkPath key, is swallowed, and no result is reported to Lua.
     */
    private void resetApkComments() {
        try {
            String param = HandlerManager.getHandlerManager().getParam("resetApkComments");
            JSONObject json = new JSONObject(param);
            String destApkPath = json.getString("destApkPath");
            String srcApkPath = Game.mActivity.getPackageResourcePath();
            FileUtil.deleteFile(destApkPath);
            FileUtil.copyFile(srcApkPath, destApkPath);
            ZipUtil.resetZipComment(destApkPath);
        } catch (Exception e) {
        }
    }

    /**
     * Expects a JSON parameter holding a boolean debugSwitch. getBoolean throws when the key is
     * missing or not a boolean, and the catch then leaves the log switch unchanged.
     */
    private void setLogSwitch() {
        try {
            String param = HandlerManager.getHandlerManager().getParam("refreshPlatformLogSwitch");
            JSONObject json = new JSONObject(param);
            Boolean isOpenLog = json.getBoolean("debugSwitch");
            Log.setLogSwitch(isOpenLog);
        } catch (Exception e) {

        }
    }

    private void getAvailMemoryForLua() {
        MemoryUtil.getAvailMemoryForLua();
    }

    /**
     * Uses 60 when Lua has not set SETFPS/fps.
     */
    private void setFPS(){
        FPSController.setFPS(Dict.getInt("SETFPS", "fps", 60));
    }
    /**
     * Sends the unsigned message when SignInState/state is 0 or missing, and the signed message
     * for any other value, for example 2. The fully qualified Dict here is the same class as the
     * imported one.
     */
    private void setSignInState(){
        int signState = com.lanveria.engine.made.Dict.getInt("SignInState", "state", 0);
        if (signState == 0) {
            sendMessage("SignInStateUnSign", HandlerManager.HANDLER_SIGNIN_UNSIGN);
        } else {
            sendMessage("SignInStateSigned", HandlerManager.HANDLER_SIGNIN_SIGNED);
        }
    }

    /**
     * Both values default to 0 when Lua has not set them. Unlike sendMessage, the bundle carries
     * the two ints directly and has no callLuaEvent or data string.
     */
    private void SubsidyPush() {
        int state = Dict.getInt("SubsidyPush", "state", 0);
        int pushDelayTime = Dict.getInt("SubsidyPush", "time", 0);
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        bundle.putInt("pushDelayTime", pushDelayTime);
        msg.what = HandlerManager.HANDLER_BANKRUPT_PUSH_MESSAGE;
        msg.setData(bundle);
        Game.getGameHandler().sendMessage(msg);
    }

    protected void openNetSettings(){
		sendMessage("openNetSettings", HandlerManager.HANDLER_OPEN_NET_SETTINGS);
    }

    protected void changeScreenOrientation(){
		sendMessage("changeScreenOrientation", HandlerManager.HANDLER_CHANGE_SCREEN_ORIENTATION);
    }

    /**
     * Maps landscape to 0 and every other orientation, portrait or undefined, to 1. This is not
     * the platform's own numbering, which uses 2 for landscape and 1 for portrait.
     */
    protected void getScreenOrientation(){
        int orientation = Game.mActivity.getResources().getConfiguration().orientation;
        Dict.setInt("orientationConfig", "orientation", orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1);
    }

    /**
     * The parameter is read on the calling thread and captured as a final value. QR creation
     * itself then runs later on the game handler's thread.
     */
    private void createQR() {
        final String jsonStr = HandlerManager.getHandlerManager().getParam("createQR");
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                QRUtil.getInstance().createQR(jsonStr);
            }
        });
    }

    /**
     * Sends only the message code, with no bundle; the handler needs no parameters to start
     * scanning.
     */
    private void scanQR(){
        Message msg = new Message();
        msg.what = HandlerManager.START_SCAN_QR;
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * Reads the chat parameter now and runs the service helper later on the game handler's thread,
     * using the captured string.
     */
    private void enterServiceChat() {
        final String serviceChatStr = HandlerManager.getHandlerManager().getParam("enterServiceChat");
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                ServiceHelper.getInstance().enter(serviceChatStr);
            }
        });
    }

    private void clipboardClean(){
        Clipboard.clean();
    }

    /**
     * Writes to the same key clipboardSetText reads. A get therefore overwrites any text Lua
     * placed there but has not yet sent to the clipboard.
     */
    private void clipboardGetText() {
        String text = Clipboard.getText();
        Dict.setString("lanveria_clipboard","text",text);
    }

    private void clipboardSetText() {
        // Lua writes the text to lanveria_clipboard/text before this call. clipboardGetText answers
        // through the same key.
        String text = Dict.getString("lanveria_clipboard","text");
        Clipboard.setText(text);
    }

    private void openQQ() {
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                GodSDKShareHelper.getInstance().openQQ();
            }
        });
    }

    /**
     * Reads the share parameter now and shares it later on the game handler's thread.
     */
    private void qqShareWebPage() {
        final String jsonStr = HandlerManager.getHandlerManager().getParam("qqShareWebPage");
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                GodSDKShareHelper.getInstance().qqShareWebPage(jsonStr);
            }
        });
    }

    /**
     * Round trip within one Dict section: Lua supplies jsonValid/json_data and reads the
     * validator's integer result back from jsonValid/valid.
     */
    protected void checkJsonValid() {
        String jsonData = Dict.getString("jsonValid", "json_data");
        int valid = JsonValidator.instance().validate(jsonData);
        Dict.setInt("jsonValid", "valid", valid);
    }


    /**
     * None of these login and account handlers writes a result itself. Any answer to Lua comes
     * from ThirdPartyLoginHandler.
     */
    private void requestThirdPartyLogin() {
        ThirdPartyLoginHandler.getInstance().requestThirdPartyLogin();
    }


    private void getThirdPartyUserId() {
        Log.d("PeterHolm getUserId getThirdPartyUserId", "");
        ThirdPartyLoginHandler.getInstance().getThirdPartyUserId();
    }

    private void isThirdPartyLogined() {
        Log.d("PeterHolm isThirdPartyLogined", "");
        ThirdPartyLoginHandler.getInstance().isThirdPartyLogined();
    }

    private void isThirdPartySupportSwitchAccount() {
        ThirdPartyLoginHandler.getInstance().isThirdPartySupportSwitchAccount();
    }

    private void requestThirdPartySwitchAccount() {
        ThirdPartyLoginHandler.getInstance().requestThirdPartySwitchAccount();
    }

    private void isThirdPartySupportLogout() {
        ThirdPartyLoginHandler.getInstance().isThirdPartySupportLogout();
    }

    private void requestThirdPartyLogout() {
        ThirdPartyLoginHandler.getInstance().requestThirdPartyLogout();
    }

    private void requestThirdPartyQuit() {
        ThirdPartyLoginHandler.getInstance().requestThirdPartyQuit();
    }

    private void videoCloseMicrophone() {
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                VideoSDKHelper.getInstance().closeMicrophone();
            }

        });
    }

    /**
     * network_tips is read before posting, so the microphone opens with the text Lua stored at
     * call time, even if Dict changes before the Runnable runs.
     */
    private void videoOpenMicrophone() {

        String networkTips = Dict.getString("lanveria_videosdk", "network_tips");
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                VideoSDKHelper.getInstance().openMicrophone(networkTips);
            }

        });
    }

    private void videoLogout() {
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                VideoSDKHelper.getInstance().logout();
            }

        });
    }

    /**
     * All five ints are read now, with defaults of 0 except version, which defaults to 1. Only a
     * support_2g value of exactly 1 enables 2G; a 2 gives false. The arguments are passed as app
     * id, user id, then room id, which is not the order they are read in.
     */
    private void videoLogin() {
        int appID = Dict.getInt("lanveria_videosdk", "app_id", 0);
        int roomID = Dict.getInt("lanveria_videosdk", "room_id", 0);
        int user_id = Dict.getInt("lanveria_videosdk", "user_id", 0);
        int support2G = Dict.getInt("lanveria_videosdk", "support_2g", 0);
        int version = Dict.getInt("lanveria_videosdk", "version", 1);
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                boolean bSupport2G = false;
                if (support2G == 1)
                    bSupport2G = true;
                VideoSDKHelper.getInstance().login(appID, user_id, roomID,
                        bSupport2G, version);
            }

        });
    }

    private void getApkInstallTime() {
        GameSystemInfo.getApkInstallTime();
    }

    /**
     * All three values are captured before posting. pay_params is only tested for emptiness, and
     * both outcomes call pay with the productId value alone.
     */
    private void requestGodSDKPay() {
        final String payParams = Dict.getString("lanveria_godsdk", "pay_params");
        final String iabType = Dict.getString("lanveria_godsdk", "pay_pmode");
        final String sku = Dict.getString("lanveria_godsdk", "productId");
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                        if (payParams.equals("")) {
                            GoogleBillingManager.getInstance().pay(sku);

                        } else {
                            GoogleBillingManager.getInstance().pay(sku);
                        }

            }
        });
    }

    /**
     * Passes the pay mode and the product id string through unchanged. Any splitting of that
     * string is done inside the billing manager.
     */
    private void queryProductInfo() {
        final String productId = Dict.getString("lanveria_godsdk", "product_id_csv");
        final String iabType = Dict.getString("lanveria_godsdk", "pay_pmode");
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                GoogleBillingManager.getInstance().queryProductInfo(iabType, productId);
            }
        });
    }

    private void chooseImage() {
        sendMessage("chooseImage", HandlerManager.HANDLER_CHOOSE_IMAGE);
    }

    /**
     * Sends raw message code 120 with the string found at section "RequestGallery", key
     * "RequestGallery_parm". There is no callLuaEvent entry, unlike sendMessage.
     */
    private void RequestGallery(String methodStr) {
        Message msg = new Message();
        msg.what = 120;
        Bundle bundle = new Bundle();
        bundle.putString("data", Dict.getString(methodStr, methodStr + "_parm"));
        msg.setData(bundle);
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * Same as the gallery request but with raw message code 121, and the data taken from
     * "RequestCapture"/"RequestCapture_parm".
     */
    private void RequestCapture(String methodStr) {
        Message msg = new Message();
        msg.what = 121;
        Bundle bundle = new Bundle();
        bundle.putString("data", Dict.getString(methodStr, methodStr + "_parm"));
        msg.setData(bundle);
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * Saves both paths into the default SharedPreferences of the application. commit() writes them
     * to disk synchronously on the calling thread, and its boolean result is not checked.
     */
    private void setStartLogoPath() {
        String startPath = com.lanveria.engine.made.Dict.getString("startLogoPath", "startPath");
        String logoPath = com.lanveria.engine.made.Dict.getString("startLogoPath", "logoPath");
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(AppActivity.getInstance().getApplication());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("startPath", startPath);
        editor.putString("logoPath", logoPath);
        editor.commit();
    }

    private void uploadFeedbackImage() {
        sendMessage("uploadFeedbackImage", HandlerManager.HANDLER_UPLOAD_FEEDBACK_IMAGE);
    }

    /**
     * Each call builds a new ApkMerge and runs it; no merge state is kept here between calls.
     */
    protected void MergeNewApk() {
        new ApkMerge().Execute();
    }

    /**
     * Forwards the path Lua stored at patchUpdate/newApkPath to the game handler, which performs
     * the install.
     */
    protected void PatchApkInstall() {
        String newApkPath = com.lanveria.engine.made.Dict.getString("patchUpdate", "newApkPath");
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("newApkPath", newApkPath);
        msg.what = HandlerManager.HANDLER_INSTALL_NWE_APK;
        msg.setData(bundle);
        Game.getGameHandler().sendMessage(msg);
    }

    /**
     * Uses a message code defined on Game rather than on HandlerManager.
     */
    protected void CloseStartScreen() {
        Message msg = new Message();
        msg.what = Game.HANDLER_CLOSE_START_DIALOG;
        Game.getGameHandler().sendMessage(msg);
    }
    

    
    /**
     * One-shot hand-off: the stored parameter is copied into Dict and then cleared. A second call,
     * with nothing new stored in between, gives Lua "".
     */
    protected void getCallAppParam() {
        Dict.setString("getCallAppParam", "param", Game.getCallAppParam());
        Game.setCallAppParam("");
    }

    /**
     * Timer id defaults to 1000 and time to 1. StopSystemTimer reads the same SystemTimer/Id key
     * with the same default, so a start and stop without an explicit id refer to the same timer.
     */
    protected void StartSystemTimer() {
        int id = Dict.getInt("SystemTimer", "Id", 1000);
        int time = Dict.getInt("SystemTimer", "Time", 1);
        Game.SetTimeout(id, time);
    }

    protected void StopSystemTimer() {
        int id = Dict.getInt("SystemTimer", "Id", 1000);
        Game.ClearTimeout(id);
    }


    /**
     * These HandlerManager.handler calls pass empty strings because the request code alone selects
     * the system query.
     */
    protected void getMachineId() {
        HandlerManager.getHandlerManager().handler(HandlerManager.SYS_MACHINE_ID, "", "");
    }

    protected void getPhoneInfo() {
    	Dict.setString("systemInfo", "phoneInfo", GameSystemInfo.LocalInfo(Game.mActivity));
    }

    /**
     * The key comes from a static field on HandlerManager. sendMessage can replace that field with
     * the upLoadFileCallBack value from the parameter JSON, so later calls use the new name for
     * both getParam and callLuaEvent.
     */
    protected void UploadHeadImage() {
        sendMessage(HandlerManager.kUploadHeadImage, HandlerManager.HANDLER_SAVE_HEAD);
    }

    protected void UploadQuestionImage() {
        sendMessage(HandlerManager.kUploadQuestionImage, HandlerManager.HANDLER_SAVE_QUESTION);
    }

    protected void preloadSound() {
        sendMessage("preloadSound", HandlerManager.HANDLER_PRELOAD_SOUND);
    }

    protected void GetNetworkAvailability() {
        HandlerManager.getHandlerManager().handler(HandlerManager.GET_NETWORK_AVAILABILITY, "", "");
    }

    protected void GetNetworkActivity() {
        HandlerManager.getHandlerManager().handler(HandlerManager.GET_NETWORK_ACTIVITY, "", "");
    }

    protected void ShowLoadingScene() {
        sendMessage("ShowLoadingScene", HandlerManager.HANDLER_SHOW_LOADING_SCENE);
    }

    protected void HideLoadingScene() {
        sendMessage("HideLoadingScene", HandlerManager.HANDLER_CLOSE_LOADING_SCENE);
    }

    protected void ShowLoadingDialog() {
        sendMessage("ShowLoadingDialog", HandlerManager.HANDLER_SHOW_LOADING_DIALOG);
    }

    protected void HideLoadingDialog() {
        sendMessage("HideLoadingDialog", HandlerManager.HANDLER_CLOSE_LOADING_DIALOG);
    }

    protected void ShowToast() {
        sendMessage("ShowToast", HandlerManager.HANDLER_SHOW_TOAST);
    }

    /**
     * Extracts every asset under games/ into the app's files directory. One failed archive does
     * not stop the rest, but it marks the run as failed. hall.zip first triggers removal of older
     * files. Names that extracted are joined as "a.zip;b.zip;" and only logged. An empty games
     * folder leaves allUnzipped true, so no toast appears.
     */
    protected void unzipNewGames() {
        StringBuilder strBuilder = new StringBuilder();
        boolean allUnzipped = false;
        AssetManager assetManager = Game.mActivity.getAssets();
        String decompressPath = Game.mActivity.getApplication().getFilesDir().toString()
                + "/";
        ZipUtil zip = new ZipUtil();

        try {

            String[] zipNames = assetManager.list("games");
            // allUnzipped becomes true only once the asset list is read, so a listing failure
            // leaves it false and shows the toast below.
            allUnzipped = true;
            for (String zipName : zipNames) {
                try {
                    // The older-file cleanup is tied to this one archive name, so it runs only if
                    // hall.zip is present among the assets.
                    if (zipName.equals("hall.zip")) {
                        zip.deleteOlderFiles();
                    }
                    InputStream is = assetManager.open("games/" + zipName);
                    boolean success = zip.Unzip(is, decompressPath);
                    is.close();
                    if(success) {
                        strBuilder.append(zipName);
                        strBuilder.append(";");
                    } else {
                        allUnzipped = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    allUnzipped = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On failure, stores a long toast (long=1) under ShowToast/ShowToast_parm. ShowToast then
        // forwards the "ShowToast" parameter to the game handler.
        if(!allUnzipped) {
            try {
                JSONObject json = new JSONObject();
                json.put("msg", "数据加载失败，请确认手机内存是否充足~");
                json.put("long", 1);
                Dict.setString("ShowToast", "ShowToast_parm", json.toString());
                ShowToast();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.v(TAG_LOG, "successZip:" + strBuilder.toString());
    }

    /**
     * Runs on a new background thread and reports nothing to Lua, so Lua cannot tell when or
     * whether the folder is gone. With root /storage/emulated/0 and package p, the path is
     * /storage/emulated/0/.p/update. The leading dot hides it from ordinary listings.
     */
    protected void deleteUpdate() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String dirPath = SDCardUtil.getExternalStorageRootPath() + "/."
                            + Game.mActivity.getPackageName() +"/update";
                    FileUtil.deleteDirectory(new File(dirPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The Dict value is written before call_lua runs, so the Lua callback reads the fresh 1 or 0
     * synchronously inside this call.
     */
    protected void isSDCardAvailable() {
        boolean isExternalStorageAvailable = SDTools.isExternalStorageWriteable();
        int availableValue = isExternalStorageAvailable ? 1 : 0;
        Dict.setInt("sdCardAvailableResult", "isAvailable", availableValue);
        GameActivity.call_lua("isSDCardAvailable");
    }

    protected void DeviceShake() {
        HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_DEVICE_SHAKE, "", "");
    }

    /**
     * Forwards the download parameters to the game handler, which performs the download itself.
     */
    protected void downloadFile() {

        Log.i("getVersion", "downloadFile start ... ");
        sendMessage("downloadFile", HandlerManager.HANDLER_DOWNLOAD_FILE);
    }

    /**
     * The tips text is read now and travels in the bundle, so later Dict changes do not alter the
     * dialog.
     */
    protected void showDownloadFileDialog() {
        String tips = Dict.getString("showDownloadFileDialog", "tips");
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("tips", tips);
        msg.what = HandlerManager.HANDLER_SHOW_LOAD_FILE_DIALOG;
        msg.setData(bundle);
        Game.getGameHandler().sendMessage(msg);
    }

    protected void closeDownloadFileDialog() {
        Message msg = new Message();
        msg.what = HandlerManager.HANDLER_CLOSE_LOAD_FILE_DIALOG;
        Game.getGameHandler().sendMessage(msg);
    }

    protected void openCommunity() {
        sendMessage("openCommunity", HandlerManager.HANDLER_OPEN_COMMUNITY);
    }

    /**
     * Also called from playRewardedVideo on every play, so this message can be queued many times.
     */
    protected void initAd() {
        Log.i("LuaCallManager.initAd", "HandlerManager.HANDLER_INIT_AD");
        sendMessage("initAd", HandlerManager.HANDLER_INIT_AD);
    }

    protected void doReview() {
        sendMessage("doReview", HandlerManager.HANDLER_DO_REVIEW);
    }

    protected void openSecrecy() {
        sendMessage("openSecrecy", HandlerManager.HANDLER_OPEN_SECRECY);
    }

    protected void closeSecrecy() {
        sendMessage("closeSecrecy", HandlerManager.HANDLER_CLOSE_SECRECY);
    }

    protected void hideWebView() {
        sendMessage("hideWebView", HandlerManager.HANDLER_HIDE_WEBVIEW);
    }

    protected void sendFeedbackInfo() {
        sendMessage("sendFeedbackInfo", HandlerManager.HANDLER_UPDATE_FEEDBACK_INFO);
    }

    protected void openHelp() {
        sendMessage("openHelp", HandlerManager.HANDLER_OPEN_HELP);
    }

    protected void openFeedback() {
        sendMessage("openFeedback", HandlerManager.HANDLER_OPEN_FEEDBACK);
    }

    protected void sendFeedbackResult() {
        sendMessage("sendFeedbackResult", HandlerManager.HANDLER_SEND_FEEDBACK_RESULT);
    }

    protected void notifygetFeedback() {
        sendMessage("notifygetFeedback", HandlerManager.HANDLER_UPDATE_FEEDBACK);
    }

    protected void closeTicketResult() {
        sendMessage("closeTicketResult", HandlerManager.HANDLER_SEND_FEEDBACK_CLOSETICKETRESULT);
    }

    protected void changeBrightness() {
        sendMessage("changeBrightness", HandlerManager.HANDLER_CHANGE_BRIGHTNESS);
    }

    protected void umengEvent() {
        sendMessage("umengEvent", HandlerManager.HANDLER_UMENG_ANALYTICS);
    }

    protected void umengError() {
        sendMessage("umengError", HandlerManager.HANDLER_UMENG_ERROR);
    }

    /**
     * Stores whatever integer NetworkUtil returns under networkType/type; the codes are defined
     * there.
     */
    protected void getNetworkType() {
        int type = NetworkUtil.getNetworkType(Game.mActivity);
        Dict.setInt("networkType", "type", type);
    }

    /**
     * Unlike sendMessage, this hands the parameter straight to HandlerManager.handler on the
     * calling thread instead of posting a Message.
     */
    protected void uploadDumpFile() {
        String param = HandlerManager.getHandlerManager().getParam("uploadDumpFile");
        HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_UPLOAD_DUMP_FILE, param, "");
    }

    protected void uploadLogFile() {
        String param = HandlerManager.getHandlerManager().getParam("uploadLogFile");
        HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_UPLOAD_LOG_FILE, param, "");
    }

    /**
     * Only asks Game to request the contacts permission. Reading contacts and answering Lua happen
     * elsewhere, after the permission result.
     */
    protected void getContacts() {
        Game game = (Game) Game.getInstance();
        game.requestPermissionContact();
    }

    /**
     * Missing keys or bad JSON throw into the catch, and nothing is written, so Lua still sees the
     * previous results. The int key holds 1 when lua_str_len covers the whole string and 0 when
     * text was cut. For example, "abcdef" with 4 gives "abcd" and 0, while with 6 it gives
     * "abcdef" and 1. A negative length gives "" and 0.
     */
    protected void substringToLua() {
        String param = HandlerManager.getHandlerManager().getParam("substringToLua");
        try {
            JSONObject json = new JSONObject(param);
            String luaStr = json.getString("lua_str");
            int luaStrLen = json.getInt("lua_str_len");
            String truncated = truncateString(luaStr, luaStrLen);
            int haveMore = luaStrLen >= luaStr.length() ? 1 : 0;
            Dict.setString("substringToLua", "substringToLua_result", truncated);
            Dict.setInt("substringToLua", "substringToLua_result_len", haveMore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns str itself when len reaches its length. Otherwise both paths of the loop append one
     * char and advance both counters, so the result is exactly the first len UTF-16 units. For
     * example, ("hello", 3) gives "hel". A character outside the basic plane counts as two units
     * and can be split.
     */
    protected static String truncateString(String str, int len) {

        if(len>=str.length()) {
            return str;
        }

        StringBuffer strBuffer = new StringBuffer();
        int n = 0;
        int i = 0;
        while (n < len) {
            if (str.charAt(i) < 255 && str.charAt(i) > 0 || Character.isDigit(str.charAt(i))) {
                strBuffer.append(str.charAt(i));
                n++;
                i++;
                continue;
            }
            strBuffer.append(str.charAt(i));
            i++;
            n++;
        }
        return strBuffer.toString();
    }

    protected void showTermsOfService(){
        sendMessage("showTermsOfService", HandlerManager.HANDLER_SHOW_TERMS_OF_SERVICE);
    }
    
    /**
     * The common path for most handlers: fetches the parameter string under methodStr and posts it
     * as "data", with methodStr as "callLuaEvent", under message code msg. The game handler does
     * the real work later.
     */
    protected void sendMessage(String methodStr, int msg) {
        String param = HandlerManager.getHandlerManager().getParam(methodStr);
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("callLuaEvent", methodStr);
        bundle.putString("data", param);
       // The two upload codes also read upLoadFileCallBack from the JSON. A non-empty value
       // replaces the static callback key, after the bundle already holds the old methodStr. A
       // missing key or bad JSON is logged, and the message is still sent.
       if (HandlerManager.HANDLER_SAVE_HEAD == msg) {
            try {
                JSONObject json = new JSONObject(param);
                String headUrl = json.getString("upLoadFileCallBack");
                if (!TextUtils.isEmpty(headUrl))
                    HandlerManager.kUploadHeadImage = headUrl;
                Log.d("anna.berg", "HandlerManager.kUploadHeadImage=" + HandlerManager.kUploadHeadImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (HandlerManager.HANDLER_SAVE_QUESTION == msg) {
            try {
                JSONObject json = new JSONObject(param);
                String headUrl = json.getString("upLoadFileCallBack");
                if (!TextUtils.isEmpty(headUrl))
                    HandlerManager.kUploadQuestionImage = headUrl;
                Log.d("anna.berg", "HandlerManager.kUploadQuestionImage=" + HandlerManager.kUploadQuestionImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        message.what = msg;
        message.setData(bundle);
        Game.getGameHandler().sendMessage(message);
    }

    /**
     * Variant whose parameter lookup also takes an array of names. Its bundle carries only "data",
     * with no "callLuaEvent" entry.
     */
    protected void sendMessage(String methodStr, int msg, String[] param) {
        String str = HandlerManager.getHandlerManager().getParam(methodStr, param);
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", str);
        message.what = msg;
        message.setData(bundle);
        Game.getGameHandler().sendMessage(message);
    }

    /**
     * Each pay starter copies the order JSON from IAPPayInfo/json_data to
     * IAPPayInfo/IAPPayInfo_parm, then forwards the "IAPPayInfo" parameter. The starters differ
     * only in their raw message code.
     */
    protected void StartMobilePay() {
        Dict.setString("IAPPayInfo","IAPPayInfo_parm",Dict.getString("IAPPayInfo","json_data"));
        sendMessage("IAPPayInfo", 710);
    }

    protected void StartHuaJianPay() {
        Dict.setString("IAPPayInfo","IAPPayInfo_parm",Dict.getString("IAPPayInfo","json_data"));
        sendMessage("IAPPayInfo", 711);
    }

    protected void StartWoPay() {
        Dict.setString("IAPPayInfo","IAPPayInfo_parm",Dict.getString("IAPPayInfo","json_data"));
        sendMessage("IAPPayInfo", 712);
    }

    /**
     * The only pay starter reached from invokeMethod, under the same name.
     */
    protected void StartTelecomPay() {
        Dict.setString("IAPPayInfo","IAPPayInfo_parm",Dict.getString("IAPPayInfo","json_data"));
        sendMessage("IAPPayInfo", 713);
    }

    protected void StartAlixPay() {
        Dict.setString("IAPPayInfo","IAPPayInfo_parm",Dict.getString("IAPPayInfo","json_data"));
        sendMessage("IAPPayInfo", 714);
    }

    protected void StartUnionPay() {
        Dict.setString("IAPPayInfo","IAPPayInfo_parm",Dict.getString("IAPPayInfo","json_data"));
        sendMessage("IAPPayInfo", 715);
    }

    protected void StartQianChiPay() {
        Dict.setString("IAPPayInfo","IAPPayInfo_parm",Dict.getString("IAPPayInfo","json_data"));
        sendMessage("IAPPayInfo", 717);
    }

    protected void StartHuaFuBaoPay() {
        Dict.setString("IAPPayInfo","IAPPayInfo_parm",Dict.getString("IAPPayInfo","json_data"));
        sendMessage("IAPPayInfo", 718);
    }

    protected void StartYiBaoPay() {
        Dict.setString("IAPPayInfo","IAPPayInfo_parm",Dict.getString("IAPPayInfo","json_data"));
        sendMessage("IAPPayInfo", 716);
    }


    /**
     * Battery and memory queries answer through HandlerManager.handler; nothing is written here.
     */
    protected void GetBatteryLevel() {
        HandlerManager.getHandlerManager().handler(HandlerManager.SYS_BATTERY_INFO, "", "");
    }
    
    protected void getMemory() {
        HandlerManager.getHandlerManager().handler(HandlerManager.SYS_MEMORY_INFO, "", "");
    }

    protected void autoDial() {
        sendMessage("autoDial", HandlerManager.HANDLER_AUTO_DIAL);
    }

    protected void autoSelectDial() {
        sendMessage("autoSelectDial", HandlerManager.HANDLER_AUTO_SELECT_DIAL);
    }

    public void NewWebView() {
        sendMessage("NewWebView", HandlerManager.HANDLER_NEW_WEBVIEW);
    }

    public void SetWebViewUrl() {
        sendMessage("SetWebViewUrl", HandlerManager.HANDLER_SET_WEBVIEWURL);
    }

    /**
     * The parameter name "GoBackWebViewUrl" differs from the method name, so Lua must store its
     * data under that key.
     */
    public void GoBackWebView() {
        sendMessage("GoBackWebViewUrl", HandlerManager.HANDLER_GOBACK_WEBVIEW);
    }

    public void sendGeoLocation() {
        sendMessage("sendGeoLocation", HandlerManager.HANDLER_SEND_GEOLOCATION);
    }

    public void clientAdCallBack() {
        sendMessage("clientAdCallBack", HandlerManager.HANDLER_CLIENTAD_CALLBACK);
    }

    /**
     * Forwarded under "DelWebView", not "DelView", for both the getParam lookup and callLuaEvent.
     */
    public void DelView() {
        sendMessage("DelWebView", HandlerManager.HANDLER_DEL_WEBVIEW);
    }

    /**
     * The Lua names for the embed view start with a capital letter, and these handlers keep that
     * spelling as their parameter key.
     */
    public void hideEmbedWebView() {
        sendMessage("HideEmbedWebView", HandlerManager.HANDLER_HIDE_EMBED_WEBVIEW);
    }

    public void showEmbedWebView() {
        sendMessage("ShowEmbedWebView", HandlerManager.HANDLER_SHOW_EMBED_WEBVIEW);
    }

    public void updateAPK() {
        sendMessage("updateAPK", HandlerManager.HANDLER_UPDATE_APK);
    }

    public void installAPK() {
        sendMessage("installAPK", HandlerManager.HANDLER_INSTALL_APK);
    }

    protected void openWebPage() {
        sendMessage("openWebPage", HandlerManager.HANDLER_OPEN_WEBPAGE);
    }

    protected void VerifyMD5(){
    	// 检验MD5
        MD5Util.startVerify();
    }

    public void initLocalInfoForLua() {
        GameSystemInfo.initLocalInfoForLua(Game.mActivity);
    }

    public void getLocalMacAddressForLua() {
        GameSystemInfo.getLocalMacAddressForLua(Game.mActivity);
    }

    public void getNetWorkTypeForLua() {
        GameSystemInfo.getNetWorkTypeForLua(Game.mActivity);
    }

    /**
     * Writes 1 to networkType/avalible only when both checks pass, else 0. It shares the
     * networkType section with getNetworkType's "type" key.
     */
    public void getNetWorkAvalible() {
        boolean wifi = APNUtil.isActiveNetworkAvailable(Game.mActivity);
        boolean net = APNUtil.isNetworkAvailable(Game.mActivity);
        boolean isAvailable = wifi && net;
        Dict.setInt("networkType", "avalible", isAvailable ? 1 : 0);
    }

    /**
     * Forwarded under raw message code 720, with the "startTongYiPay" parameter.
     */
    protected void startTongYiPay() {
        sendMessage("startTongYiPay",
                720);
    }

    /**
     * The purchase token is read inside the UI-thread Runnable, so it is whatever Dict holds when
     * the Runnable runs, not at call time. A null token leaves the map empty, and that empty map
     * is still passed to consumePurchaseWithToken.
     */
    public void noticeCheckOut(){
        GameActivity.mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                String sku =  Dict.getString("checkoutId", "purchaseToken");
                android.util.Log.d("GOOGLEBILLHELPER","noticeCheckOut sku :"+sku);
                Map<String, String> purchasedTokenMap = new HashMap<>();
                if(sku!=null){
                	purchasedTokenMap.put("purchaseToken",sku);
                    System.out.println("谷歌支付sku= "+ sku);
                }
                GoogleBillingManager.getInstance().consumePurchaseWithToken(purchasedTokenMap);
            }
        });

    }

    /**
     * Builds the request map from the stored purchase data plus the activity, and calls the IAP
     * special method on the UI thread. Both callbacks are empty, so neither success nor failure
     * reaches Lua.
     */
    public void noticeCheckOutHMS() {
        Log.d("PeterHolm", "noticeCheckOutHMS");
        GameActivity.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String purchaseToken = Dict.getString("checkoutId", "inAppPurchaseData");
                Map purchasedTokenMap = new HashMap();
                purchasedTokenMap.put("inAppPurchaseData", purchaseToken);
                purchasedTokenMap.put("activity", GameActivity.mActivity);

                GodSDKIAP.getInstance().callSpecialMethod("883", "doConsume", purchasedTokenMap,
                        new SpecialMethodListener() {
                            @Override
                            public void onCallSuccess(CallbackStatus status, Map map) {
                            }

                            @Override
                            public void onCallFailed(CallbackStatus status, Map map) {
                            }
                        });
            }
        });
    }

    //查询未消耗的订单
    public void doQueryInventory(){
        // Purchases are queried on the UI thread. The billing manager reports what it finds, since
        // nothing is written here.
        GameActivity.mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                GoogleBillingManager.getInstance().queryPurchases();
            }
        });
    }

    /**
     * Runs the order check on the UI thread. On success with extras, it returns the raw purchase
     * data, its Base64 form as signedData, and the signature to Lua. That event is raised on the
     * Lua thread via runOnLuaThread. A failure, or success without extras, only logs.
     */
    public void doQueryInventoryHMS(){
        Log.d("PeterHolm", "doQueryInventoryHMS");
        GameActivity.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map requestMap = new HashMap();
                requestMap.put("activity", Game.mActivity);

                GodSDKIAP.getInstance().callSpecialMethod("883", "doCheckOrder", requestMap,
                        new SpecialMethodListener() {
                            @Override
                            public void onCallSuccess(CallbackStatus status, Map map) {
                                Log.d("PeterHolm", "doQueryInventoryHMS onCallSuccess status " + status);
                                Map extras = status.getExtras();
                                if (extras != null) {
                                    Map param = new HashMap();
                                    String inAppPurchaseData = (String) extras.get("inAppPurchaseData");
                                    String inAppDataSignature = (String) extras.get("inAppDataSignature");
                                    param.put("inAppPurchaseData", inAppPurchaseData);
                                    // getBytes uses the platform default charset. Base64.DEFAULT
                                    // inserts line breaks every 76 output characters, so long data
                                    // arrives as multiple lines.
                                    param.put("signedData", Base64.encodeToString(inAppPurchaseData.getBytes(), Base64.DEFAULT));
                                    param.put("signature", inAppDataSignature);

                                    Game.mActivity.runOnLuaThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            HandlerManager.getHandlerManager().luaCallEvent("doQueryInventoryHMS", new JsonUtil(param).toString());
                                        }
                                    });

                                }
                            }

                            @Override
                            public void onCallFailed(CallbackStatus status, Map map) {
                                Log.d("PeterHolm", "doQueryInventoryHMS onCallFailed status " + status);
                            }
                        });

            }
        });

    }

    /**
     * Keys come from the method name: the path is read from "isCanReadFile"/"isCanReadFile_parm",
     * and the 1 or 0 answer goes to section "LuaEventCall", key "isCanReadFile".
     */
    public void isCanReadFile(String methodStr){
        String path = Dict.getString(methodStr, methodStr+"_parm");
        boolean isCanRead = FileUtil.isCanReadFile(path);

        int result = isCanRead ? 1 : 0;
        com.lanveria.engine.made.Dict.setInt("LuaEventCall", methodStr, result);
    }

    /**
     * Same scheme as the read check, with keys built from "isCanWriteFile".
     */
    public void isCanWriteFile(String methodStr){
        String path = Dict.getString(methodStr, methodStr+"_parm");
        boolean isCanWrite = FileUtil.isCanWriteFile(path);

        int result = isCanWrite ? 1: 0;
        com.lanveria.engine.made.Dict.setInt("LuaEventCall", methodStr, result);
    }

    /**
     * Opens the app later on the game handler's thread; nothing is reported back here.
     */
    public void openWeiXin() {
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                GodSDKWechatHelper.openWeiXin();
            }
        });
    }


    public void isWXAppSupportPaymentForLua() {
        GodSDKWechatHelper.isWXAppSupportPaymentForLua();
    }

    public void weixinCheckSupportSendToFriendsCirCleForLua() {
        GodSDKWechatHelper.isSupportSendToFriendsCirCleForLua();
    }


    public void startLineLogin(){
        Game game = (Game) Game.getInstance();
        game.lineLogin();
    }

    /**
     * The flag defaults to 0 and is passed to Game.lineLogout unchanged.
     */
    public void clearLineLogin(){
        int flag = Dict.getInt("clearLineLogin","flag",0);

        Game game = (Game) Game.getInstance();
        game.lineLogout(flag);
    }

    /**
     * title is required, while x, y, width and height default to 0. A width or height of 0 or less
     * switches to the full activity size and keeps x and y. For example, {"title":"a"} captures
     * from 0,0 at full size. Lua gets flag 1 before the asynchronous save starts, so the flag does
     * not report whether the file was written. Any exception skips both the event and the save.
     */
    public void takeScreenShotAndSaveToLocal() {
        try {
            String param = HandlerManager.getHandlerManager().getParam("takeScreenShotAndSaveToLocal");
            JSONObject json = new JSONObject(param);
            String imgTitle = json.getString("title");
            int shotX = json.optInt("x");
            int shotY = json.optInt("y");
            int shotWidth = json.optInt("width");
            int shotHeight = json.optInt("height");

            if (shotWidth <= 0 || shotHeight <= 0) {
                shotWidth = Game.mActivity.mWidth;
                shotHeight = Game.mActivity.mHeight;
            }

            Bitmap bitmap = ScreenShotUtil.saveGLPixels(shotX, shotY, shotWidth, shotHeight, Bitmap.Config.ARGB_8888);
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("flag", 1);
            HandlerManager.getHandlerManager().luaCallEvent("takeScreenShotAndSaveToLocal",  new JsonUtil(dataMap).toString());
            ImageTools.savePhotoToSDCardAsync(bitmap,
                    SDCardUtil.getExternalStorageScreenShotsDirectory() + "/DCIM/Camera",
                    imgTitle);

        } catch (Exception e) {
        }
    }


    /**
     * The saved title is the source file's name with ".png" appended. BitmapFactory.decodeFile
     * returns null when the file cannot be decoded. This target sits under the pictures directory,
     * while screenshots go under the screenshots directory.
     */
    public void saveImageToPhotoAlbum() {
        try {
            String param = HandlerManager.getHandlerManager().getParam("saveImageToPhotoAlbum");
            JSONObject json = new JSONObject(param);
            String imagePath = json.getString("imagePath");
            String imgTitle = ImageTools.getFileName(imagePath) + ".png";

            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            ImageTools.savePhotoToSDCardAsync(bitmap,
                    SDCardUtil.getExternalStoragePicturesDirectory() + "/DCIM/Camera",
                    imgTitle);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty url does nothing, and a missing url throws into the catch, so neither case opens
     * anything. A url with no handling app makes startActivity throw, and the same catch absorbs
     * that.
     */
    public void openBrowser() {
        String param = HandlerManager.getHandlerManager().getParam("openBrowser");
        try {
            Log.v(TAG_LOG, "openBrowser() param:" + param);
            final JSONObject json = new JSONObject(param);
            final String url = json.getString("url");
            if(!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                safedkStartActivity(Game.mActivity.getApplicationContext(),
                        intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a fixed string from the application's manifest meta-data and stores it under
     * LuaCallEvent/getMetaData. It stores "" when that entry is absent.
     */
    public void getMetaData() {
        String umengAppKey = null;
        Application app = Game.mActivity.getApplication();
        PackageManager pkManager = app.getPackageManager();

        ApplicationInfo appInfo = null;
        try {
            appInfo = pkManager.getApplicationInfo(Game.mActivity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        umengAppKey = appInfo.metaData.getString("UMENG_APPKEY");
        umengAppKey = (umengAppKey == null) ? "" : umengAppKey;
        Dict.setString(kluaCallEvent, "getMetaData", umengAppKey);
    }

    public void getSignalStrength() {

        HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_GET_SIGNALSTRENGTH, "", "");
    }
    

    /**
     * Steps: Base64-decode content, then turn the bytes into a String with srcCharset, where the
     * default ISO-8859-1 keeps one char per byte. GZIPUtil then decompresses it. Flag 1 means the
     * text parses as a JSON object or array. Otherwise the flag is 0, with the text, or the
     * still-compressed string if the text is empty. Any earlier error gives flag 0 and the
     * original parameter string.
     */
    public void syncUnBase64UngzipCheckJsonFormatForLua(){
        String param = HandlerManager.getHandlerManager().getParam("syncUnBase64UngzipCheckJsonFormatForLua");
String result = param;
Map<String,Object> map = new HashMap<String, Object>();
int result_flag =0;
        try {
            JSONObject json = new JSONObject(param);
            String content = json.getString("content");
            String srcCharset = json.optString("srcCharset", "ISO-8859-1");
            String outCharset = json.optString("outCharset", "utf-8");
            String zipResult = new String( Base64.decode(content, Base64.DEFAULT), srcCharset);
            String str = GZIPUtil.unzipString(zipResult, srcCharset, outCharset);
            result = str;

            try {
                new JSONObject(str);
                result_flag =1;
            } catch (JSONException notAnObject) {
                try {
                    new JSONArray(str);
                    result_flag =1;
                } catch (JSONException notAnArray) {
                    if(!TextUtils.isEmpty(str)){
                    	result = str;
                    }
                    else{
                    	result = zipResult;
                    }
                }
            }
        } 
        catch (Exception e){
        	result_flag = 0;
        	result = param;
        }
        finally {
        	// Runs from finally, so Lua receives exactly one event per call, whether or not
        	// decoding succeeded.
        	map.put("flag", result_flag);
        	map.put("result", result);

            HandlerManager.getHandlerManager().luaCallEvent("syncUnBase64UngzipCheckJsonFormatForLua",
            		new JsonUtil(map).toString());
        }
    }
    
    
    /**
     * Reverse of the previous handler: gzips content, Base64-encodes the bytes and turns them into
     * text with outCharset, which defaults to ISO-8859-1. Success gives flag 1 and the encoded
     * text. Any exception gives flag 0 and the original parameter string. The finally block always
     * sends the event.
     */
    public void syncZipBase64CheckJsonFormatForLua(){
        Log.i("===========MarkOlsen====================","LuaCallManager syncZipBase64CheckJsonFormatForLua");
        String param = HandlerManager.getHandlerManager().getParam("syncZipBase64CheckJsonFormatForLua");
        String result = param;
        Map<String,Object> map = new HashMap<String, Object>();
        int result_flag =0;
        try {
            Log.i("===========MarkOlsen====================","LuaCallManager syncZipBase64CheckJsonFormatForLua trytrytrytry");
            JSONObject json = new JSONObject(param);
            String content = json.getString("content");
            String srcCharset = json.optString("srcCharset", "utf-8");
            String outCharset = json.optString("outCharset", "ISO-8859-1");
            byte[] zipResult = GZIPUtil.zipString(content, srcCharset, outCharset);
            String str = new String( Base64.encode(zipResult,Base64.DEFAULT), outCharset);
            result_flag = 1;
            Log.i("===========MarkOlsen====================","LuaCallManager syncZipBase64CheckJsonFormatForLua trytrytrytrytry result result");
            result = str;
        }
        catch (Exception e){
            Log.i("===========MarkOlsen====================","LuaCallManager syncZipBase64CheckJsonFormatForLua Exception e Exception eException eException eException e");
        }
        finally {
            Log.i("===========MarkOlsen====================","LuaCallManager syncZipBase64CheckJsonFormatForLua finallyfinallyfinallyfinally");
            map.put("flag", result_flag);
            map.put("result", result);
            HandlerManager.getHandlerManager().luaCallEvent("syncZipBase64CheckJsonFormatForLua",
                    new JsonUtil(map).toString());
        }
    }
    
    
    /**
     * Flag 1 means createDirectoryIfNotExist returned without throwing. Bad JSON or a missing path
     * gives 0. The event carries only the flag, always sent from finally.
     */
    public void createDirectory(){
    	
String param = HandlerManager.getHandlerManager().getParam("createDirectory");
       
     Map<String,Object> map = new HashMap<String, Object>();
     int result_flag =0;
        try {
            JSONObject json = new JSONObject(param);
            String str = json.getString("path");
            SDCardUtil.createDirectoryIfNotExist(str);
            
            result_flag =1;

            Log.i("===========MarkOlsen====================","LuaCallManager createDirectory result_flag = 1");
        } 
        catch (Exception e){
            Log.i("===========MarkOlsen====================","LuaCallManager createDirectory result_flag = 0");
     	
        }
        finally {
            map.put("flag", result_flag);

            HandlerManager.getHandlerManager().luaCallEvent("createDirectory",
            		new JsonUtil(map).toString());
            
        }
    }
   
    /**
     * Same reporting as createDirectory: flag 1 when deleteDirectory returns without throwing,
     * else 0.
     */
    public void deleteDirectory(){
    	
String param = HandlerManager.getHandlerManager().getParam("deleteDirectory");
       
     Map<String,Object> map = new HashMap<String, Object>();
     int result_flag =0;
        try {
            JSONObject json = new JSONObject(param);
            String str = json.getString("path");
            SDCardUtil.deleteDirectory(str);
            
            result_flag =1;
            
            Log.i("===========MarkOlsen====================","LuaCallManager deleteDirectory result_flag = 1");
        } 
        catch (Exception e){
        	Log.i("===========MarkOlsen====================","LuaCallManager deleteDirectory result_flag = 0");
     	
        }
        finally {
            map.put("flag", result_flag);

            HandlerManager.getHandlerManager().luaCallEvent("deleteDirectory",
            		new JsonUtil(map).toString());
            
        }
    }
    /**
     * Unlike create and delete, the flag here is 1 only when clearDirectory returns true; a false
     * return keeps 0.
     */
    public void clearDirectory(){
    	
String param = HandlerManager.getHandlerManager().getParam("clearDirectory");
       
     Map<String,Object> map = new HashMap<String, Object>();
     int result_flag =0;
        try {
            JSONObject json = new JSONObject(param);
            String str = json.getString("path");
            if(SDCardUtil.clearDirectory(str)){
            	result_flag =1;
            }

            Log.i("===========MarkOlsen====================","LuaCallManager clearDirectory result_flag = "+result_flag);
        } 
        catch (Exception e){
        	Log.i("===========MarkOlsen====================","LuaCallManager clearDirectory result_flag = 0");
     	
        }
        finally {
            map.put("flag", result_flag);

            HandlerManager.getHandlerManager().luaCallEvent("clearDirectory",
            		new JsonUtil(map).toString());
            
        }
    }

    /**
     * Copies each top-level key of reportData into the event map, and nested objects stay as
     * JSONObject values. For example, {"level":3} becomes a one-entry map. An absent, empty or {}
     * reportData logs the event with null values. Invalid JSON throws before any event is logged.
     */
    private void appsflyerStatistics() {
        final String eventToken = Dict.getString("appsflyer_Statistics", "eventToken");
        final String reportData = Dict.getString("appsflyer_Statistics", "reportData");
        try {
            Map<String, Object> dataMap = new HashMap<>();
            if (!TextUtils.isEmpty(reportData)) {
                JSONObject data = new JSONObject(reportData);
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = String.valueOf(keys.next());
                    Object value = data.get(key);
                    dataMap.put(key, value);
                }
            }
            if (!dataMap.isEmpty()) {
                AppsFlyerLib.getInstance().logEvent(Game.getInstance().getApplication(), eventToken, dataMap);
            } else {
                AppsFlyerLib.getInstance().logEvent(Game.getInstance().getApplication(), eventToken,  null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the stored customer id to AppsFlyer together with the application from
     * LanveriaApplication rather than from Game.
     */
    private void setAppsflyerCustomerId() {
        String customer_id = Dict.getString("appsflyer_customerId", "customer_id");
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(customer_id, LanveriaApplication.getMyApplication());
    }

    /**
     * The event name is captured now and reported later on the game handler's thread.
     */
    private void facebookStatistics(){
        final String eventToken = Dict.getString("facebook_Statistics", "eventToken");
        Handler handler = Game.getGameHandler();
        handler.post(new Runnable() {
            public void run() {
                GodSDKHelper.getInstance().reportEvent(eventToken);
            }
        });
    }

    /**
     * Only the channel flag value 1 preloads ads through the SDK helper. Any other value does
     * nothing here.
     */
    private void preloadRewardedVideo(){
        int isHuaWeiChannel = Dict.getInt("rewardedVideo", "isHuaWeiChannel", 0);
        if (isHuaWeiChannel == 1){
            GodSDKHelper.getInstance().preloadAds();
        }
    }

    /**
     * Mirror of the preload check: the user id is passed to Game only when the channel flag is 0.
     */
    private void setUserCidToAdtiming(){
        int isHuaWeiChannel = Dict.getInt("rewardedVideo", "isHuaWeiChannel", 0);
        if (isHuaWeiChannel == 0){
            String userCid = Dict.getString("rewardedVideo", "adTimingUserCid");
            Game game = (Game) Game.getInstance();
            game.setUserCidToAdtiming(userCid);
        }
    }

    /**
     * initAd only queues a message, and the play request below is made directly without waiting
     * for it. Flag 1 uses the SDK helper, and any other value plays sceneName through Game.
     */
    private void playRewardedVideo() {
        initAd();
        int isHuaWeiChannel = Dict.getInt("rewardedVideo", "isHuaWeiChannel", 0);
        String sceneName = Dict.getString("rewardedVideo", "sceneName");
        if (isHuaWeiChannel == 1){
            GodSDKHelper.getInstance().showAds();
        }
        else {
            Game game = (Game) Game.getInstance();
            game.playRewardedVideo(sceneName);
        }
    }

    /**
     * Resets adReady to 0 first, so a value left by an earlier call cannot survive when the ad is
     * not ready.
     */
    private void isAdReady(){
        Dict.setInt("isAdReady", "adReady", 0);
        Game game = (Game) Game.getInstance();
        if (game.isAdReady()) {
            Dict.setInt("isAdReady", "adReady", 1);
        }
    }

    public void setAdCustomTag() {
        String adFlag = Dict.getString("setAdCustomTag", "adFlag");
        Game game = (Game) Game.getInstance();
        game.setAdCustomTag(adFlag);
    }

    private void imGetContractsInfo() {
    }

    private void imGetCurrentLocation() {
    }

    private void imGetGotoGps() {

    }

    private void imStartAudioPlay() {

    }

    private void imStartAudioRecord() {

    }

    private void imStopAudioPlay() {

    }

    private void imStopAudioRecord() {

    }


    protected void initgamify(){
        Log.i("LuaCallManager.initgamify", "HandlerManager.HANDLER_INIT_GAMIFY");
    }

    protected void isInteractiveReady() {
        Log.d("gamify", "isInteractiveReady~~~~~1");
    }

    public void openInteractive(){
        Log.d("gamify", "openInteractive~~~~~1");
    }
    public void openOfferWall() {
    }

    protected void isOfferWallReady(){
    }

    /**
     * The switch defaults to 0 and is passed to the billing manager unchanged.
     */
    protected void setNoticeSwitch(){
        int noticeSwitch = Dict.getInt("googlebillhelper","noticeSwitch",0);
        android.util.Log.d("GOOGLEBILLHELPER","setNoticeSwitch noticeSwitch= "+noticeSwitch);
        GoogleBillingManager.getInstance().setNoticeSwitch(noticeSwitch);

    }

    /**
     * Starts intent on context. A null intent is skipped after the log line.
     */
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // Both callers pass an application context and therefore set NEW_TASK. When no app can
        // handle the intent, startActivity throws ActivityNotFoundException, which reaches the
        // caller.
        context.startActivity(intent);
    }
}
