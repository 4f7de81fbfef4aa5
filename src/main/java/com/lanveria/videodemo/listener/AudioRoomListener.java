/*
 * Turns raw bytes from a network task into room events for the voice SDK. success() parses the
 * bytes into a VideoMessage and posts it to mParseHandler, which picks a handler method from the
 * message body name. Each handler parses its own protobuf body, updates the shared CacheRef
 * singleton (ports, room, seat, room type, player list) and forwards the outcome as Message codes
 * to LanveriaVoice's mHandler or mMessageHandler. The login response caches the room type that the
 * later enter and leave notifies branch on, so it must be handled before them. CheckFrameData
 * keeps frame-order state in iLastIndex between video notifies.
 */
package com.lanveria.videodemo.listener;

import android.os.Handler;
import android.os.Message;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.ApiUtils;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProbufTag;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto.AudioCtrol;
import com.example.tutorial.VideoProto.AudioCtrolResponse;
import com.example.tutorial.VideoProto.AudioDescript;
import com.example.tutorial.VideoProto.AudioNotify;
import com.example.tutorial.VideoProto.DownMicNotify;
import com.example.tutorial.VideoProto.DownMicResponse;
import com.example.tutorial.VideoProto.EnterRoomNotify;
import com.example.tutorial.VideoProto.FrameType;
import com.example.tutorial.VideoProto.LeaveRoomNotify;
import com.example.tutorial.VideoProto.LoginVideoRoomResponse;
import com.example.tutorial.VideoProto.MediaControl;
import com.example.tutorial.VideoProto.MediaControlResponse;
import com.example.tutorial.VideoProto.MessageHead;
import com.example.tutorial.VideoProto.NotifyAudioCtrol;
import com.example.tutorial.VideoProto.PlayerInfo;
import com.example.tutorial.VideoProto.ResultID;
import com.example.tutorial.VideoProto.RoomType;
import com.example.tutorial.VideoProto.UpMicNotify;
import com.example.tutorial.VideoProto.UpMicResponse;
import com.example.tutorial.VideoProto.VideoDescript;
import com.example.tutorial.VideoProto.VideoMessage;
import com.example.tutorial.VideoProto.VideoNotify;

public class AudioRoomListener implements TaskListener {

	private String TAG = "AudioRoomListener";
	private final int PARSE_WHAT = 0;
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates this
	 * listener, so every handler method below runs on that thread, one message at a time in
	 * posting order, even when success() is called from another thread.
	 */
	private Handler mParseHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PARSE_WHAT:
				VideoMessage video = (VideoMessage) msg.obj;
				// A null obj or head drops the message without logging.
				if (video == null) {
					return;
				}
				MessageHead messageHead = video.getMessageHead();
				if (messageHead == null) {
					return;
				}
				String messageBodyName = messageHead.getMessageBodyName();
				// ProbufTag.GetMessageName maps the body name to an int; codes 1 to 9 and 16 to 18
				// each call one handler, and any other code is ignored.
				switch (ProbufTag.GetMessageName(messageBodyName)) {
				case 1:

					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					getLoginAudioRoomResponse(video);

					break;
				case 2:
					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					getVedioNotify(video);
					break;
				case 3:
					// 进入房间通知
					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					getEnterRoomNotify(video);

					break;
				case 4:
					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					getLeaveRoomNotify(video);
					break;

				case 5:
					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					upMicResponse(video);
					break;

				case 6:
					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					downMicResponse(video);
					break;

				case 7:
					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					audioNotify(video);
					break;
				case 8:
					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					upMicNotify(video);
					break;
				case 9:
					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					downMicNotify(video);
					break;

				// 移动网络控制
				case 16:

					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					mediaControlResponse(video);
					break;
				// 通知
				case 17:
					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					audioControlNotify(video);
					break;
				// 头麦 静音 和非静音
				case 18:
					LogUtils.d("AudioRoomListener1", messageBodyName + " --");
					audioControlResponse(video);
					break;
				default:
					break;
				}
			// After the inner switch, control falls into this default, which only breaks.
			default:
				break;
			}
		}
	};

	@Override
	public void failed(Exception exception, int key) {
		// Every failure, whatever its key, triggers a reconnect of the control connection; the
		// exception itself is not logged.
		ApiUtils.reconnectControlConnection();
	}

	@Override
	public void success(byte[] data) {
		try {
			// parseFrom throws on malformed bytes; the catch below logs it and the message is
			// dropped. arg1 is set to 0 but the handler only reads what and obj.
			VideoMessage message = VideoMessage.parseFrom(data);
			Message obtainMessage = mParseHandler
					.obtainMessage(PARSE_WHAT);
			obtainMessage.arg1 = 0;
			obtainMessage.obj = message;
			obtainMessage.sendToTarget();
		} catch (Exception e) {
			LogUtils.f(TAG, "parse video proto message err");
		}
	}

	/** 登陆语音房间 response **/
	public void getLoginAudioRoomResponse(VideoMessage message) {

		try {
			LoginVideoRoomResponse response = LoginVideoRoomResponse
					.parseFrom(message.getMessageBody());
			// The result enum is compared by its wire number against RESULT_SUCCESS.
			int code = response.getResult().getNumber();

			if (code == ResultID.RESULT_SUCCESS.getNumber()) {
				/** 成功 登陆视频房间 **/
				int roomID = response.getRoomId();
				response.getHeartBeat();
				int seatID = response.getSeatId();
				int audioport = response.getAudioPort();
				// Ports, room and seat are written to CacheRef before any LOGIN_* message is
				// posted, so receivers of those messages can read them from the cache.
				CacheRef.getInstance().setAudioPort(audioport);
				int videoport = response.getVideoPort();
				CacheRef.getInstance().setVideoPort(videoport);
				int firstMicroID = response.getUpMicroUserId();
				LogUtils.f("LanveriaReceiver", " 登陆房间成功,正在说话的人的ID是"
						+ firstMicroID);

				// The cached player list is replaced only when the response lists other players;
				// an empty list leaves whatever was cached before.
				if (response.getOtherPlayersList().size() != 0) {
					CacheRef.getInstance().setPlayInfoList(
							response.getOtherPlayersList());
				}
				CacheRef.getInstance().setRoomID(roomID);
				CacheRef.getInstance().setSeatID(seatID);
				// getLeaveRoomNotify and getEnterRoomNotify read this cached room type to choose
				// their WebRTC message.
				CacheRef.getInstance().setRoomType(response.getRoomType());
				// Each of the four room types posts its own LOGIN_* code with arg1 = result code
				// and arg2 = the user currently on the first microphone; a room type outside these
				// four posts nothing.
				if (response.getRoomType() == RoomType.S_AUDIO_N_VIDEO_ROOM) {
					// 单麦 视频房间
					Message obtain = LanveriaVoice.getInstance().mHandler
							.obtainMessage(Constants.LOGIN_S_AUDIO_N_VIDEO_ROOM);
					obtain.arg1 = code;
					obtain.arg2 = firstMicroID;
					obtain.sendToTarget();
				} else if (response.getRoomType() == RoomType.S_AUDIO_M_VIDEO_ROOM) {
					Message obtain = LanveriaVoice.getInstance().mHandler
							.obtainMessage(Constants.LOGIN_S_AUDIO_M_VIDEO_ROOM);
					obtain.arg1 = code;
					obtain.arg2 = firstMicroID;
					obtain.sendToTarget();
				} else if (response.getRoomType() == RoomType.M_AUDIO_N_VIDEO_ROOM) {
					/** 多麦视频 **/
					String proxyIP = response.getProxyserverIp();
					int proxy_port = response.getProxyserverPort();
					CacheRef.getInstance().setProxyIP(proxyIP);
					CacheRef.getInstance().setProxyServerPort(proxy_port);

					Message obtain = LanveriaVoice.getInstance().mHandler
							.obtainMessage(Constants.LOGIN_M_AUDIO_N_VIDEO_ROOM);
					obtain.arg1 = code;
					obtain.arg2 = firstMicroID;
					obtain.sendToTarget();
					// One PLAYER_AUDIO_INFO goes to mMessageHandler per other player, with obj a
					// boxed Boolean, arg1 the user id and arg2 the seat id. Example: two players,
					// one silenced, give two messages with obj false and true.
					if (response.getOtherPlayersList().size() != 0) {

						for (int i = 0; i < response.getOtherPlayersList()
								.size(); i++) {
							// isOn is false only for AUDIO_SILENCE; any other control value counts
							// as on.
							boolean isOn = response.getOtherPlayersList().get(i)
									.getAudioControl() == AudioCtrol.AUDIO_SILENCE ? false
									: true;
							Message m = LanveriaVoice.getInstance().mMessageHandler
									.obtainMessage(Constants.PLAYER_AUDIO_INFO);
							m.obj = isOn;
							m.arg1 = response.getOtherPlayersList().get(i)
									.getUserId();
							m.arg2 = response.getOtherPlayersList().get(i)
									.getSeatId();
							m.sendToTarget();
						}
					}
				} else if (response.getRoomType() == RoomType.M_AUDIO_M_VIDEO_ROOM) {
					/** 多麦视频 **/
					Message obtain = LanveriaVoice.getInstance().mHandler
							.obtainMessage(Constants.LOGIN_M_AUDIO_M_VIDEO_ROOM);
					obtain.arg1 = code;
					obtain.arg2 = firstMicroID;
					obtain.sendToTarget();
				}
			} else {
				// A non-success result posts LOGIN_ROOM_ERROR with no arguments and caches
				// nothing.
				LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.LOGIN_ROOM_ERROR);
			}

		} catch (Exception e) {

		}

	}

	@Override
	public void release(int key) {

	}

	private int iLastIndex = 0;

	private int CheckFrameData(FrameType conframetype,
			int IFrameIndex) {
		if (conframetype == FrameType.FRAME_I) {
			// 检查可考性 必须为0
			if (IFrameIndex == 0) {
				iLastIndex = 0;
				return 1; // 视频数据完整
			}
			iLastIndex = -1;
			return -9999000; // I帧数据不完整
		} else if (conframetype == FrameType.FRAME_P) {
			switch (IFrameIndex) {
			case 1:
				if (iLastIndex == 0) {
					iLastIndex = 1;
					return 22; // 视频数据完整
				}
				iLastIndex = 0;
				break;
			case 2:
				if (iLastIndex == 1) {
					iLastIndex = 2;
					return 333; // 视频数据完整
				}
				iLastIndex = 0;
				break;
			case 3:
				if (iLastIndex == 2) {
					iLastIndex = 3;
					return 4444444; // 视频数据完整
				}
				iLastIndex = 0;
				break;
			case 4:
				if (iLastIndex == 3) {
					iLastIndex = 4;
					return 5555; // 视频数据完整
				}
				iLastIndex = 0;
				break;
			case 5:
				if (iLastIndex == 4) {
					iLastIndex = 5;
					return 66; // 视频数据完整
				}
				iLastIndex = 0;
				break;
			case 6:
				if (iLastIndex == 5) {
					iLastIndex = 6;
					return 777777; // 视频数据完整
				}
				iLastIndex = 0;
				break;
			case 7:
				if (iLastIndex == 6) {
					iLastIndex = 7;
					return 888888; // 视频数据完整
				}
				iLastIndex = 0;
				break;
			// A P index of 0, a negative index or one above 7 leaves iLastIndex unchanged and
			// returns -3.
			default:
				break;
			}
			return -3; // 帧数据没有及时到达
		} else {
			iLastIndex = -1;
			return -99999999; // 不可用参数
		}

	}

	

	
	private void NotifyVideoView(VedioBean vedio, int begin, int end) {
		
	}
	/** 语音数据接收 **/
	public void audioNotify(VideoMessage msg) {

		try {
			AudioNotify audioNotify = AudioNotify.parseFrom(msg
					.getMessageBody());
			int send_user_id = audioNotify.getSendUserId();
			int seat_id = audioNotify.getSeatId();
			AudioDescript audio_descript = audioNotify.getAudioDescript();
			byte[] audio_data = audioNotify.getAudioData().toByteArray();
			// Packets whose sender is the local user id from CacheRef are logged and dropped
			// before any further step.
			if (send_user_id == CacheRef.getInstance().getUserID()) {
				LogUtils.f("AudioRoomListener", "接收到自己的语音数据，无效处理");
				return;
			}
			LogUtils.f("AudioRoomListener", "audio send_user_id =" + send_user_id);
		
		} catch (Exception e) {

		}
	}

	/** 下麦response **/
	public void downMicResponse(VideoMessage msg) {
		try {
			DownMicResponse downMicResponse = DownMicResponse.parseFrom(msg
					.getMessageBody());
			// Any result other than RESULT_SUCCESS is reported as DOWN_MIC_FAILED; neither message
			// carries data.
			int result = downMicResponse.getResult().getNumber();
			if (result == ResultID.RESULT_SUCCESS.getNumber()) {
				/** 下麦成功 **/
				LogUtils.f("AudioRoomListener", "下麦成功");
				LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.DOWN_MIC_SUCCESS);
			} else {
				/** 下麦 失败 **/
				LogUtils.f("AudioRoomListener", "下麦失败");
				LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.DOWN_MIC_FAILED);
			}
		} catch (Exception e) {

		}
	}

	/** 上麦 response **/
	public void upMicResponse(VideoMessage msg) {
		try {
			UpMicResponse upMicResponse = UpMicResponse.parseFrom(msg
					.getMessageBody());
			int result = upMicResponse.getResult().getNumber();
			PlayerInfo info = upMicResponse.getPlayerInfo();
			LogUtils.f("AudioRoomListener", "收到上麦返回");
			// Three outcomes: success posts APPLY_MIC_SUCCESS with no data;
			// RESULT_OTHRE_PICKING_UP_MIC posts APPLY_MIC_FAILED_EXT with the response's player
			// info; every other result posts APPLY_MIC_FAILED, also carrying that info.
			if (upMicResponse.getResult() == ResultID.RESULT_SUCCESS) {
				LogUtils.f("AudioRoomListener", "上麦成功");
				// 上麦 成功
				LanveriaVoice.getInstance().mHandler
						.sendEmptyMessage(Constants.APPLY_MIC_SUCCESS);
			} else if (upMicResponse.getResult() == ResultID.RESULT_OTHRE_PICKING_UP_MIC) {
				/** 上麦失败,其他人在麦上 **/
				LogUtils.f("AudioRoomListener", "上麦失败,其他人在麦上");
				LogUtils.f("AudioRoomListener", "麦上 用户ID: " + info.getUserId()
						+ " 昵称:" + info.getUserName() + " SeatID:"
						+ info.getSeatId());

				Message msgV = LanveriaVoice.getInstance().mHandler
						.obtainMessage(Constants.APPLY_MIC_FAILED_EXT);
				msgV.obj = info;
				msgV.sendToTarget();
			} else {
				// 上麦 失败
				LogUtils.f("AudioRoomListener", "上麦失败");
				Message msg1 = LanveriaVoice.getInstance().mHandler
						.obtainMessage(Constants.APPLY_MIC_FAILED);
				msg1.obj = info;
				msg1.sendToTarget();

			}
		} catch (Exception e) {

		}
	}

	/** 退出房间notify **/
	public void getLeaveRoomNotify(VideoMessage msg) {

		try {
			LeaveRoomNotify leaveRoomNotify = LeaveRoomNotify.parseFrom(msg
					.getMessageBody());
			PlayerInfo info = leaveRoomNotify.getPlayerInfo();
			LogUtils.f("AudioRoomListener", "收到退出房间消息");
			LogUtils.f("AudioRoomListener", "用户ID: " + info.getUserId()
					+ " 昵称:" + info.getUserName() + " SeatID:"
					+ info.getSeatId());

			// The player leaves the cached list before any message is posted, then a WebRTC leave
			// message goes out for the two M_AUDIO room types only, and LEAVE_ROOM_NOTIFY with the
			// user id goes out for every room type.
			CacheRef.getInstance().removePlayInfoList(info);
			// 1 多麦 单麦 2打开和关闭视频
			if (CacheRef.getInstance().getRoomType() == RoomType.M_AUDIO_M_VIDEO_ROOM) {
				Message msgVedio = LanveriaVoice.getInstance().mHandler
						.obtainMessage(Constants.WEBRTC_VIDEO_LEAVE);
				msgVedio.obj = info;
				msgVedio.sendToTarget();
			} else if (CacheRef.getInstance().getRoomType() == RoomType.M_AUDIO_N_VIDEO_ROOM) {
				Message msgVedio = LanveriaVoice.getInstance().mHandler
						.obtainMessage(Constants.WEBRTC_AUDIO_LEAVE);
				msgVedio.obj = info;
				msgVedio.sendToTarget();
			}
			Message msg1 = LanveriaVoice.getInstance().mHandler
					.obtainMessage(Constants.LEAVE_ROOM_NOTIFY);
			msg1.arg1 = info.getUserId();
			msg1.sendToTarget();

		} catch (Exception e) {

		}
	}

	/** 进入一个房间通知信息 **/
	public void getEnterRoomNotify(VideoMessage msg) {
		try {
			EnterRoomNotify enterRoomNotify = EnterRoomNotify.parseFrom(msg
					.getMessageBody());
			PlayerInfo info = enterRoomNotify.getPlayerInfo();
			LogUtils.f("AudioRoomListener", "收到进入房间消息");
			LogUtils.f("AudioRoomListener", "用户ID: " + info.getUserId() + " 昵称:"
					+ info.getUserName() + " SeatID:" + info.getSeatId());

			// 1 发现新用户 处理旧视频
			if (CacheRef.getInstance().getRoomType() == RoomType.M_AUDIO_M_VIDEO_ROOM) {
				Message msgVedio = LanveriaVoice.getInstance().mHandler
						.obtainMessage(Constants.WEBRTC_VIDEO_IN_INFO);
				msgVedio.obj = info;
				msgVedio.sendToTarget();
			} else if (CacheRef.getInstance().getRoomType() == RoomType.M_AUDIO_N_VIDEO_ROOM) {
				Message msgVedio = LanveriaVoice.getInstance().mHandler
						.obtainMessage(Constants.WEBRTC_AUDIO_IN_INFO);
				msgVedio.obj = info;
				msgVedio.sendToTarget();
			}

			CacheRef.getInstance().addPlayInfoList(info);
			LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.ENTER_ROOM_NOTIFY);
		} catch (Exception e) {

		}
	}

	/** 视频消息接收 **/
	public void getVedioNotify(VideoMessage msg) {
		try {
			VideoNotify vedioNotify = VideoNotify.parseFrom(msg
					.getMessageBody());
			int send_userid = vedioNotify.getSendUserId();
			int seatID = vedioNotify.getSeatId();
			VideoDescript vedio_descript = vedioNotify.getVideoDescript();
			byte[] vedio_data = vedioNotify.getVideoData().toByteArray();
			LogUtils.f("Vedio Recv", "收到视频消息");
			LogUtils.f("Vedio Recv", "用户ID: " + send_userid);
			LogUtils.f("Vedio Recv",
					"视频帧类： " + vedio_descript.getFrameVideoValue());
			LogUtils.f("Vedio Recv", "时间戳:" + vedio_descript.getTimeStamp());
			LogUtils.f("Vedio Recv", "当前帧接收时间： " + Constants.getNowTime());
			LogUtils.f("Vedio Recv",
					"帧类型: " + vedio_descript.getFrameType().getNumber());

			// Frame type decides the path: configuration and rectangle frames return here; other
			// types have their rate recorded and pass through the sequence check.
			FrameType frameType = vedio_descript.getFrameType();

			// FrameType.FRAME_CONF = 3 判为 配置帧
			if (frameType.getNumber() == FrameType.FRAME_CONF.getNumber()) {
				/** 配置帧 到愕 res_conf 既不做存储也不做解码处理 **/
				return;
			}
			// 判断为 FRAME_CONF_RECT
			if (frameType.getNumber() == FrameType.FRAME_CONF_RECT.getNumber()) {
				/** 画框操作 **/
				return;
			}
			/** 1 分辨率 **/
			LogUtils.f("Vedio Recv",
					"帧分辨率类型: " + vedio_descript.getFrameVideoType());
			/** 2 帧率 **/
			LogUtils.f("Vedio Recv",
					"帧率: " + vedio_descript.getFrameVideoValue());
			int iframerate = vedio_descript.getFrameVideoValue();
			// Constants.iVedioRatio is a static value shared across the app and is overwritten by
			// every frame that gets past the two early returns.
			Constants.iVedioRatio = iframerate;

			/** 3 帧总包数 **/
			LogUtils.f("Vedio Recv",
					"帧分包数: " + vedio_descript.getFrameVideoCount());
			int iTotalCount = vedio_descript.getFrameVideoCount();

			/** 4 帧分包序号 **/
			LogUtils.f("Vedio Recv",
					"帧分包序： " + vedio_descript.getFrameVideoIndex());
			int iFrameIndex = vedio_descript.getFrameVideoIndex();

			// This advances the shared iLastIndex; frames from different senders pass through the
			// same sequence state.
			CheckFrameData(frameType, iFrameIndex);

			// The bean gets the frame's timestamp, raw payload, frame type number and sender user
			// id.
			VedioBean vedio = new VedioBean();
			vedio.timestamp = vedio_descript.getTimeStamp();
			vedio.message = vedio_data;
			vedio.vedioType = frameType.getNumber();
			vedio.recording_uid = send_userid;
		} catch (Exception e) {

		}
	}

	/** 下麦 通知 **/
	protected void downMicNotify(VideoMessage video) {
		try {
			DownMicNotify notify = DownMicNotify.parseFrom(video.getMessageBody());
			PlayerInfo playerInfo = notify.getPlayerInfo();
			// A protobuf getter yields a default instance with user id 0 when the field is absent,
			// so the positive-id test filters that case; the notify is also dropped when
			// LanveriaVoice or its mMessageHandler is null.
			if (playerInfo != null && playerInfo.getUserId() > 0) {
				if (LanveriaVoice.getInstance() != null
						&& LanveriaVoice.getInstance().mMessageHandler != null) {
					Message msg = LanveriaVoice.getInstance().mMessageHandler
							.obtainMessage(Constants.DOWN_MIC_NOTIFY);
					msg.obj = playerInfo;
					msg.sendToTarget();
				}
			}
		} catch (Exception e) {

		}
	}

	/** 通知 上麦 id **/
	protected void upMicNotify(VideoMessage video) {
		try {
			UpMicNotify notify = UpMicNotify.parseFrom(video.getMessageBody());
			PlayerInfo playerInfo = notify.getPlayerInfo();
			// Same filtering as downMicNotify; only a player with a positive user id is forwarded,
			// as UP_MIC_NOTIFY.
			if (playerInfo != null && playerInfo.getUserId() > 0) {
				if (LanveriaVoice.getInstance() != null
						&& LanveriaVoice.getInstance().mMessageHandler != null) {
					Message msg = LanveriaVoice.getInstance().mMessageHandler
							.obtainMessage(Constants.UP_MIC_NOTIFY);
					msg.obj = playerInfo;
					msg.sendToTarget();
				}
			} 
		} catch (Exception e) {

		}
	}

	/** 语音 移动控制 response **/
	protected void mediaControlResponse(VideoMessage video) {

		try {
			MediaControlResponse mediaControlResponse = MediaControlResponse
					.parseFrom(video.getMessageBody());
			// The result and the control kind together select one of eight codes on
			// mMessageHandler; a control value other than the four listed posts nothing in either
			// branch.
			if (mediaControlResponse.getResult() == ResultID.RESULT_SUCCESS) {
				if (mediaControlResponse.getMediaControl() == MediaControl.OPEN_AUDIO)
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.OPEN_AUDIO_SUCCESS);
				else if (mediaControlResponse.getMediaControl() == MediaControl.SHUTDOWN_AUDIO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.SHUTDOWN_AUDIO_SUCCESS);
				} else if (mediaControlResponse.getMediaControl() == MediaControl.OPEN_VIDEO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.OPEN_VIDEO_SUCCESS);
				} else if (mediaControlResponse.getMediaControl() == MediaControl.SHUTDOWN_VIDEO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.SHUTDOWN_VIDEO_SUCCESS);
				}
			} else {
				if (mediaControlResponse.getMediaControl() == MediaControl.OPEN_AUDIO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.OPEN_AUDIO_ERROR);
				} else if (mediaControlResponse.getMediaControl() == MediaControl.SHUTDOWN_AUDIO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.SHUTDOWN_AUDIO_ERROR);
				} else if (mediaControlResponse.getMediaControl() == MediaControl.OPEN_VIDEO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.OPEN_VIDEO_ERROR);
				} else if (mediaControlResponse.getMediaControl() == MediaControl.SHUTDOWN_VIDEO) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.SHUTDOWN_VIDEO_ERROR);
				}
			}
		} catch (Exception e) {

		}
	}

	/** auudioControl Notify 静音 **/
	protected void audioControlNotify(VideoMessage video) {
		try {
			NotifyAudioCtrol notifyAudioCtrol = NotifyAudioCtrol
					.parseFrom(video.getMessageBody());

			int userID = notifyAudioCtrol.getUserId();
			int seatID = notifyAudioCtrol.getSeatId();
			// Same on/off rule and message shape as PLAYER_AUDIO_INFO at login: obj is the
			// Boolean, arg1 the user id, arg2 the seat id.
			boolean isOn = notifyAudioCtrol.getAudioControl() == AudioCtrol.AUDIO_SILENCE  ? false
					: true;
			Message m = LanveriaVoice.getInstance().mMessageHandler
					.obtainMessage(Constants.AUDIO_CONTROL_NOTIFY);
			m.obj = isOn;
			m.arg1 = userID;
			m.arg2 = seatID;
			m.sendToTarget();
		} catch (Exception e) {

		}
	}

	/** 解析静音 response **/
	protected void audioControlResponse(VideoMessage video) {
		try {
			AudioCtrolResponse audioCtrolResponse = AudioCtrolResponse
					.parseFrom(video.getMessageBody());
			// Success with AUDIO_SILENCE posts SILENCE_SUCC, success with any other control posts
			// SPEAK_SUCC, and any non-success result posts AUDIO_CONTROL_FAILED whatever the
			// control.
			if (audioCtrolResponse.getResult() == ResultID.RESULT_SUCCESS) {
				if (audioCtrolResponse.getMediaControl() == AudioCtrol.AUDIO_SILENCE) {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.AUDIO_CONTROL_SILENCE_SUCC);
				} else {
					LanveriaVoice.getInstance().mMessageHandler
							.sendEmptyMessage(Constants.AUDIO_CONTROL_SPEAK_SUCC);
				}

			} else {
				LanveriaVoice.getInstance().mMessageHandler
						.sendEmptyMessage(Constants.AUDIO_CONTROL_FAILED);
			}
		} catch (Exception e) {

		}
	}
}
