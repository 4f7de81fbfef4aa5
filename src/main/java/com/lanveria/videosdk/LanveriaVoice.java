package com.lanveria.videosdk;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.example.tutorial.VideoProto.AudioCtrol;
import com.example.tutorial.VideoProto.PlayerInfo;
import com.example.tutorial.VideoProto.RoomType;
import com.example.webrtc.AudioActivity;
import com.example.webrtc.UserChannelBean;
import com.lanveria.enginethailandqp.main.R;
import com.lanveria.videodemo.data.AudioUDP;
import com.lanveria.videodemo.data.ClientVedio;
import com.lanveria.videodemo.data.VideoUDP;
import com.lanveria.videodemo.listener.AudioRoomListener;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.HeadSetUtils;
import com.lanveria.videodemo.utils.LogUtils;

import h264.com.VideoManager1;
import h264.com.VideoManager2;
import h264.com.VideoManager3;
import h264.com.VideoManager4;
import h264.com.VideoManager5;
import h264.com.VideoManager6;
import h264.com.VideoManager7;
import lanveria.speex.VoiceManager;
import lanveria.speex.WebRtcUtils;

/**
 * One voice-room session. It connects ClientVedio to the room server (host and port from
 * res/values/video.xml), logs in, keeps the heartbeat, starts the UDP audio path and the voice
 * engine once in the room, and hands the room's events on to the caller's handler
 * (mMessageHandler) in the form VideoSDKHelper reads. The sessions' work runs in turn on one
 * "LanveriaVoice" thread, so a session is torn down before the next one connects.
 */
public class LanveriaVoice {
	private static final String TAG = "LanveriaVoice";
	private static final int HEART_BEAT = 1000;
	private static final long HEART_BEAT_MS = 10 * 1000;
	private static LanveriaVoice mInstance;
	private static Looper mLooper;
	/** Which environment the client is for: Constants.version_release, _pre_release or _test. */
	public static int mVersionTag = Constants.version_release;

	public Activity mActivity;
	public Handler mHandler;
	public Handler mMessageHandler;
	public int mOrientation;
	public boolean mIsBlue;
	private final int mAppId;
	private final int mUserId;
	private final int mRoomId;
	private final int mRoomType;
	private final boolean mAudioEnable;
	private boolean bMediaStarted = false;
	private boolean bEngineStarted = false;
	private boolean bVideoStarted = false;

	public static LanveriaVoice getInstance() {
		return mInstance;
	}

	/**
	 * Starts a session unless one runs, and returns the running one. Results reach handler.
	 */
	public static synchronized LanveriaVoice getInstance(Activity activity, int appId, int userId, int roomId,
			int roomType, int frameType, boolean support2G, int orientation, boolean bluetooth,
			boolean audioEnable, boolean videoEnable, int version, Handler handler) {
		if (mInstance == null) {
			if (mLooper == null) {
				HandlerThread thread = new HandlerThread(TAG);
				thread.start();
				mLooper = thread.getLooper();
			}
			mVersionTag = version;
			Constants.bSupport2G = support2G;
			mInstance = new LanveriaVoice(activity, appId, userId, roomId, roomType, orientation, bluetooth,
					audioEnable, handler);
			mInstance.connect();
		}
		return mInstance;
	}

	private LanveriaVoice(Activity activity, int appId, int userId, int roomId, int roomType, int orientation,
			boolean bluetooth, boolean audioEnable, Handler handler) {
		mActivity = activity;
		mAppId = appId;
		mUserId = userId;
		mRoomId = roomId;
		mRoomType = roomType;
		mOrientation = orientation;
		mIsBlue = bluetooth;
		mAudioEnable = audioEnable;
		mMessageHandler = handler;
		mHandler = new Handler(mLooper) {
			@Override
			public void handleMessage(Message msg) {
				if (mInstance == LanveriaVoice.this) {
					handle(msg);
				}
			}

			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// The listener sends the login result from this thread just before it sends the
				// caller the players' states: the caller hears of the login first.
				if (msg.what >= Constants.LOGIN_S_AUDIO_N_VIDEO_ROOM && msg.what <= Constants.LOGIN_M_AUDIO_M_VIDEO_ROOM
						&& Looper.myLooper() == getLooper()) {
					dispatchMessage(msg);
					return true;
				}
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		};
	}

	private void connect() {
		HeadSetUtils.getInstance(mActivity).register();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// After the last session's teardown, which releases CacheRef.
				CacheRef.getInstance().setUserID(mUserId);
				CacheRef.getInstance().mIP = mActivity.getString(R.string.voice_room_host);
				CacheRef.getInstance().mPort = mActivity.getResources().getInteger(R.integer.voice_room_port);
				// The listener's parse handler belongs to this thread.
				ClientVedio.getInstance().connectAsyn(ClientVedio.KEY_AUDIO_SOCKET, CacheRef.getInstance().mIP,
						CacheRef.getInstance().mPort, new AudioRoomListener());
			}
		});
	}

	private void handle(Message msg) {
		switch (msg.what) {
		case Constants.CON_SUCC:
			ApiUtils.LoginRoom(mAppId, mUserId, mRoomId, mRoomType);
			break;
		case Constants.RECONN_COMMAND:
			Constants.isOnRecontentAccess = false;
			ClientVedio.getInstance().disconnect();
			ClientVedio.getInstance().connectAsyn(ClientVedio.KEY_AUDIO_SOCKET, CacheRef.getInstance().mIP,
					CacheRef.getInstance().mPort, new AudioRoomListener());
			break;
		case HEART_BEAT:
			ApiUtils.HeartBeat(mUserId);
			mHandler.sendEmptyMessageDelayed(HEART_BEAT, HEART_BEAT_MS);
			break;
		case Constants.LOGIN_S_AUDIO_N_VIDEO_ROOM:
		case Constants.LOGIN_S_AUDIO_M_VIDEO_ROOM:
		case Constants.LOGIN_M_AUDIO_N_VIDEO_ROOM:
		case Constants.LOGIN_M_AUDIO_M_VIDEO_ROOM:
			Constants.loginRoom = true;
			mHandler.removeMessages(HEART_BEAT);
			mHandler.sendEmptyMessageDelayed(HEART_BEAT, HEART_BEAT_MS);
			startMedia(msg.what);
			mMessageHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
			break;
		case Constants.WEBRTC_AUDIO_IN_INFO:
		case Constants.WEBRTC_AUDIO_LEAVE:
			PlayerInfo info = (PlayerInfo) msg.obj;
			boolean entered = msg.what == Constants.WEBRTC_AUDIO_IN_INFO;
			if (bEngineStarted) {
				if (entered) {
					UserChannelBean bean = new UserChannelBean();
					bean.user_id = info.getUserId();
					AudioActivity.getInstance().addIndexWebrtcVoice(bean);
				} else if (AudioActivity.getInstance().getUserChannelBean(info.getUserId()) != null) {
					AudioActivity.getInstance().stopIndexWebrtcVoice(
							AudioActivity.getInstance().getUserChannelBean(info.getUserId()));
				}
			}
			// The caller reads whether the user is heard, and who.
			boolean heard = entered && info.getAudioControl() != AudioCtrol.AUDIO_SILENCE;
			mMessageHandler.obtainMessage(msg.what, info.getUserId(), info.getSeatId(), heard).sendToTarget();
			break;
		case Constants.CHANGE_VIDEOSERVICE1:
			VideoManager1.getInstance().release();
			VideoManager1.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE2:
			VideoManager2.getInstance().release();
			VideoManager2.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE3:
			VideoManager3.getInstance().release();
			VideoManager3.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE4:
			VideoManager4.getInstance().release();
			VideoManager4.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE5:
			VideoManager5.getInstance().release();
			VideoManager5.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE6:
			VideoManager6.getInstance().release();
			VideoManager6.getInstance().startService();
			break;
		case Constants.CHANGE_VIDEOSERVICE7:
			VideoManager7.getInstance().release();
			VideoManager7.getInstance().startService();
			break;
		case Constants.HEAD_SET_NOT_CONNECT:
		case Constants.HEAD_SET_CONNECT:
			if (bEngineStarted) {
				AudioActivity.getInstance().SetPlayoutSpeaker(msg.what == Constants.HEAD_SET_NOT_CONNECT);
			}
			break;
		case Constants.LOGIN_ROOM_ERROR:
		case Constants.APPLY_MIC_SUCCESS:
		case Constants.APPLY_MIC_FAILED:
		case Constants.APPLY_MIC_FAILED_EXT:
		case Constants.DOWN_MIC_SUCCESS:
		case Constants.DOWN_MIC_FAILED:
			mMessageHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
			break;
		default:
			break;
		}
	}

	/**
	 * Once per session: the UDP audio path with its playback, the voice engine in the multi-mic
	 * rooms, the video path in the video rooms.
	 */
	private void startMedia(int loginCode) {
		if (bMediaStarted) {
			return;
		}
		bMediaStarted = true;
		if (mAudioEnable) {
			WebRtcUtils.getInstance();
			AudioUDP.getInstance();
			VoiceManager.getInstance().StartAudioPlay();
			if (loginCode == Constants.LOGIN_M_AUDIO_N_VIDEO_ROOM || loginCode == Constants.LOGIN_M_AUDIO_M_VIDEO_ROOM) {
				AudioActivity.getInstance().startWebRtcAudio();
				AudioActivity.getInstance().SetPlayoutSpeaker(!HeadSetUtils.getInstance(mActivity).isHeadsetExists());
				bEngineStarted = true;
			}
		}
		if (loginCode == Constants.LOGIN_S_AUDIO_M_VIDEO_ROOM || loginCode == Constants.LOGIN_M_AUDIO_M_VIDEO_ROOM) {
			VideoUDP.getInstance();
			bVideoStarted = true;
		}
	}

	/** Asks the room to let this user speak (true) or to silence them. */
	public void setAudioControlInfo(final boolean speak) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ApiUtils.AudioControl(speak);
			}
		});
	}

	/** Sends this user's voice or stops it: through the voice engine, or the Speex capture. */
	public void setAudioSend(final boolean send) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (bEngineStarted) {
					AudioActivity.getInstance().setAudioSend(send);
				} else if (send) {
					VoiceManager.getInstance().StartAudioRecord();
				} else {
					VoiceManager.getInstance().ReleaseAudioRecord();
				}
			}
		});
	}

	/**
	 * Leaves the room and ends the session; getInstance() is null from here on.
	 */
	public void Destory() {
		LogUtils.f(TAG, "leave room " + mRoomId);
		Constants.loginRoom = false;
		mHandler.removeCallbacksAndMessages(null);
		// Capture and playback read this session's settings while they stop.
		VoiceManager.getInstance().release();
		HeadSetUtils.getInstance(mActivity).unregister();
		HeadSetUtils.getInstance(mActivity).release();
		synchronized (LanveriaVoice.class) {
			mInstance = null;
		}
		final boolean audio = bMediaStarted && mAudioEnable;
		final boolean engine = bEngineStarted;
		final boolean video = bVideoStarted;
		new Handler(mLooper).post(new Runnable() {
			@Override
			public void run() {
				if (ClientVedio.getInstance().isWriteReady()) {
					ApiUtils.LeaveRoom(mUserId);
				}
				ClientVedio.getInstance().release();
				if (audio) {
					AudioUDP.getInstance().Release();
				}
				if (engine) {
					AudioActivity.getInstance().release();
				}
				if (video) {
					VideoUDP.getInstance().Release();
					VideoManager1.getInstance().release();
					VideoManager2.getInstance().release();
					VideoManager3.getInstance().release();
					VideoManager4.getInstance().release();
					VideoManager5.getInstance().release();
					VideoManager6.getInstance().release();
					VideoManager7.getInstance().release();
				}
				CacheRef.release();
			}
		});
	}
}
