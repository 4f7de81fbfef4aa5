/*
 * Runs the game's main activity: it gates engine start-up behind runtime permissions, then acts as
 * the Android side of a Lua-driven engine. onCreate shows the splash dialog on a fresh start and
 * asks for permissions. Once they are granted, afterRequestPermission creates the app, starts the
 * SDK helpers and calls init(), which builds the GameHandler that every later engine request
 * reaches as a Message. onHandleMessage and the activity callbacks do the platform work, then send
 * results back through runOnLuaThread and HandlerManager.luaCallEvent. mGotPermission gates the
 * resume/pause work, and a static id map guarded by mSyncMsgIds tracks Lua timers.
 */
package com.lanveria.enginethailandqp.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.appsflyer.AppsFlyerLib;
import com.lanveria.app.AppStartDialog;
import com.lanveria.app.EmbedWebView;
import com.lanveria.app.common.LanveriaProgressDialog;
import com.lanveria.app.common.LoadingSceneDialog;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileDownload;
import com.lanveria.app.file.FileUnZip;
import com.lanveria.app.image.ChooseImageHandler;
import com.lanveria.app.image.UploadFeedbackImage;
import com.lanveria.app.sys.GameSystemInfo;
import com.lanveria.app.sys.SimStrengthPhoneStateListener;
import com.lanveria.app.sys.WifiStrengthBroadcastReceiver;
import com.lanveria.customerservice.IMImageUtils;
import com.lanveria.customerservice.ImageGallery;
import com.lanveria.downloader.service.DownloadService;
import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.engine.device.Device;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.patchupdate.ApkInstall;
import com.lanveria.entity.QRUtil.QRUtil;
import com.lanveria.entity.community.CommunityViewUtil;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.godsdk.GodSDKShareHelper;
import com.lanveria.entity.godsdk.GodSDKWechatHelper;
import com.lanveria.entity.googleBilling.GoogleBillingManager;
import com.lanveria.entity.secrecy.SecrecyViewUtil;
import com.lanveria.entity.service.ServiceHelper;
import com.lanveria.extension.Clipboard;
import com.lanveria.extension.WebPage;
import com.lanveria.godsdk.core.ActivityAgent;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.SDCardUtil;
import com.lanveria.widget.LanveriaToast;
import com.lanveria.widget.LoadingDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself in initAd as the listener of the single rewarded ad, so the MAX callbacks below
 * drive both reloading and the Lua ad events.
 */
public class Game extends GameActivity implements MaxRewardedAdListener {
    public static final boolean DEBUG = true;
    public static int versionCode;
    public static String versionName = "";
    public static final int TIMEOUT_MSG_ID_BEGIN = 1000;
    public static final int TIMEOUT_MSG_ID_END = 2000;
    /**
     * Holds the pending Lua timer ids, each keyed by itself. SetTimeout adds an id, and
     * ClearTimeout or the firing message in onHandleMessage removes it; an id whose message fires
     * after removal is ignored.
     */
    public static HashMap<Integer, Integer> mTimeoutMsgIds = new HashMap<Integer, Integer>();
    /**
     * Lock object for mTimeoutMsgIds, taken both by the static timer methods and by
     * onHandleMessage on the handler thread.
     */
    public static Object mSyncMsgIds = new Object();
    public static Object mFeedback = new Object();

    private UploadFeedbackImage uploadFeedImage = null;
    private static Vibrator vib;
    /**
     * Static so that SetTimeout and ClearTimeout can reach it; it stays null until init() runs
     * inside afterRequestPermission.
     */
    private static Handler gameHandler;
    /**
     * Two minutes (2 * 60 * 1000 = 120000 ms), the delay after which init() asks the handler to
     * close a splash dialog still present.
     */
    public static final int CLOSE_START_DIALOG_TIME = 2 * 60 * 1000;
    public static final int HANDLER_CLOSE_START_DIALOG = 3;//关闭启动动画
    public static final int HANDLER_OPENGL_NOT_SUPPORT = 4;//手机不支持OpenGL
    public static final int HANDLER_SHOW_START_DIALOG = 6;//显示启动动画
    /**
     * Created by showStartDialog only when there is no saved state; shown and sized in onStart,
     * and set back to null once it is dismissed.
     */
    private AppStartDialog mStartDialog;// 启动动画
    /**
     * Built by setAdCustomTag and sent as the adFlag value with every AppsFlyer event.
     */
    public static String mCustomTag = "";

    /**
     * Request codes handed to ActivityCompat.requestPermissions; onRequestPermissionsResult
     * switches on them to resume the action that needed each permission.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1001;
    private static final int MY_PERMISSIONS_REQUEST_CONTACT = 1002;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1003;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA_FOR_SCAN = 1004;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1005;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATIONS = 1006;
    /**
     * Both are created in init(), which only runs after permissions, so resume and pause touch
     * them only when mGotPermission is true.
     */
    SimStrengthPhoneStateListener simListener;
    TelephonyManager telMgr;
    /**
     * Non-null exactly while registered: resumeAfterGotPermissions registers it once, and
     * pauseAfterGotPermissions unregisters it and clears it.
     */
    WifiStrengthBroadcastReceiver wifiReceiver = null;
    // 后台动画
    public static LoadingSceneDialog mBackgroundDialog = null;
    /**
     * Kept because CreateApp may run later, from the permission result callback, after onCreate
     * has returned.
     */
    private Bundle mSavedInstanceState;
    public PopupWindow mPopupWindow;
    public LanveriaProgressDialog progressDialog;

    /**
     * Channel id shared by every LINE client and login intent built in this class.
     */
    private static final String CHANNEL_ID = "YOUR_LINE_CHANNEL_ID";

    /**
     * Orientation chosen by the first successful changeScreenOrientation call; it defaults to
     * landscape.
     */
    public static boolean isLandscapeState = true;  // 横竖屏的状态
    /**
     * Latch: once true, changeScreenOrientation ignores further requests until
     * setIsSetScreenOrientation(false) clears it.
     */
    public static boolean isSetScreenOrientation = false;
    /**
     * Set the first time resumeAfterGotPermissions runs, so it stays false until permissions have
     * been granted and the activity has resumed.
     */
    public static boolean mIsActivityCreated = false;
    /**
     * Both flags become true only in afterRequestPermission, after the engine and SDK helpers have
     * been set up.
     */
    public static boolean mIsAllowInitAd = false;
    public static boolean mIsAllowInitgamify = false;

    /**
     * The repeat argument follows Vibrator.vibrate(long[], int): it is the index in pattern to
     * loop from, and -1 plays the pattern once.
     */
    public static void vibrate(long[] pattern, int repeats)
    {
        vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(pattern, repeats);
    }
    /**
     * Forwards every message to onHandleMessage, so Lua timers and all the HANDLER_* requests
     * share one dispatch point; init() creates it on the thread that runs init.
     */
    public class GameHandler extends Handler {
        public GameHandler(){
        }
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };
    /**
     * Drives the background counter thread: it turns true on pause, and clearing it (on resume or
     * destroy) ends the thread's loop at its next check.
     */
    private boolean mIsSocketSleeping = false;  // socket是否在休眠
    private final int DEAD = 1; // 超时后的状态
    /**
     * 5 * 60 * 1000 = 300000 ms of background time before Lua is told the socket is dead.
     */
    private final int LIMIT_TIME = 5 * 60 * 1000; // 超时时间 毫秒
    /**
     * Created lazily on the first pause; it receives DEAD from the counter thread and calls
     * socketSleepDead on its own thread.
     */
    private Handler mSocketCounterHander; // 毫秒计时器

    /**
     * On API 23 and above, initialisation waits for requestPermission to finish, so nothing
     * created in afterRequestPermission can be used before then; older versions continue at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mSavedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        ActivityAgent.onCreate(mActivity);
        // A recreated activity (non-null saved state) gets no splash dialog, so init() schedules
        // no close message and onStart shows nothing.
        if (savedInstanceState == null) {
            showStartDialog();
        }else{
            mStartDialog = null;
        }
        // Clears both init flags in the shared Dict on every creation, so the next initAd call
        // initialises the ad SDK again.
        Dict.setInt("isAdInit","adInit",0);
        Dict.setInt("isgamifyInit","okInit",0);
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
            // mGotPermission stays false until afterRequestPermission runs; onResume and onPause
            // read it to skip work that needs the objects created there.
            mGotPermission = false;
            requestPermission();
        }else{
            afterRequestPermission();
        }
        // The billing client is created before permissions are settled, so it exists even while
        // the permission dialog is open; onDestroy ends its connection.
        GoogleBillingManager.getInstance().createClient(this);
    }
    /**
     * Reached once the permissions are granted: directly from onCreate below API 23, from
     * requestPermission when nothing is missing, or from onRequestPermissionsResult. It sets
     * mGotPermission first so that a later notification grant does not run it again.
     */
    protected void afterRequestPermission(){
        mGotPermission = true;
        super.afterRequestPermission();
        // Uses the Bundle saved in onCreate, because this call can happen after onCreate has
        // returned.
        super.CreateApp(mSavedInstanceState);
        GodSDKHelper.getInstance().init();
        /* 开始调用第三方时生命周期方法 */
        GodSDKHelper.getInstance().onCreate();
        ServiceHelper.getInstance().init();
        // 项目初始化
        this.init();
        // Both flags are raised only here, after GodSDK, ServiceHelper and init() have run.
        mIsAllowInitAd = true;
        mIsAllowInitgamify = true;
        // Passes the same HandlerManager constant for both integer arguments.
        Device.getInstance().init(this,HandlerManager.AR_DEVICE_PLUGIN_CONSTANT,HandlerManager.AR_DEVICE_PLUGIN_CONSTANT);
        // 取消客户端锁屏
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clipboard.init and the orientation listener come after init(), so by then the game
        // handler and reminders already exist.
        Clipboard.init(mActivity);
        startOrientationChangeListener();
        // The display-cutout attributes that fixedNotch sets exist from API 28, hence the version
        // check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            fixedNotch();
        }
        // The ad id is fetched in the background and may arrive after the engine has started
        // reading Dict.
        getGAID();
    }
    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, so it
     * runs on a new thread. On success the id goes into Dict under AdvertisingGAID/GAID; on any
     * exception the trace is printed and Dict is left unchanged.
     */
    private void getGAID() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String gaid = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
                    Dict.setString("AdvertisingGAID", "GAID", gaid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Starts at 0, which equals ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so a first reading in
     * 240–300 changes nothing and only a first reading in 60–120 switches orientation.
     */
    private int m_currentOrientation = 0;

    /**
     * Follows the physical rotation between the two landscape sides. Each band sets the requested
     * orientation once on entry and tells Lua the type in Dict; angles outside both bands,
     * including the unknown value -1, leave everything as is.
     */
    private final void startOrientationChangeListener() {
        /* 开始监听Motion事件 */
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // For example, a reading of 90 falls in 60–120 and selects reverse landscape (Lua
                // type 4); 270 falls in 240–300 and selects landscape (type 3).
                if ( orientation >= 60 && orientation <= 120 ) {
                    /* 横屏 */
                    if (m_currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        // Stored before the request so that later readings in the same band skip
                        // both setRequestedOrientation and the Lua update.
                        m_currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        setRequestedOrientation(m_currentOrientation);
                        // Dict is written on the Lua thread so that the engine reads
                        // InterfaceOrientationType on the thread it runs on.
                        AppActivity.getInstance().runOnLuaThread(new Runnable() {
                            public void run(){
                                Dict.setInt("InterfaceOrientationType","type",4);
                            }
                        });
                    }
                } else if (orientation >= 240 && orientation <= 300 ) {
                    /* 横屏 */
                    if (m_currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        m_currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        setRequestedOrientation(m_currentOrientation);
                        AppActivity.getInstance().runOnLuaThread(new Runnable() {
                            public void run(){
                                Dict.setInt("InterfaceOrientationType","type",3);
                            }
                        });
                    }
                }
            }
        };
        // Sensor callbacks start only after enable(); nothing in this class disables the listener.
        mOrientationListener.enable();
    }

    /** 监听Motion事件 */
    private OrientationEventListener mOrientationListener;
    /**
     * Resetting retryAttempt makes the next load failure start the backoff again at 2 seconds; Lua
     * is then told that availability may have changed.
     */
    public void onAdLoaded(final MaxAd ad) {
        // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'
        // Reset retry attempt
        retryAttempt = 0;
        // Lua events are queued onto the Lua thread, because ad callbacks arrive on the ad SDK's
        // thread rather than the engine's.
        runOnLuaThread(new Runnable() {
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoAvailabilityChanged", null);
            }
        });
    }
    public void onAdDisplayed(final MaxAd ad) {
    }
    /**
     * Pre-loads the next ad right away, so that isAdReady can be true again for the next
     * playRewardedVideo, and only then sends onUserEarnedReward to Lua.
     */
    public void onAdHidden(final MaxAd ad) {

        // Rewarded ad is hidden. Pre-load the next ad
        rewardedAd.loadAd();

        // Send reward event to lua
        runOnLuaThread(new Runnable() {
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("onUserEarnedReward", null);
            }
        });
    }




    /**
     * rewardedAd is assigned only in the initAd SDK callback, so this needs that callback to have
     * run first.
     */
    public boolean isAdReady() {
        Log.d("mike_debug_adTiming", "isAdReady, " + rewardedAd.isReady());
        return rewardedAd.isReady();
    }

    /**
     * Only logs the id; nothing is passed on to any ad provider.
     */
    public void setUserCidToAdtiming(final String cid) {

        Log.d("xx_debug_adTiming","setUserCidToAdtiming :" + cid);
    }

    /**
     * Turns a comma list of integers into the adFlag string. For example "3,9" gives "adFlag=3"
     * and then ",adFlag9=9", so the result is "adFlag=3,adFlag9=9". The field is reset first, so
     * each call replaces the previous tag.
     */
    public void setAdCustomTag(final String cusTag) {

        Log.d("xx_debug_adTiming","setAdCustomTag :" + cusTag);
        mCustomTag = "";
        String[] split = cusTag.split(",");
        int intflag = 0;
        for(int i = 0; i < split.length; i++) {
            // A non-numeric entry throws NumberFormatException out of the method, leaving
            // mCustomTag holding only the entries built so far.
            intflag = Integer.parseInt(split[i]);
            // Values 1 to 7 are written as a bare adFlag=N pair; every other value gets a leading
            // comma and its own key name.
            if (intflag >= 1 && intflag <= 7)  {
                mCustomTag = mCustomTag + "adFlag=" + split[i];
            } else {
                mCustomTag = mCustomTag + ",adFlag" + split[i] + "=" + split[i];
            }
        }
    }



    /**
     * Sends the event with two values: the local time from getCurTime and the current mCustomTag
     * under adFlag.
     */
    public void logAppsFlyerEvent(final String eventName) {
        final String curtime = getCurTime();
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("time", curtime);
        eventValue.put("adFlag", mCustomTag);
        AppsFlyerLib.getInstance().logEvent(getInstance().getApplicationContext(), eventName, eventValue);
    }

    /**
     * Null until the SDK initialisation callback in initAd runs; after that it is reused for every
     * load and show.
     */
    private MaxRewardedAd rewardedAd;
    /**
     * Count of load failures in a row, used as the backoff exponent in onAdLoadFailed and reset to
     * 0 by onAdLoaded.
     */
    private int retryAttempt;

    /**
     * Reads the init flag and the two targeting levels from Dict. The first call initialises the
     * SDK and creates and loads the ad; later calls only refresh the targeting keywords from the
     * current levels.
     */
    public void initAd() {
        int init = Dict.getInt("isAdInit", "adInit", 0);
        int adLevel = Dict.getInt("rewardedVideo","adLevel", 0);
        int nobleLevel = Dict.getInt("rewardedVideo","nobleLevel", 0);
        // Targeting is cleared on every call, so the keywords set below are the only ones the SDK
        // holds afterwards.
        AppLovinSdk.getInstance(this).getTargetingData().clearAll();
        // onCreate resets this flag to 0, so a new activity instance runs the full SDK
        // initialisation again.
        if(init==0) {
            Log.i("TomLee", "initAd 初始化广告");
            AppLovinSdk.getInstance(getInstance().getApplicationContext()).setMediationProvider("max");
            AppLovinSdk.initializeSdk(getInstance().getApplicationContext(), new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
                    // For example adLevel 3 and nobleLevel 2 give the keywords "adLevel:3" and
                    // "nobleLevel:2".
                    AppLovinSdk.getInstance(Game.this).getTargetingData().setKeywords(Arrays.asList("adLevel:" + adLevel,"nobleLevel:" + nobleLevel));
                    AppLovinSdk.getInstance(getInstance().getApplicationContext()).getSettings().setMuted(true);
                    // Creating and loading the ad inside the callback ties the first load to a
                    // finished SDK initialisation.
                    rewardedAd = MaxRewardedAd.getInstance( "YOUR_AD_UNIT_ID", Game.this );
                    rewardedAd.setListener( Game.this );
                    rewardedAd.loadAd();
                }
            });
            // The flag is set right after the asynchronous initialise call returns, before its
            // callback fires, so a second call made meanwhile only sets keywords.
            Dict.setInt("isAdInit", "adInit", 1);
        } else {
            AppLovinSdk.getInstance(this).getTargetingData().setKeywords(Arrays.asList("adLevel:" + adLevel,"nobleLevel:" + nobleLevel));
        }
    }

    /**
     * Created on first use and kept for later review requests.
     */
    private ReviewManager _reviewManager = null;
    private ReviewInfo _reviewInfo = null;

    /**
     * Asks Play for review info and launches the flow only when that request succeeds; a failed
     * request or the completion of the flow produces no Lua event.
     */
    public void doReview() {
        if (_reviewManager == null) {
            _reviewManager = ReviewManagerFactory.create(this);
        }

        _reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    _reviewManager.launchReviewFlow(Game.this, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Has no body, so a HANDLER_INIT_GAMIFY message has no effect.
     */
    public void initgamify() {}



    /**
     * Shows the ad under the given placement when one is loaded; otherwise Lua gets
     * onRewardedVideoFailed with a retry message, and no load is started here.
     */
    public void playRewardedVideo(String placement) {
        Log.d("mike_debug_adTiming", "playRewardedVideo, " + rewardedAd.isReady());
        if (rewardedAd.isReady()) {
            rewardedAd.showAd(placement);

            return;
        }

        this.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoFailed", "The ads provider are preparing, please try again later.");
            }
        });
    }

    public void onAdClicked(final MaxAd ad) {

    }

    public void onRewardedVideoStarted(final MaxAd ad) {
    }

    /**
     * Sends onRewardedVideoEnded to Lua on the Lua thread.
     */
    public void onRewardedVideoCompleted(final MaxAd ad) {
        runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoEnded", null);
            }
        });
    }

    /**
     * The reward itself is not passed on; Lua receives only the onRewardedVideoComplete event.
     */
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {

        this.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoComplete", null);
            }
        });

    }

    /**
     * Retries with exponential backoff: after the delay, Lua is told that availability changed and
     * a new load starts, whose failure comes back here with a larger count.
     */
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Rewarded ad failed to load
        // Retry with exponentially higher delays, up to a maximum delay of 64 seconds

        retryAttempt++;
        // The delay is 2^min(6, retryAttempt) seconds: the first failure waits 2 s, the third 8 s,
        // and from the sixth on it stays at 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );

        // The Handler is bound to the looper of the thread running this callback, which is where
        // the delayed retry then runs.
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoAvailabilityChanged", null);
                    }
                });

                rewardedAd.loadAd();
            }
        }, delayMillis );
    }

    /**
     * A failed display does not change retryAttempt; it only starts the next load.
     */
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // Rewarded ad failed to display. Load the next ad
        rewardedAd.loadAd();
    }

    /**
     * Fetches the current FCM registration token asynchronously; on success it is passed to Lua
     * through sendPushTokenToLua.
     */
    public void getPushToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A failed fetch is only logged, so Lua gets no token event in that case.
                if (!task.isSuccessful()) {
                    Log.w("Fetching FCM registration token failed", task.getException().toString());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                sendPushTokenToLua(token);
            }
        });
    }

    /**
     * Wraps the token in a map with pushName "google" and clientId set to the token, serialises it
     * with JsonUtil and sends it as getGetuiClientIdForLua.
     */
    private void sendPushTokenToLua(final String token) {
        runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> getGetuiClientIdMap = new HashMap<String, Object>();
                getGetuiClientIdMap.put("pushName", "google");
                getGetuiClientIdMap.put("clientId", token);
                String getGetuiClientIdRet = new JsonUtil(getGetuiClientIdMap).toString();
                HandlerManager.getHandlerManager().luaCallEvent("getGetuiClientIdForLua", getGetuiClientIdRet);
            }
        });
    }

    /**
     * Makes the window fullscreen and lets it extend into the short-edge display cutout, so the
     * game also draws in the notch area.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private void fixedNotch(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

        android.view.WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        getWindow().setAttributes(layoutParams);
    }

    /**
     * Looks up the system status_bar_height dimension by name; it returns 0 when the resource id
     * is missing.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Reads the system config_showNavigationBar flag; a missing resource is treated as having no
     * navigation bar.
     */
    private boolean hasNavigationBar() {
        boolean hasNavigationBar = false;
        int resourceId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0) {
            hasNavigationBar = getResources().getBoolean(resourceId);
        }
        return hasNavigationBar;
    }

    /**
     * Returns 0 unless the system reports a navigation bar and also defines navigation_bar_height.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (hasNavigationBar() && resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Requests POST_NOTIFICATIONS on API 33 and above; its result arrives under
     * MY_PERMISSIONS_REQUEST_NOTIFICATIONS.
     */
    private void askNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // When Android says a rationale should be shown, no request is made and nothing is
                // displayed.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, MY_PERMISSIONS_REQUEST_NOTIFICATIONS);
                }
            }
        }
    }

    /**
     * Collects only the permissions still missing for this API level. An empty list continues
     * start-up at once; otherwise the continuation waits for onRequestPermissionsResult with
     * MY_PERMISSIONS_REQUEST.
     */
    private void requestPermission()
    {
        List<String> lst = new ArrayList<String>();
        // READ_PHONE_STATE is asked for only below API 29.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                lst.add(Manifest.permission.READ_PHONE_STATE);
            }
        }
        // Both storage permissions are asked for only below API 33, so from 33 on the list stays
        // empty and start-up goes on without waiting for this request.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                lst.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                lst.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        // The notification request runs on its own and does not block start-up, because the list
        // check below decides that alone.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            askNotificationPermission();
        }
        // An empty list means every needed permission is already granted.
        if(lst.size() == 0){
            afterRequestPermission();
        }else{
            String[] deniedPermissions = new String[lst.size()];
            lst.toArray(deniedPermissions);
            ActivityCompat.requestPermissions(this, deniedPermissions, MY_PERMISSIONS_REQUEST);
        }
    }

    /**
     * With READ_CONTACTS granted, the contacts request goes straight to HandlerManager; otherwise
     * it happens in onRequestPermissionsResult once the user grants it.
     */
    public void requestPermissionContact()
    {
        if(ContextCompat.checkSelfPermission(Game.getInstance(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(Game.getInstance(), new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_CONTACT);
        }else{
            HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_GET_CONTACTS,"getContacts","");
        }
    }

    /**
     * Takes a photo at once if CAMERA is granted; otherwise the result callback starts the photo
     * after a grant.
     */
    public void requestPermissionCamera()
    {
        if(ContextCompat.checkSelfPermission(Game.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(Game.getInstance(), new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }else{
            ChooseImageHandler.getInstance(Game.this).doTakePhoto();
        }
    }

    /**
     * Same camera check as requestPermissionCamera, but under its own request code so that a grant
     * starts a QR scan instead of a photo.
     */
    public void requestPermissionCameraForScan()
    {
        if(ContextCompat.checkSelfPermission(Game.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(Game.getInstance(), new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA_FOR_SCAN);
        }else{
            QRUtil.getInstance().scanQR();
        }
    }

    /**
     * Lua hears onGotPermissionRecordAudio either at once or after the user grants the permission;
     * a denial opens the settings tip instead.
     */
    public void requestPermissionRecordAudio()
    {
        if(ContextCompat.checkSelfPermission(Game.getInstance(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(Game.getInstance(), new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        }else{
            runOnLuaThread(new Runnable() {
                public void run() {
                    HandlerManager.getHandlerManager().luaCallEvent("onGotPermissionRecordAudio", null);
                }
            });
        }
    }

    // 判断用户是否已经把全部权限设置为允许了
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        // An empty results array (for example a cancelled request) passes this loop and counts as
        // all granted.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    // 权限被拒绝的时候提出需要权限的提示，并且启动设置权限 Intent
    private void showNeedPermissionsTips(String tips) {
        // Shows the tip as a long toast and then opens this app's details page in the system
        // settings, where the permission can be turned on.
        Toast.makeText(this, tips, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: scheme together with this app's package name points the settings screen at
        // this app.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        safedkStartActivity(this, intent);
    }

    /**
     * Each request code resumes its own pending action on a grant. Any denial shows a tip and
     * opens settings, and the original action is not retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                if (hasAllPermissionsGranted(grantResults)) {
                    afterRequestPermission();
                } else {
                    // On denial of the start-up permissions, afterRequestPermission is not called,
                    // so the engine is not created and onResume and onPause keep skipping the
                    // permission-gated work.
                    showNeedPermissionsTips("\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e2b\u0e21\u0e32\u0e22\u0e40\u0e25\u0e02\u0e42\u0e17\u0e23\u0e28\u0e31\u0e1e\u0e17\u0e4c\u0e41\u0e25\u0e30\u0e17\u0e35\u0e48\u0e08\u0e31\u0e14\u0e40\u0e01\u0e47\u0e1a\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e1b\u0e34\u0e14\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e2b\u0e21\u0e32\u0e22\u0e40\u0e25\u0e02\u0e42\u0e17\u0e23\u0e28\u0e31\u0e1e\u0e17\u0e4c\u0e41\u0e25\u0e30\u0e17\u0e35\u0e48\u0e08\u0e31\u0e14\u0e40\u0e01\u0e47\u0e1a\u0e43\u0e19\u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e02\u0e2d\u0e07\u0e21\u0e37\u0e2d\u0e16\u0e37\u0e2d\u0e04\u0e48\u0e30");
                }
                break;
            case MY_PERMISSIONS_REQUEST_CONTACT:{
                if (hasAllPermissionsGranted(grantResults)) {
                    HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_GET_CONTACTS,"getContacts","");
                }else {
                    showNeedPermissionsTips("\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e23\u0e32\u0e22\u0e0a\u0e37\u0e48\u0e2d\u0e2b\u0e21\u0e32\u0e22\u0e40\u0e25\u0e02\u0e42\u0e17\u0e23\u0e28\u0e31\u0e1e\u0e17\u0e4c\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e1b\u0e34\u0e14\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e23\u0e32\u0e22\u0e0a\u0e37\u0e48\u0e2d\u0e2b\u0e21\u0e32\u0e22\u0e40\u0e25\u0e02\u0e42\u0e17\u0e23\u0e28\u0e31\u0e1e\u0e17\u0e4c\u0e43\u0e19\u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e02\u0e2d\u0e07\u0e21\u0e37\u0e2d\u0e16\u0e37\u0e2d\u0e04\u0e48\u0e30");
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA:
                if (hasAllPermissionsGranted(grantResults)) {
                    ChooseImageHandler.getInstance(Game.this).doTakePhoto();
                } else {
                    showNeedPermissionsTips("\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e01\u0e25\u0e49\u0e2d\u0e07\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e1b\u0e34\u0e14\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e01\u0e25\u0e49\u0e2d\u0e07\u0e43\u0e19\u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e02\u0e2d\u0e07\u0e21\u0e37\u0e2d\u0e16\u0e37\u0e2d\u0e04\u0e48\u0e30");
                }
                break;
            case MY_PERMISSIONS_REQUEST_CAMERA_FOR_SCAN:
                if (hasAllPermissionsGranted(grantResults)) {
                    QRUtil.getInstance().scanQR();
                } else {
                    showNeedPermissionsTips("\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e01\u0e25\u0e49\u0e2d\u0e07\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e1b\u0e34\u0e14\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e01\u0e25\u0e49\u0e2d\u0e07\u0e43\u0e19\u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e02\u0e2d\u0e07\u0e21\u0e37\u0e2d\u0e16\u0e37\u0e2d\u0e04\u0e48\u0e30");
                }
                break;
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                if (hasAllPermissionsGranted(grantResults)) {
                    runOnLuaThread(new Runnable() {
                        public void run() {
                            HandlerManager.getHandlerManager().luaCallEvent("onGotPermissionRecordAudio", null);
                        }
                    });
                } else {
                    showNeedPermissionsTips("\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e44\u0e21\u0e42\u0e04\u0e23\u0e42\u0e1f\u0e19\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e1b\u0e34\u0e14\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e44\u0e21\u0e42\u0e04\u0e23\u0e42\u0e1f\u0e19\u0e43\u0e19\u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e02\u0e2d\u0e07\u0e21\u0e37\u0e2d\u0e16\u0e37\u0e2d\u0e04\u0e48\u0e30");
                }
                break;
            case MY_PERMISSIONS_REQUEST_NOTIFICATIONS:
                if (hasAllPermissionsGranted(grantResults)) {
                    // the app may already be initialised by requestPermission()
                    if (!mGotPermission) {
                        // Runs start-up only if requestPermission has not already done it, so a
                        // notification grant never initialises twice.
                        afterRequestPermission();
                    }
                } else {
                    showNeedPermissionsTips("Please give the notification permission.");
                }
                break;
            // Unknown request codes go to the Device plugin, which issues its own requests.
            default:
                Device.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Second-stage set-up, run from afterRequestPermission: it applies the stored brightness,
     * builds the game handler, starts the telephony objects and schedules the two daily reminders.
     */
    protected void init()
    {
        loadScreenBrightness();
        gameHandler = new GameHandler();
        // The splash dialog gets a two-minute safety close; the message goes through
        // onHandleMessage to dismissStartDialogByJavaAndLua.
        if (mStartDialog != null) {
            gameHandler.sendEmptyMessageDelayed(HANDLER_CLOSE_START_DIALOG,
                    CLOSE_START_DIALOG_TIME);
        }
        simListener= new SimStrengthPhoneStateListener();
        telMgr= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Each reminder uses its own action, so the two alarms do not replace each other.
        setSignInReminder();

        setNewUserReminder();
    }
    /**
     * The parent call runs first, then LuaCallManager starts its work.
     */
    @Override
    public void OnLuaCall() {
        super.OnLuaCall();
        LuaCallManager.getInstance().startLuaCall();
    }
    /**
     * Returns null until init() has run.
     */
    public static Handler getGameHandler(){
        return gameHandler;
    }
    /**
     * 添加桌面快捷方式
     */
    public void addShortcut()
    {
        // The SharedPreferences flag makes this a one-time action; once it is set, later calls
        // return without broadcasting.
        SharedPreferences preferences = getSharedPreferences("InstallShortcut", Context.MODE_PRIVATE);
        boolean isInstallShortcut = preferences.getBoolean("isInstallShortcut", false);
        if(isInstallShortcut)
        {
            return;
        }

        // The install time is recorded only on the first, shortcut-creating call.
        GameSystemInfo.setApkInstallTime();
        // Uses the launcher INSTALL_SHORTCUT broadcast action rather than a ShortcutManager API.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.lanveria_app_name));
        Intent.ShortcutIconResource iconRef = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRef);
        // duplicate=false asks the launcher not to add a second icon when one already exists.
        shortcut.putExtra("duplicate", false);
        Intent shortcutIntent = new Intent(this, Game.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        sendBroadcast(shortcut);

        // commit writes synchronously, so the flag is stored before the method returns.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isInstallShortcut", true);
        editor.commit();
    }

    /**
     * Asks for a sign-in reminder at 15:00 local time.
     */
    public void setSignInReminder() {
        setReminder(15, SIGN_TIMER);
    }

    /**
     * Asks for a new-user reminder at 12:00 local time.
     */
    public void setNewUserReminder() {
        setReminder(12, NEWUSER_TIMER);
    }

    /**
     * Schedules a broadcast to SignInReceiver at the next occurrence of hour:00:00 local time,
     * carrying the given action. Each call with the same action replaces that action's earlier
     * alarm.
     */
    @SuppressLint("InlinedApi")
    public void setReminder(int hour, String action) {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        int id = 0;
        long curTime = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(curTime);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // If that time today has passed it moves one day ahead: at 16:30 with hour 15 the target
        // becomes 15:00 tomorrow, while at 09:00 it stays 15:00 today.
        if (curTime > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
        }

        // The action tells the receiver which reminder fired, and FLAG_INCLUDE_STOPPED_PACKAGES
        // lets the broadcast reach the app even while it is in the stopped state.
        Intent intent = new Intent(this, SignInReceiver.class);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same action; from API 31
        // on a mutability flag is required, so FLAG_IMMUTABLE is added there.
        PendingIntent sender = PendingIntent.getBroadcast(this, id, intent,
                android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);

        // setWindow gives a one-shot alarm that may be delivered at any point within one day
        // (INTERVAL_DAY) after the target time, and it can wake the device.
        am.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
    }
    /**
     * Lua is told only when focus is gained; focus loss just goes to the parent class.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus) {
            mActivity.runOnLuaThread(new Runnable() {
                public void run(){
                    HandlerManager.getHandlerManager().luaCallEvent("onWindowFocusChanged", "onWindowFocusChanged");
                }
            });
        }
        super.onWindowFocusChanged(hasFocus);
    }
    /**
     * Tells Lua the splash has finished; any exception from the Lua call is swallowed.
     */
    public void splashScreenFinish()
    {
        mActivity.runOnLuaThread(new Runnable() {
            public void run(){
                try{
                    HandlerManager.getHandlerManager().luaCallEvent("splashScreenFinish", "true");
                }catch (Exception e){

                }
            }
        });
    }
    /**
     * Reminder action strings; setReminder uses them to keep the sign-in and new-user alarms
     * apart.
     */
    private static final String SIGN_TIMER = "SIGN_TIMER";
    private static final String NEWUSER_TIMER = "NEWUSER_TIMER";
    /**
     * True only after afterRequestPermission has run; lifecycle methods check it before touching
     * the telephony objects created in init().
     */
    private boolean mGotPermission = false;


    /**
     * Reads the brightness stored under "set" (default 0.8). Only when that value is below 0.1 is
     * the window brightness set, to 0.1; otherwise the window attributes are written back
     * unchanged.
     */
    private void loadScreenBrightness()
    {
        SharedPreferences settingPreferences = getSharedPreferences("set", MODE_PRIVATE);
        float brightness = settingPreferences.getFloat("brightness", 0.8f);
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        if (brightness < 0.1) {
            lp.screenBrightness = 0.1f;
        }
        mActivity.getWindow().setAttributes(lp);
    }

    /**
     * Schedules a Lua timer: the id must lie in [1000, 2000), so 999 and 2000 are ignored. When
     * the id's message fires, onHandleMessage passes the id to Lua as a system timer event. The
     * game handler must already exist, which means init() has run.
     */
    public static void SetTimeout(int msgid, long delay) {
        if (msgid < TIMEOUT_MSG_ID_BEGIN || msgid >= TIMEOUT_MSG_ID_END) {
            return;
        }

        // send message
        synchronized (mSyncMsgIds) {
            // The id is registered before the message is posted, so even a zero delay finds it in
            // the map when the handler runs.
            mTimeoutMsgIds.put(msgid, msgid);
        }
        // Setting the same id again posts another message; the first one to fire removes the id,
        // and any later copy is ignored.
        getGameHandler().sendEmptyMessageDelayed(msgid, delay);
    }

    /**
     * Removes both the registration and any queued messages for the id; an id that is not
     * registered is left alone.
     */
    public static void ClearTimeout(int msgid) {
        synchronized (mSyncMsgIds) {
            if (mTimeoutMsgIds.containsKey(msgid)) {
                mTimeoutMsgIds.remove(msgid);
                getGameHandler().removeMessages(msgid);
            }
        }
    }

    /**
     * Latest JSON of launch parameters, rebuilt by checkCallAppParam on each permission-gated
     * resume.
     */
    private static String mCallAppParam = "";
    /**
     * Query parameter name read from a VIEW intent's URI.
     */
    private static final String TAG_URL = "boyaadfqpcode";

    /**
     * Rebuilds the launch parameters from the current intent: for an ACTION_VIEW intent with data,
     * the TAG_URL query value is stored under that key. Any other intent stores the JSON of an
     * empty map, so parameters from an earlier launch do not carry over.
     */
    @SuppressWarnings("rawtypes")
    public void checkCallAppParam() {
        final Intent intent = mActivity.getIntent();
        String action = intent.getAction();
        TreeMap<String, String> treeMap = new TreeMap<String, String>();

        // onNewIntent calls setIntent, so getIntent here sees the newest link when the app is
        // reopened through one.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                Log.v("sam", "getCallAppParam uri " + uri.toString());
                try {
                    String text = uri.getQueryParameter(TAG_URL);
                    treeMap.put(TAG_URL, text);
                    Log.v("sam", "getCallAppParam " + TAG_URL + " " + text);
                } catch (Exception e) {
                    Log.v("sam", "getCallAppParam error " + e.toString());
                }
            }
        }
        // A URI without the parameter stores the key with a null value.
        setCallAppParam(new JsonUtil(treeMap).toString());
    }

    public static void setCallAppParam(String callAppParam) {
        mCallAppParam = callAppParam;
    }

    public static String getCallAppParam() {
        return mCallAppParam;
    }

    /**
     * Version fields are filled before GL initialisation, so code that runs during engine start
     * can read versionName and versionCode.
     */
    protected void onBeforeInitGL(Bundle savedInstanceState) {
        initVersion(this);
    }

    /**
     * Shows a blocking notice whose only button ends the process through terminateProcess.
     */
    protected void showdialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("หมายเหตุ")
                .setMessage("\u0e21\u0e37\u0e2d\u0e16\u0e37\u0e2d\u0e02\u0e2d\u0e07\u0e17\u0e48\u0e32\u0e19\u0e44\u0e21\u0e48\u0e21\u0e35SD\u0e01\u0e32\u0e23\u0e4c\u0e14\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e25\u0e48\u0e19\u0e40\u0e01\u0e21\u0e44\u0e14\u0e49\u0e04\u0e48\u0e30")
                .setPositiveButton("ยืนยัน", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        terminateProcess();
                    }
                });
        AlertDialog alertDialog=b.create();
        alertDialog.show();
    }

    /**
     * Central dispatcher for GameHandler messages. A registered timer id is handled first, then
     * the same message runs through the switch, so a timer id also equal to a handler constant
     * triggers both. Most branches either call a Java helper or pass a result to Lua on the Lua
     * thread.
     */
    protected void onHandleMessage(Message msg) {

        // The lock keeps the lookup and removal atomic against SetTimeout and ClearTimeout on
        // other threads.
        synchronized (mSyncMsgIds) {
            if (mTimeoutMsgIds.containsKey(msg.what)) {
                final int id = msg.what;
                mTimeoutMsgIds.remove(id);
                mActivity.runOnLuaThread(new Runnable() {
                    public void run() {
                        // The id is written to Dict before the event fires, so the Lua handler for
                        // event_system_timer can read which timer fired.
                        Dict.setInt("SystemTimer", "Id", id);
                        GameActivity.call_lua("event_system_timer");
                    }
                });

            }
        }

        switch (msg.what) {
            // Returns instead of breaking; no later code runs either way.
            case HANDLER_CLOSE_START_DIALOG:
                //关闭启动动画
                dismissStartDialogByJavaAndLua();
                return;
            // Both cases hand the bundle's data string to ImageGallery for a gallery pick or a
            // camera capture; the result comes back through onActivityResult.
            case 120:
                ImageGallery.requestGallery(this, msg.getData().getString("data"));
                break;
            case 121:
                ImageGallery.requestCapture(this, msg.getData().getString("data"));
                break;
            case HandlerManager.HANDLER_CHOOSE_IMAGE:
                ChooseImageHandler.getInstance(Game.this).startUploadFeedbackImage(msg.getData());
                break;
            case HandlerManager.HANDLER_UPLOAD_FEEDBACK_IMAGE:
                Bundle feedbackBundle=msg.getData();
                uploadFeedImage=new UploadFeedbackImage(Game.this,feedbackBundle);
                uploadFeedImage.doUploadPhotoAction();
                break;
            case HandlerManager.HANDLER_SAVE_HEAD :
                //显示图片选取界面
                ChooseImageHandler.getInstance(Game.this).startUploadHeadImage(msg.getData());
                break;
            case HandlerManager.HANDLER_SAVE_QUESTION:
                ChooseImageHandler.getInstance(Game.this).startUploadQuestionImage(msg.getData());
                break;
            case HandlerManager.HANDLER_OPEN_SECRECY:{
                SecrecyViewUtil.getInstance().init((String) msg.getData().get("data"));
                break;
            }
            case HandlerManager.HANDLER_CLOSE_SECRECY:{
                SecrecyViewUtil.getInstance().delView();
                break;
            }
            // Feedback results travel as a String in msg.obj rather than in the Bundle.
            case HandlerManager.HANDLER_SEND_FEEDBACK:{
                final String send_feedback=(String)msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run(){
                        HandlerManager.getHandlerManager().luaCallEvent("sendFeedback", send_feedback);
                    }
                });
                break;
            }
            case HandlerManager.HANDLER_RESEND_FEEDBACK:{
                final String re_send_feedback=(String)msg.obj;
                mActivity.runOnLuaThread( new Runnable() {
                    public void run(){
                        HandlerManager.getHandlerManager().luaCallEvent("reSendFeedback", re_send_feedback);
                    }
                });
                break;
            }
            case HandlerManager.HANDLER_SEND_FEEDBACK_CLOSETICKET:{
                final String send_feedback_closeTicket= (String)msg.obj;
                mActivity.runOnLuaThread( new Runnable() {
                    public void run(){
                        HandlerManager.getHandlerManager().luaCallEvent("closeTicket", send_feedback_closeTicket);
                    }
                });
                break;
            }
            // The preload request passes the raw data object to HandlerManager unchanged.
            case HandlerManager.HANDLER_PRELOAD_SOUND:
                HandlerManager.getHandlerManager().handler(msg.what,msg.getData().get("data"),"");
                break;//点击富推送的反馈
            // These two cases need only the message code and share a single HandlerManager call.
            case HandlerManager.UPDATEVERSION:
            case HandlerManager.HANDLER_SET_NEWWORK:
                HandlerManager.getHandlerManager().handler(msg.what, "","");
                return;
            // This block of codes passes the bundle's data string to HandlerManager under the same
            // code.
            case 710:
            case 711:
            case 712:
            case 713:
            case 714:
            case 715:
            case 716:
            case 717:
            case 718:
            case 719:
                HandlerManager.getHandlerManager().handler(msg.what, msg.getData().getString("data"), "");
                break;
            // The loading scene closes itself after 10 s; the close request below instead
            // dismisses it 1 s later through HANDLER_CLOSE_BACKGROUNDDIALOG.
            case HandlerManager.HANDLER_SHOW_LOADING_SCENE:
                showBackgroundDialog((String) msg.getData().get("data"));
                break;
            case HandlerManager.HANDLER_CLOSE_LOADING_SCENE:
                sendDelayMessage();
                break;
            case HandlerManager.HANDLER_CLOSE_BACKGROUNDDIALOG:
                dismissBackgroundDialog();
                break;
            case HandlerManager.HANDLER_SHOW_TERMS_OF_SERVICE:
                Uri termsUri = Uri.parse("http://www.gamestudio.example/mobile/termsofservice1.html");
                Intent termsIntent = new Intent(Intent.ACTION_VIEW, termsUri);
                safedkStartActivity(this, termsIntent);
                break;
            case HandlerManager.HANDLER_OPEN_WEBPAGE:
                WebPage.load(this, (String) msg.getData().get("data"));
                break;
            // The orientation JSON is applied only if no orientation has been set yet; see
            // changeScreenOrientation.
            case HandlerManager.HANDLER_CHANGE_SCREEN_ORIENTATION:
                Bundle screenOrientationBundle = msg.getData();
                String screenOrientationSet = (String)screenOrientationBundle.get("data");
                changeScreenOrientation(screenOrientationSet);
                break;
            // Repackages path, photoName and isSuccess as JSON for the
            // saveImageToPhotoAlbumCallBack event; serialisation errors are swallowed, and Lua
            // then gets nothing.
            case HandlerManager.HANDLER_SAVEIMAGE_TO_PHOTOALBUM:
                Bundle callBackBundle = msg.getData();
                final String imagePath = callBackBundle.getString("path");
                final String photoName = callBackBundle.getString("photoName");
                final int saveImageIsSuccess = callBackBundle.getInt("isSuccess");
                mActivity.runOnLuaThread(new Runnable() {
                    public void run(){
                        try{
                            TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
                            treeMap.put("imagePath",imagePath);
                            treeMap.put("photoName",photoName);
                            treeMap.put("isSuccess",saveImageIsSuccess);
                            String s= new JSONObject(treeMap).toString();
                            HandlerManager.getHandlerManager().luaCallEvent("saveImageToPhotoAlbumCallBack", s);
                        }catch(Exception e){

                        }
                    }
                });
                break;
            case HandlerManager.HANDLER_CUSTOMER_SERVICE_CALLBACK:
                final String enterServiceResult = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run(){
                        HandlerManager.getHandlerManager().luaCallEvent("onCustomerServiceCallBack", enterServiceResult);
                    }
                });
                break;
            case HandlerManager.HANDLER_CREATE_QR_RESULT:
                final String qrCreateResult = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run(){
                        HandlerManager.getHandlerManager().luaCallEvent("onCreateQRCallBack", qrCreateResult);
                    }
                });
                break;
            case HandlerManager.HANDLER_SCAN_QR_RESULT:
                final String qrScanResult = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run(){
                        HandlerManager.getHandlerManager().luaCallEvent("onScanQRCallBack", qrScanResult);
                    }
                });
                break;
            case HandlerManager.START_SCAN_QR:
                requestPermissionCameraForScan();
                break;
            case HandlerManager.HANDLER_OPEN_COMMUNITY:
                CommunityViewUtil.getInstance().init((String)msg.getData().get("data"));
                break;
            case HandlerManager.HANDLER_OPEN_NET_SETTINGS:
                safedkStartActivity(this, new Intent(Settings.ACTION_SETTINGS));
                break;
            // The sign-in state is stored as 0 or 1 under SignInFlag/signstate, and commit writes
            // it synchronously.
            case HandlerManager.HANDLER_SIGNIN_UNSIGN:
                Log.d("EYU", "hi,not sign");
                SharedPreferences signInFlag = getSharedPreferences("SignInFlag", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = signInFlag.edit();
                editor.putInt("signstate", 0);
                editor.commit();
                break;
            case HandlerManager.HANDLER_SIGNIN_SIGNED:
                Log.d("EYU", "hi,signed");
                SharedPreferences signInFlag1 = getSharedPreferences("SignInFlag", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor1 = signInFlag1.edit();
                editor1.putInt("signstate", 1);
                editor1.commit();
                break;

            // The bundle's state and delay decide whether the subsidy alarm is set or cancelled;
            // see sendBankruptMessage.
            case HandlerManager.HANDLER_BANKRUPT_PUSH_MESSAGE:
                Bundle bankruptMsg= msg.getData();
                int canGetState = bankruptMsg.getInt("state");
                int pushDelayTime = bankruptMsg.getInt("pushDelayTime");
                Log.d("EYU--pushDelayTime", "" + pushDelayTime);
                Log.d("EYU--canGetState", "" + canGetState);
                sendBankruptMessage(canGetState, pushDelayTime);
                break;
            // WhatsApp and Instagram are asked to share an empty path, while the LINE case below
            // takes the image path from the JSON data.
            case HandlerManager.HANDLER_WHATAPP_SHARE:
                shareWithPackage("com.whatsapp", "");
                break;
            case HandlerManager.HANDLER_INS_SHARE:
                shareWithPackage("com.instagram.android", "");
                break;
            // Invalid JSON or a missing "path" key is logged, and no share intent is sent.
            case HandlerManager.HANDLER_LINE_SHARE:
                String shareData = msg.getData().getString("data");
                try {
                    JSONObject shareObj = new JSONObject(shareData);
                    shareWithPackage("jp.naver.line.android", shareObj.getString("path"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // The shared text is read from Dict, which Lua must have filled before posting this
            // message.
            case HandlerManager.HANDLER_LINE_SHARE_TEXT:
                shareTextWithPackage("jp.naver.line.android", Dict.getString("lineShareText", "text"));
                break;
            case HandlerManager.HANDLER_SEND_GEOLOCATION:
                String latLngStr = msg.getData().getString("data");
                EmbedWebView.instance.sendGeoLocation(latLngStr);
                break;
            // The optional delay in milliseconds defaults to 0 when the bundle or key is missing.
            case HandlerManager.HANDLER_HIDE_WEBVIEW:{
                long delay = 0;
                Bundle bundle = msg.getData();
                if (bundle != null && bundle.containsKey("delay")) {
                    delay = bundle.getLong("delay");
                }
                // Only the hiding waits for the delay; the Lua event below is queued right away.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SecrecyViewUtil.getInstance().hideWebView();
                        CommunityViewUtil.getInstance().hideWebView();
                    }
                }, delay);
                // Lua may hear hideWebView before the web views are actually hidden when a delay
                // is given.
                mActivity.runOnLuaThread( new Runnable() {
                    public void run(){
                        HandlerManager.getHandlerManager().luaCallEvent("hideWebView", null);
                    }
                });
                break;
            }
            // The flag comes from Dict (default 0) rather than from the message.
            case HandlerManager.HANDLER_CLIENTAD_CALLBACK:
                int clientAdCallBackResult = Dict.getInt("clientAdCallBack", "flag", 0);
                EmbedWebView.instance.clientAdCallBack(clientAdCallBackResult);
                break;
            case HandlerManager.HANDLER_INIT_AD:
                initAd();
                break;
            case HandlerManager.HANDLER_DO_REVIEW:
                doReview();
                break;
            case HandlerManager.HANDLER_INIT_GAMIFY:
                initgamify();
                break;
            // Starts from the current window brightness, so invalid JSON or a missing key keeps
            // the current level.
            case HandlerManager.HANDLER_CHANGE_BRIGHTNESS:{
                String brightnessData = msg.getData().getString("data");
                float screenBrightness = mActivity.getWindow().getAttributes().screenBrightness;
                try {
                    screenBrightness = (float) new JSONObject(brightnessData).getDouble("brightness");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                WindowManager.LayoutParams brightnessLp = mActivity.getWindow().getAttributes();
                // Values below 0.1 are ignored: 0.05 leaves the brightness as it was, while 0.5 is
                // applied.
                if (screenBrightness >= 0.1) {
                    brightnessLp.screenBrightness = screenBrightness;
                }
                mActivity.getWindow().setAttributes(brightnessLp);
                break;
            }
            case HandlerManager.HANDLER_NEW_WEBVIEW:{
                String newWebViewData = msg.getData().getString("data");
                EmbedWebView.instance.newWebView(newWebViewData);
                break;
            }
            case HandlerManager.HANDLER_SET_WEBVIEWURL:{
                String webViewUrl = msg.getData().getString("data");
                EmbedWebView.instance.setWebViewUrl(webViewUrl);
                break;
            }
            case HandlerManager.HANDLER_GOBACK_WEBVIEW:
                EmbedWebView.instance.goBackWebView();
                break;
            case HandlerManager.HANDLER_DEL_WEBVIEW:{
                String delViewData = msg.getData().getString("data");
                EmbedWebView.instance.delView(delViewData);
                break;
            }
            // Reads download_path and save_path from the JSON (both default to an empty string)
            // and starts DownloadService with them; invalid JSON is only logged.
            case HandlerManager.HANDLER_UPDATE_APK:{
                String downloadData = msg.getData().getString("data");
                try {
                    JSONObject downloadObj = new JSONObject(downloadData);
                    String downloadPath = downloadObj.optString("download_path", "");
                    String downloadSavePath = downloadObj.optString("save_path", "");
                    Intent downloadIntent = new Intent(this, DownloadService.class);
                    downloadIntent.putExtra("download_path", downloadPath);
                    downloadIntent.putExtra("save_path", downloadSavePath);
                    downloadIntent.putExtra("start_type", 2);
                    startService(downloadIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            // The whole message is handed to ApkInstallHelper, which reads what it needs from it.
            case HandlerManager.HANDLER_INSTALL_APK:
                ApkInstallHelper.installApk(this, msg);
                break;
            // Turns isSuccess and shareChannel into JSON for getShareResultCallback; serialisation
            // errors are swallowed.
            case HandlerManager.HANDLER_SHARE_RESULT:{
                Bundle shareResultBundle = msg.getData();
                final int shareIsSuccess = shareResultBundle.getInt("isSuccess");
                final String shareChannel = shareResultBundle.getString("shareChannel");
                mActivity.runOnLuaThread(new Runnable() {
                    public void run(){
                        try{
                            TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
                            treeMap.put("isSuccess",shareIsSuccess);
                            treeMap.put("shareChannel",shareChannel);
                            String s= new JSONObject(treeMap).toString();
                            HandlerManager.getHandlerManager().luaCallEvent("getShareResultCallback", s);
                        }catch(Exception e){

                        }
                    }
                });
                break;
            }
            // Sends the resultCode under the key isSuccess, so Lua reads both share callbacks with
            // the same keys.
            case HandlerManager.HANDER_OPEN_SHARE_APP_RESULT:{
                Bundle openShareBundle = msg.getData();
                final int openSuccess = openShareBundle.getInt("resultCode");
                final String openChannel = openShareBundle.getString("openShareChannel");
                mActivity.runOnLuaThread(new Runnable() {
                    public void run(){
                        try{
                            TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
                            treeMap.put("isSuccess",openSuccess);
                            treeMap.put("shareChannel",openChannel);
                            String s= new JSONObject(treeMap).toString();
                            HandlerManager.getHandlerManager().luaCallEvent("openShareAppCallBack", s);
                        }catch(Exception e){

                        }
                    }
                });
                break;
            }
            // The bundle's callLuaEvent names the Lua event that receives the download result.
            case HandlerManager.HANDLER_DOWNLOAD_FILE:{
                Bundle luaEventBundle = msg.getData();
                HandlerManager.getHandlerManager().handler(msg.what, luaEventBundle.get("data"), (String) luaEventBundle.get("callLuaEvent"));
                break;
            }
            // A single-file download, with its URL, target path, timeout and result event all
            // taken from the bundle.
            case HandlerManager.HANDLER_DOWNLOAD_XML:{
                Bundle fileDownloadBundle = msg.getData();
                String fileUrl = fileDownloadBundle.getString("httpUrl");
                String fileSavePath = fileDownloadBundle.getString("savePath");
                int fileTimeout = fileDownloadBundle.getInt("timeout");
                new FileDownload().onDoDownload(fileUrl, fileSavePath, fileTimeout, (String) fileDownloadBundle.get("callLuaEvent"));
                break;
            }
            // The archive download takes no Lua event name, only URL, path and timeout.
            case HandlerManager.HANDLER_DOWNLOAD_ZIP:{
                Bundle zipBundle = msg.getData();
                String zipUrl = zipBundle.getString("httpUrl");
                String zipSavePath = zipBundle.getString("savePath");
                int zipTimeout = zipBundle.getInt("timeout");
                new FileUnZip().doDownLoad(zipUrl, zipSavePath, zipTimeout);
                break;
            }
            // Keeps the dialog in progressDialog so the close request can find it; a second show
            // replaces the reference without dismissing the first dialog.
            case HandlerManager.HANDLER_SHOW_LOAD_FILE_DIALOG:{
                String tips = msg.getData().getString("tips");
                progressDialog = LanveriaProgressDialog.show(mActivity, tips);
                break;
            }
            // The reference is cleared only when the dialog was showing; a dialog that is already
            // hidden stays referenced.
            case HandlerManager.HANDLER_CLOSE_LOAD_FILE_DIALOG:{
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;
            }
            case HandlerManager.HANDLER_INSTALL_NWE_APK:{
                String newApkPath = msg.getData().getString("newApkPath");
                new ApkInstall().startInstall(newApkPath);
                break;
            }
            // Both the show and close paths go through the mLoadingDialog helpers further down.
            case HandlerManager.HANDLER_SHOW_LOADING_DIALOG:
                showLoadingDialog((String) msg.getData().get("data"));
                break;
            case HandlerManager.HANDLER_CLOSE_LOADING_DIALOG:
                dismissLoadingDialog();
                break;
            case HandlerManager.HANDLER_SHOW_TOAST:
                showToast((String) msg.getData().get("data"));
                break;
            case HandlerManager.HANDLER_HIDE_EMBED_WEBVIEW:
                EmbedWebView.instance.hideView();
                break;
            case HandlerManager.HANDLER_SHOW_EMBED_WEBVIEW:
                EmbedWebView.instance.showView();
                break;
            case HandlerManager.HANDLER_VIDEO_RESULT:{
                final String videoResult = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run(){
                        HandlerManager.getHandlerManager().luaCallEvent("videoResultCallback", videoResult);
                    }
                });
                break;
            }
            case HandlerManager.HANDER_IMSDK_RESULT:{
                final String imResult = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    public void run(){
                        HandlerManager.getHandlerManager().luaCallEvent("kImSdkResultCallBack", imResult);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends plain text to exactly one app through setPackage; the start is skipped only for a null
     * intent, which never happens here.
     */
    private void shareTextWithPackage(String packageName, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        safedkStartActivity(this, intent);
    }

    /**
     * Shares one image file with the given app as an EXTRA_STREAM.
     */
    private void shareWithPackage(String packageName, String imagePath) {
        Log.d("lineshare", "------------"+imagePath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        intent.setType("image/*");
        intent.setPackage(packageName);
        safedkStartActivity(this, intent);
    }

    /**
     * Sets or cancels the subsidy alarm. Both paths build the same PendingIntent (request code 0,
     * action SUBSIDY_TIMER), which is what lets cancel find an alarm set earlier.
     */
    private void sendBankruptMessage(int canGetState, int pushDelayTime) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // The start is the delay plus 10 seconds from now: a delay of 3600 puts it 3610 s ahead.
        calendar.add(Calendar.SECOND, pushDelayTime + 10);
        Intent intent = new Intent(this, SubsidyReceiver.class);
        intent.setAction("SUBSIDY_TIMER");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
                android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Only state 1 sets the alarm; every other state cancels any pending one.
        if (canGetState == 1) {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
        } else {
            alarmManager.cancel(sender);
        }
    }

    /**
     * Applies the orientation from JSON such as {"isLandscapeState":false} once, then latches.
     * Empty input returns at once; a parse error or missing key throws before the latch is set, so
     * a later call can still apply.
     */
    private void changeScreenOrientation(String params) {
        if(TextUtils.isEmpty(params)) return;
        JSONObject jsonObj;
        try{
            // Once the latch is set, every later request is ignored until
            // setIsSetScreenOrientation(false).
            if(!isSetScreenOrientation){
                jsonObj = new JSONObject(params);
                isLandscapeState = jsonObj.getBoolean("isLandscapeState");
                isSetScreenOrientation = true;
                if(isLandscapeState){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only creates the dialog and its finish listener; onStart shows it and stretches it to the
     * display size.
     */
    public void showStartDialog() {
        if (mStartDialog == null) {
            mStartDialog = new AppStartDialog(this);
            // The dialog clears the field when it finishes by itself, so later lifecycle checks
            // find null.
            mStartDialog.setLoadingListener(new AppStartDialog.AppLoadingListener() {
                @Override
                public void onFinished() {
                    if (mStartDialog != null && mStartDialog.isShowing()) {
                        mStartDialog.dismiss();
                        mStartDialog = null;
                    }
                }
            });
        }
    }

    /**
     * A showing splash is asked to close once Lua has loaded; with no splash showing, Lua is told
     * the splash has finished instead.
     */
    public void dismissStartDialogByJavaAndLua() {
        if (mStartDialog != null && mStartDialog.isShowing()) {
            // The reference is dropped only when the dialog reports that it really closed;
            // otherwise later calls try again.
            boolean close = mStartDialog.dismissOnLuaLoaded();
            if(close){
                mStartDialog = null;
            }
        } else {
            splashScreenFinish();
        }
    }

    /**
     * Back and Menu are consumed and passed to HandlerManager on the Lua thread with the key code
     * as the handler code; every other key returns false for default handling.
     */
    protected boolean onHandleKeyDown(final int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU){
            runOnLuaThread(new Runnable() {
                public void run(){
                    HandlerManager.getHandlerManager().handler(keyCode,"","");
                }
            });
            return true;
        }

        return false;
    }
    /**
     * Result handling order: the callback manager, then the Device plugin, which can consume the
     * result and end processing, then GodSDK, then the request-code switch. Codes nobody here
     * knows are passed to HandlerManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // When Device consumes the result, the method returns before GodSDK, the switch and the
        // parent class see it.
        if (Device.getInstance().onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        GodSDKHelper.getInstance().onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ImageGallery.REQUEST_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // The capture is written to ImageGallery.savePath, so an empty path means
                    // there is no file to send.
                    if (TextUtils.isEmpty(ImageGallery.savePath)) {
                        return;
                    }
                    ImageGallery.sendFileToLua(new File(ImageGallery.savePath),ImageGallery.savePath);
                }
                break;

            case HandlerManager.HANDLER_WEBVIEW_IMAGE_RESULT:
                // Cancellation is forwarded as well, so the web view's chooser callback is
                // completed in both cases.
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                    EmbedWebView.instance.onKefuImageChooseResult(requestCode, resultCode, data);
                }
                break;
            case ImageGallery.REQUEST_GALLERY:

                // The picked content URI is resolved to a file path; if that yields nothing, no
                // file is sent.
                if (resultCode == RESULT_OK && data != null) {

                    Uri selectedImage = data.getData();
                    String absolutePath = IMImageUtils.getPath(this, selectedImage, ImageGallery.REQUEST_GALLERY);
                    if (TextUtils.isEmpty(absolutePath)) {
                        return;
                    }
                    ImageGallery.sendFileToLua(new File(absolutePath),ImageGallery.savePath);
                }

                break;
            case HandlerManager.AR_PICK_GALLERY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    ChooseImageHandler.getInstance(this).onPickPhotoFromGalleryFinish(data);
                }
                break;
            case HandlerManager.AR_CROP_PHOTO_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    ChooseImageHandler.getInstance(this).onSaveBitmap(data);
                }
                break;
            case HandlerManager.AR_TAKE_PHOTO_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    ChooseImageHandler.getInstance(this).onTakePhotoFinish(data);
                }
                break;
            case 69:
                if (resultCode == RESULT_OK) {
                    ChooseImageHandler.getInstance(this).handleCropResult(data);
                }
                break;
            case HandlerManager.AR_OPEN_QQ_REQUEST_CODE:{
                // Failure is reported only when the result is not OK and data is present; a non-OK
                // result with null data is reported as success.
                if(resultCode!= RESULT_OK&&data!=null){
                    GodSDKShareHelper.getInstance().onOpenQQResult(false);
                }else{
                    GodSDKShareHelper.getInstance().onOpenQQResult(true);
                }
                break;
            }

            case HandlerManager.AR_OPEN_WEIXIN_REQUEST_CODE:{
                if(resultCode!=RESULT_OK&&data!=null){
                    GodSDKWechatHelper.onOpenWeiXinResult(false);
                }
                else{
                    GodSDKWechatHelper.onOpenWeiXinResult(true);
                }
                break;
            }
            case HandlerManager.AR_SCAN_QR_REQUEST_CODE: {
                // A missing data intent sends an empty code together with the result status.
                boolean scanResultResponse = resultCode == RESULT_OK;
                String qrCode = "";
                if (data != null) {
                    qrCode = data.getStringExtra("result");
                }
                QRUtil.getInstance().responseScanQR(scanResultResponse, qrCode);
                break;
            }
            case HandlerManager.AR_LINE_LOGIN_REQUEST_CODE: {
                // SUCCESS passes the access token to Lua; cancel and errors are only logged, so
                // Lua gets no callback for them.
                LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
                LineApiResponseCode lineResponseCode = result.getResponseCode();
                Log.d("androidLineLoginResult","responseCode =" + lineResponseCode);
                if (lineResponseCode == LineApiResponseCode.SUCCESS) {
                    String accessToken = result.getLineCredential().getAccessToken().getTokenString();

                    responseLineLogin(accessToken);
                }else if(lineResponseCode == LineApiResponseCode.CANCEL){
                    Log.e("LineLoginResultERROR", "LINE Login Canceled by user.");
                }else {
                    Log.e("LineLoginResultERROR", "Login FAILED!");
                    Log.e("LineLoginResultERROR", result.getErrorData().toString());
                }
                break;
            }
            // The codes are added as extras onRequestCode and onResultCode, and an empty Intent is
            // created first when data is null.
            default:{
                if (data == null) {
                    data = new Intent();
                }
                data.putExtra("onRequestCode", requestCode);
                data.putExtra("onResultCode", resultCode);
                HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_APP_ACTIVITYRESULT, data,"");
                break;
            }
        }
        // The parent class sees every result that Device did not consume, including the ones
        // handled in the switch.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * setIntent makes the new intent the one checkCallAppParam reads on the next resume; a null
     * intent goes only to GodSDK and the parent class.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        GodSDKHelper.getInstance().onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
            HandlerManager.getHandlerManager().handle("onNewIntent",intent);
        }
        super.onNewIntent(intent);
    }
    /**
     * Shows the splash (if any) on every start and resizes it to the full display.
     */
    @Override
    protected void onStart() {
        Log.d("android---onStart",
                "------------"+System.currentTimeMillis());

        super.onStart();
        ActivityAgent.onStart(mActivity);
        GodSDKHelper.getInstance().onStart();
        if (mStartDialog != null) {
            mStartDialog.show();
            WindowManager.LayoutParams lp = mStartDialog.getWindow()
                    .getAttributes();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Refreshes the metrics from the default display before copying width and height into
            // the dialog's layout.
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            lp.width = dm.widthPixels;
            lp.height = dm.heightPixels;
            mStartDialog.getWindow().setAttributes(lp);
        }
    }
    /**
     * The permission-gated work runs only after start-up; until then only the parent class and
     * ActivityAgent see the resume.
     */
    @Override
    protected void onResume() {
        Log.d("alex.chen",
                "---------------------onResume------------");
        super.onResume();
        ActivityAgent.onResume(mActivity);
        if(mGotPermission){
            resumeAfterGotPermissions();
        }
    }
    /**
     * Resume work that needs objects from init(). It refreshes launch parameters, wakes the socket
     * (which ends the background count) and restarts the signal-strength listeners.
     */
    protected void resumeAfterGotPermissions(){
        Log.d("kai crash debug", "onresume");
        // Runs on every resume, so a deep link that arrived through onNewIntent is picked up here.
        checkCallAppParam();
        socketWakeUp();
        Device.getInstance().onResume();
        mIsActivityCreated = true;
        super.resumeAfterGotPermissions();
        GodSDKHelper.getInstance().onResume();
        //监听信号强度
        telMgr.listen(simListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        //wifi信号强度监听广播
        if (wifiReceiver == null) {
            // Registering only when the field is null avoids a second registration of the same
            // receiver.
            wifiReceiver = new WifiStrengthBroadcastReceiver();
            registerReceiver(wifiReceiver, new IntentFilter(
                    WifiManager.RSSI_CHANGED_ACTION));
        }
        // Without external storage the game shows a dialog whose button kills the process.
        if (!SDCardUtil.isSDCardAvailable()) {
            Log.v("Game onResume()", "no sd !");
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle(R.string.lanveria_sd_prompt_title)
                    .setMessage(R.string.lanveria_sd_prompt_content)
                    .setPositiveButton(R.string.lanveria_sd_prompt_confirmText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
            AlertDialog alertDialog = b.create();
            alertDialog.show();
        }
    }

    /**
     * Mirrors onResume: the socket count and listener removal happen only after start-up.
     */
    @Override
    protected void onPause() {
        Log.d("android---onPause",
                "---------------------开始sockect休眠计时------------"
                        +System.currentTimeMillis());
        super.onPause();
        ActivityAgent.onPause(mActivity);
        if(mGotPermission){
            pauseAfterGotPermissions();
        }
    }
    /**
     * Starts the background socket timer and stops both signal listeners that
     * resumeAfterGotPermissions started.
     */
    protected void pauseAfterGotPermissions(){
        startSocketSleep();
        Log.d("android---onPause", "---------------------onPause------------"
                + System.currentTimeMillis());
        Device.getInstance().onPause();
        super.pauseAfterGotPermissions();
        GodSDKHelper.getInstance().onPause();
        // 取消手机卡侦听
        telMgr.listen(simListener, PhoneStateListener.LISTEN_NONE);
        // 取消wifi广播监听
        if (wifiReceiver != null){
            // Clearing the field lets the next resume register a fresh receiver.
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * The guard keeps repeated pauses from starting a second counter thread while one is running.
     */
    private void startSocketSleep(){
        if (mIsSocketSleeping) {
            return;
        }
        Log.d("android---startSocketSleep",
                "------------" + System.currentTimeMillis());
        mIsSocketSleeping = true;
        startSocketCount();
    }
    /**
     * Counts background seconds on a worker thread and, once LIMIT_TIME is reached, posts DEAD to
     * a handler so that socketSleepDead runs on the handler's thread.
     */
    private void startSocketCount() {
        if (mSocketCounterHander == null){
            // Created with the no-argument constructor, so it binds to the looper of the thread
            // running the first pause.
            mSocketCounterHander = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.what == DEAD) {
                        socketSleepDead();
                    }
                }
            };
        }
        // Each pause-started thread keeps its own count, so a new pause starts counting again from
        // 0.
        new Thread() {
            private int count = 0;
            public void run() {
                while (mIsSocketSleeping) {
                    try {
                        sleep(1000);
                        // The check uses the count before incrementing: after the 301st one-second
                        // sleep, 300 * 1000 = 300000 reaches LIMIT_TIME, so DEAD is sent about 301
                        // s after the pause.
                        if (count++ * 1000 >= LIMIT_TIME) {
                            Log.d("android---startSocketCount",
                                    "------------"
                                            + System.currentTimeMillis());
                            mSocketCounterHander.sendEmptyMessage(DEAD);
                            break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is treated like a resume: the flag is cleared and Lua gets
                        // the wake-up call.
                        socketWakeUp();
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
                .start();
    }



    /**
     * Acts only when sleeping, so Lua gets java2lua_socketWakeUp at most once per sleep; clearing
     * the flag also ends the counter loop.
     */
    private void socketWakeUp() {
        if (mIsSocketSleeping == false) {
            return;
        }
        mIsSocketSleeping = false;
        callLua("java2lua_socketWakeUp");
    }

    /**
     * The sleep flag stays true here, so Lua still gets the wake-up call on the next resume.
     */
    private void socketSleepDead() {
        Log.d("android---socketSleepDead",
                "------------"+System.currentTimeMillis());
        callLua("java2lua_socketDead");
    }
    /**
     * Queues the named global Lua function on the Lua thread and logs the call after it.
     */
    private void callLua(final String funStr) {
        mActivity.runOnLuaThread(new Runnable() {
            public void run() {
                GameActivity.call_lua(funStr);
                Log.d("alex.chen",
                        "---------------------调用lua方法："+funStr);
            }
        });
    }

    /**
     * The splash dialog is paused along with the activity, and onRestart resumes it.
     */
    @Override
    protected void onStop() {
        Log.d("alex.chen", "---------------------onStop------------");
        if (mStartDialog != null) {
            mStartDialog.stopByParent();
        }
        super.onStop();
        ActivityAgent.onStop(mActivity);
        GodSDKHelper.getInstance().onStop();

    }
    /**
     * Tears down the dialogs and the embedded web views, stops the counter loop by clearing the
     * flag, and ends the billing connection before the SDK and parent teardown.
     */
    @Override
    protected void onDestroy() {
        dismissBackgroundDialog();
        dismissLoadingDialog();
        if (mStartDialog != null && mStartDialog.isShowing()) {
            mStartDialog.dimissDialogImmediately();
            mStartDialog = null;
        }
        // Passing null asks EmbedWebView to delete its views; what it removes is decided there.
        EmbedWebView.instance.delView(null);

        mIsSocketSleeping = false;

            GoogleBillingManager.getInstance().endConn();

        GodSDKHelper.getInstance().onDestroy();
        ActivityAgent.onDestroy(mActivity);
        super.onDestroy();
    }
    //获取版本信息
    public void initVersion(Context context){
        PackageManager manager = context.getPackageManager();
        try {
            // Reads the installed package's version into the static fields; if the package is not
            // found, the error is logged and the previous values stay.
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            Game.versionName = info.versionName;
            Game.versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("", e.toString());
        }
    }

    /**
     * Shows the loading scene only when none is open and the activity is alive, then schedules an
     * automatic close after 10000 ms. Any exception while creating or showing it clears the field
     * again.
     */
    private void showBackgroundDialog(String caseNum){
        if (mBackgroundDialog == null && mActivity != null && !mActivity.isFinishing()) {
            try{
                mBackgroundDialog = new LoadingSceneDialog(this ,caseNum);
                mBackgroundDialog.show();
                getGameHandler().sendEmptyMessageDelayed(HandlerManager.HANDLER_CLOSE_BACKGROUNDDIALOG, 10000);
            }catch(Exception e){
                dismissBackgroundDialog();
            }
        }
    }
    /**
     * Closes the loading scene 1 s later through the same message as the automatic close.
     */
    private void sendDelayMessage(){
        getGameHandler().sendEmptyMessageDelayed(HandlerManager.HANDLER_CLOSE_BACKGROUNDDIALOG, 1000);
    }
    /**
     * Always clears the field, so showBackgroundDialog can open a new scene afterwards.
     */
    private void dismissBackgroundDialog(){
        if(mBackgroundDialog != null){
            if(mBackgroundDialog.isShowing()){
                mBackgroundDialog.dismiss();
            }
            mBackgroundDialog = null;
        }
    }

    /**
     * Reset to null by dismissLoadingDialog, so each show builds a fresh dialog with that call's
     * display time.
     */
    public LoadingDialog mLoadingDialog;
    /**
     * Takes JSON with "msg" and an optional "displayTime" (default 10000); an empty msg leaves any
     * current dialog untouched.
     */
    private void showLoadingDialog(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String msg = jsonObject.optString("msg", "");
            long displayTime = jsonObject.optLong("displayTime", 10000);
            if (!TextUtils.isEmpty(msg)) {
                // Dismissing first also nulls mLoadingDialog, so the null check below is always
                // true and a new dialog is created.
                dismissLoadingDialog();
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(this, displayTime);
                }
                mLoadingDialog.showDialog(msg, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the field whether or not the dialog was showing.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
    }

    /**
     * Takes JSON with "msg" and "long"; long equal to 1 gives a long toast, and any other value or
     * a missing key gives a short one.
     */
    private void showToast(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String msg = jsonObject.optString("msg", "");
            int isLong = jsonObject.optInt("long", 0);
            LanveriaToast.getInstance().show(mActivity, msg, isLong == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the splash animation that onStop stopped, then notifies the SDK helpers.
     */
    protected void onRestart() {
        Log.d("alex.chen", "---------------------onRestart------------");
        super.onRestart();
        if (mStartDialog != null) {
            mStartDialog.restartByParent();
        }
        GodSDKHelper.getInstance().onRestart();
        ActivityAgent.onRestart(mActivity);
    }
    private void initgamifyCreat() {
        Log.d("gamify","initgamifyCreat~~~~~~~~~~~~~~~~");
    }
    /**
     * Static accessors for the orientation state used by changeScreenOrientation; the setter is
     * the only way to clear the latch.
     */
    public static boolean getIsLandscapeState(){
        return  isLandscapeState;
    }
    public static boolean getIsSetScreenOrientation(){
        return isSetScreenOrientation;
    }
    public static void setIsSetScreenOrientation(boolean isScreenOrientation){
        isSetScreenOrientation = isScreenOrientation;
    }
    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss in the default locale and time zone; a new
     * formatter is built on each call.
     */
    public static String getCurTime(){
        SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sDateFormat.format(new Date(System.currentTimeMillis()));
    }
    /**
     * Sends Lua the onLineLoginCallBack event with a map of result=true and data holding
     * accessToken, serialised by JsonUtil; both the silent and the interactive login paths end
     * here.
     */
    public void responseLineLogin(String accessToken) {
        Map<String, String> lineloginmap = new HashMap<String, String>();
        lineloginmap.put("accessToken",accessToken);

        Map<String, Object> logincallBackMap = new HashMap<String, Object>();
        logincallBackMap.put("result", true);
        logincallBackMap.put("data", lineloginmap);
        final String lineLoginRet = new JsonUtil(logincallBackMap).toString();
        Log.d("androidLineLoginResult","onLineLoginCallBack lineLoginRet =" + lineLoginRet);
        runOnLuaThread(new Runnable() {
            public void run(){
                HandlerManager.getHandlerManager().luaCallEvent("onLineLoginCallBack", lineLoginRet);
            }
        });
    }

    /**
     * Tries to reuse an existing LINE session: if the stored token verifies, its string goes to
     * Lua. If verification fails or anything throws, it falls back to the interactive login.
     */
    public void lineLogin() {
        try {
            Log.d("androidLineLogin","androidGameLineLogin lineLogin");
            LineApiClient lineApiClient;

            lineApiClient = new LineApiClientBuilder(getApplicationContext(), CHANNEL_ID).build();

            LineAccessToken lineAccessToken;
            // Verification and the token read are synchronous calls on whatever thread calls
            // lineLogin.
            LineApiResponse<LineAccessToken> verifyAccessToken = lineApiClient.verifyToken();

            if (verifyAccessToken.isSuccess()) {
                LineApiResponse<LineAccessToken> lineApiResponseAccessToken = lineApiClient.getCurrentAccessToken();
                lineAccessToken = lineApiResponseAccessToken.getResponseData();
                responseLineLogin(lineAccessToken.getTokenString());
            } else {
                // The interactive login answers later in onActivityResult under
                // AR_LINE_LOGIN_REQUEST_CODE.
                lineReLogin();
            }
        } catch (Exception e) {
            Log.e("LineLoginERROR", e.toString());
            lineReLogin();
        }
    }
    /**
     * Opens the LINE login screen asking for the PROFILE scope; exceptions are only logged, so Lua
     * gets no failure event.
     */
    public void lineReLogin() {
        try {
            Log.d("androidLineLogin","androidGameLineLogin lineReLogin");
            LineAuthenticationParams authenticationParams = new LineAuthenticationParams.Builder()
                    .scopes(Arrays.asList(Scope.PROFILE))
                    .build();

            safedkStartActivityForResult(this, LineLoginApi.getLoginIntent(this, CHANNEL_ID, authenticationParams),HandlerManager.AR_LINE_LOGIN_REQUEST_CODE);
        } catch (Exception e) {
            Log.e("LineLoginERROR", e.toString());
        }
    }

    /**
     * Has no body; calls leave the screen unchanged.
     */
    protected void showDialog(String title, String mesg){
    }

    /**
     * Logs out of LINE with a fresh client; only status 1 tells Lua through onClearLineRelogin.
     */
    public void lineLogout(int status){
        LineApiClient lineApiClient;
        lineApiClient = new LineApiClientBuilder(getApplicationContext(), CHANNEL_ID).build();
        lineApiClient.logout();
        if(status == 1){
            runOnLuaThread(new Runnable() {
                public void run(){
                    HandlerManager.getHandlerManager().luaCallEvent("onClearLineRelogin", "1");
                }
            });
        }
    }

    /**
     * Logs a fixed marker, returns for a null intent and otherwise starts the activity for a
     * result on the given Game.
     */
    public static void safedkStartActivityForResult(Game game, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/enginethailandqp/main/Game;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        game.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the ForResult variant without a request code; every activity launch in this class
     * goes through one of these two.
     */
    public static void safedkStartActivity(Game game, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanveria/enginethailandqp/main/Game;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        game.startActivity(intent);
    }
}
