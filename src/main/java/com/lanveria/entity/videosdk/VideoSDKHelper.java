/*
 * Wraps one LanveriaVoice voice-room session for the game. login destroys any old session and
 * creates a new one with this helper's handler as the callback, and the microphone methods ask the
 * SDK to change audio control. SDK callbacks arrive on mHandler and are turned by handleMessage
 * into a small JSON map keyed by "cmd", then passed straight to the game handler. sendVideoCmd
 * does the same for events raised here, such as the mobile-network dialog. login must run first;
 * without a session the microphone methods only log and return.
 */
package com.lanveria.entity.videosdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videosdk.LanveriaVoice;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

/**
 * Singleton bridge between LanveriaVoice callbacks and the game. Every event reaches the game as a
 * JSON string holding a "cmd" key, passed to the game handler with what 1263.
 */
public class VideoSDKHelper {
    private static VideoSDKHelper instance = null;
    private int mUserId;
    private int mAppId;
    private int mRoomId;
    private int mRoomType;
    private int mFrameType;
    private int mOrientation;
    private boolean mBluetooth;
    private boolean mAudioEnable;
    private boolean mSupport2G;
    private int mVersion;
    /**
     * Handler's no-argument constructor binds to the calling thread's Looper, so the first
     * getInstance call must come from a thread that has one, and SDK callbacks are then delivered
     * on that thread.
     */
    public Handler mHandler = new VideoSDKHandler(this);

    private VideoSDKHelper() {
    }

    /**
     * Checks without locking first and enters the synchronized initInstance only when no instance
     * exists yet; the second null check there stops two racing first callers from each building a
     * helper.
     */
    public static VideoSDKHelper getInstance() {
        if (null == instance) {
            initInstance();
        }
        return instance;
    }

    private synchronized static void initInstance() {
        if (null == instance) {
            instance = new VideoSDKHelper();
        }
    }

    /**
     * 初始化BoyaaVoice,并登陆BoyaaVoice
     * 
     * @param appId
     * @param userId
     * @param roomId
     * @param support2G
     * @param gameid
     */
    public void login(int appId, int userId, int roomId, boolean support2G, int gameid) {
        // Any existing LanveriaVoice session is destroyed first, so a second login replaces the
        // session rather than adding one.
        if (null != LanveriaVoice.getInstance()) {
            LanveriaVoice.getInstance().Destory();
        }
        mAppId = appId;
        mUserId = userId;
        mRoomId = roomId;

        // Room type, frame type, orientation, Bluetooth and audio flags are fixed here; only
        // appId, userId, roomId, support2G and gameid come from the caller.
        mRoomType = 3;
        mFrameType = 0;
        mOrientation = Constants.ORI_H;
        mBluetooth = false;
        mAudioEnable = true;
        mSupport2G = support2G;
        mVersion = gameid;

        Log.v("VideoSdk", "appId:" + mAppId + " userId:" + mUserId + " roomId:" + mRoomId);
        // Passing mHandler routes every SDK callback through VideoSDKHandler into handleMessage
        // below.
        LanveriaVoice.getInstance(Game.mActivity, mAppId, mUserId, mRoomId, mRoomType, mFrameType, mSupport2G, mOrientation, mBluetooth,
            mAudioEnable, false, mVersion, mHandler);
    }

    /**
     * 相当于退出房间,注销BoyaaVoice
     */
    public void logout() {
        if (null == LanveriaVoice.getInstance()) {
            Log.v("VideoSdk", "LanveriaVoice未初始化");
            return;
        }
        LanveriaVoice.getInstance().Destory();
    }

    /**
     * 打开麦克风
     */
    public void openMicrophone(String info) {
        if (null == LanveriaVoice.getInstance()) {
            Log.v("VideoSdk", "LanveriaVoice未登录");
            return;
        }
        // On a mobile network the user is asked first, and audio control is requested only from
        // the dialog's neutral button; on other networks it is requested at once. Audio sending
        // itself is switched on only when the SDK later reports speak success in handleMessage.
        if (NetworkUtil.isMobileNetwork(Game.mActivity)) {
            showDialog(info);
        } else {
            LanveriaVoice.getInstance().setAudioControlInfo(true);
        }
    }

    /**
     * 展示联网提示框
     */
    private void showDialog(String message) {
        String info = "";
        // A null or empty message falls back to the built-in notice text.
        if (null == message || message.length() <= 0) {
            info = "ท่านกำลังใช้เน็ตโทรศัพท์มือถือ ใช้งานต่อไปจะใช้เน็ตเพิ่มขึ้นและไม่สามารถรับประกันคุณภาพเสียงได้";
        } else {
            info = message;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(Game.mActivity);
        builder.setMessage(info);
        builder.setPositiveButton("ยกเลิก", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining is reported with the same command the SDK failure code produces, so
                // the game handles both through one path.
                sendVideoCmd("cmd_microphone_operate_fail");
            }
        });
        builder.setNeutralButton("繼續使用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LanveriaVoice.getInstance().setAudioControlInfo(true);
            }
        });
        // The game is told the dialog is up before it is shown; afterwards it hears back only
        // through the fail command or the SDK's later audio-control callback.
        sendVideoCmd("cmd_dialog_showing");
        builder.show();
    }

    /**
     * 关闭麦克风
     */
    public void closeMicrophone() {
        if (null == LanveriaVoice.getInstance()) {
            Log.v("VideoSdk", "LanveriaVoice未登录");
            return;
        }
        LanveriaVoice.getInstance().setAudioControlInfo(false);
    }

    /**
     * If the helper has been collected, the message is dropped without any report.
     */
    static class VideoSDKHandler extends Handler {
        // 使用弱引用避免Handler泄露
        private final WeakReference<VideoSDKHelper> mHelper;

        VideoSDKHandler(VideoSDKHelper helper) {
            mHelper = new WeakReference<VideoSDKHelper>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoSDKHelper helper = mHelper.get();
            if (null != helper) {
                helper.handleMessage(msg);
            }
        }
    }

    /**
     * Translates one SDK callback code into a cmd string plus optional fields and hands it to the
     * game. For the four status codes, obj holds a Boolean and arg1 the user id. Each becomes
     * cmd_users_status_change: obj true and arg1 42 give isEnable 1, userId 42. Unknown codes are
     * still forwarded as cmd_undefine.
     */
    public void handleMessage(Message msg) {
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        String cmd = "";
        // LanveriaVoice回调消息码
        switch (msg.what) {
            case Constants.LOGIN_M_AUDIO_N_VIDEO_ROOM:
                cmd = "cmd_login_success";
                break;
            case Constants.LOGIN_ROOM_ERROR:
                cmd = "cmd_login_fail";
                break;
            case Constants.PLAYER_AUDIO_INFO:
                // Unboxing cast: a non-Boolean obj throws ClassCastException and a null obj throws
                // NullPointerException.
                boolean isSpeaking = (boolean) msg.obj;
                int id = msg.arg1;
                int isSpeak = isSpeaking ? 1 : 0;
                map.put("isEnable", isSpeak);
                map.put("userId", id);
                cmd = "cmd_users_status_change";
                break;
            case Constants.WEBRTC_AUDIO_IN_INFO:
                boolean isEnteringAudioEnable = (boolean) msg.obj;
                int enteringUserId = msg.arg1;
                int isEnteringAudioEnableInt = isEnteringAudioEnable ? 1 : 0;
                map.put("isEnable", isEnteringAudioEnableInt);
                map.put("userId", enteringUserId);
                cmd = "cmd_users_status_change";
                break;
            case Constants.WEBRTC_AUDIO_LEAVE:
                boolean isLeavingAudioEnable = (boolean) msg.obj;
                int leavingUserId = msg.arg1;
                int isLeavingAudioEnableInt = isLeavingAudioEnable ? 1 : 0;
                map.put("isEnable", isLeavingAudioEnableInt);
                map.put("userId", leavingUserId);
                cmd = "cmd_users_status_change";
                break;
            case Constants.AUDIO_CONTROL_NOTIFY:
                boolean isRemoteAudioEnable = (boolean) msg.obj;
                int userID = msg.arg1;
                int isRemoteAudioEnableInt = isRemoteAudioEnable ? 1 : 0;
                map.put("isEnable", isRemoteAudioEnableInt);
                map.put("userId", userID);
                cmd = "cmd_users_status_change";
                break;
            // Codes 103 and 102 also switch audio sending on or off before reporting. This assumes
            // a LanveriaVoice instance exists.
            case Constants.AUDIO_CONTROL_SPEAK_SUCC:
                LanveriaVoice.getInstance().setAudioSend(true);
                cmd = "cmd_microphone_open";
                break;
            case Constants.AUDIO_CONTROL_SILENCE_SUCC:
                LanveriaVoice.getInstance().setAudioSend(false);
                cmd = "cmd_microphone_close";
                break;
            case Constants.AUDIO_CONTROL_FAILED:
                cmd = "cmd_microphone_operate_fail";
                break;
            case Constants.ERROR_MIC:
                cmd = "cmd_microphone_open_error";
                break;
            default:
                cmd = "cmd_undefine";
                break;
        }
        map.put("cmd", cmd);
        String result = new JsonUtil(map).toString();
        Log.v("VideoSdk result ", result);
        Message message = new Message();
        message.what = HandlerManager.HANDLER_VIDEO_RESULT;
        message.obj = result;
        // handleMessage is called directly rather than the message being sent, so the game handler
        // runs synchronously on this thread before this method continues.
        Game.getGameHandler().handleMessage(message);
        // Runs after the game has received the error, so the game sees cmd_microphone_open_error
        // before audio control is turned off.
        if (cmd == "cmd_microphone_open_error") {
            closeMicrophone();
        }
    }

    /**
     * Same JSON shape and delivery as handleMessage, but with only the cmd key and no logging;
     * used for events that start in this class rather than in the SDK.
     */
    private void sendVideoCmd(String cmd) {
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("cmd", cmd);
        String result = new JsonUtil(map).toString();
        Message message = new Message();
        message.what = HandlerManager.HANDLER_VIDEO_RESULT;
        message.obj = result;
        Game.getGameHandler().handleMessage(message);
    }
}
